/*
 * A virtual wall, given as a segment between two required points under the JSON keys start_point
 * and end_point.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MapVirtualWallMoshi(
    @Json(name = "start_point")
    val startPoint: MapPointFMoshi,

    @Json(name = "end_point")
    val endPoint: MapPointFMoshi
)
