/*
 * Describes a virtual wall as a required start point and end point, read from snake_case JSON
 * keys.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MapVirtualWallMoshi(
    @Json(name = "start_point")
    val startPoint: MapPointFMoshi,
    @Json(name = "end_point")
    val endPoint: MapPointFMoshi,
)
