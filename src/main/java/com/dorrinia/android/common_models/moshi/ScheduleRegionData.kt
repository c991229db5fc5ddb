/*
 * Holds one region entry read from JSON keys "id" and "count", both required.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ScheduleRegionData(
    @Json(name = "id") val regionId: Int,
    @Json(name = "count") var count: Int,
)
