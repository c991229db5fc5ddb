/*
 * One region entry in which the JSON "id" key maps to regionId, and both integers are required.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ScheduleRegionData(
    @Json(name = "id") val regionId: Int,
    @Json(name = "count") var count: Int
)
