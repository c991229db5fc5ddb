/*
 * Holds an optional list of path points, each an inner list of Float values read from path_points.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TaskRoboTrackMoshi(
    @Json(name = "path_points") val tracks: List<List<Float>>? = null
)
