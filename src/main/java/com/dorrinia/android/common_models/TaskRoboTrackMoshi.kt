package com.dorrinia.android.common_models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * RoboTrack data
 */
@JsonClass(generateAdapter = true)
data class TaskRoboTrackMoshi(

    /** Array of points. */
    @Json(name = "path_points")
    val tracks: List<List<Float>>? = null

)
