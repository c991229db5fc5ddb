/*
 * Holds cumulative sweep totals. Every field is nullable, so any of them may be absent or null in
 * the JSON.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SweepTotalMoshi(
    @Json(name = "total_area_squre") val totalArea: Double?,
    @Json(name = "total_duration") val totalDuration: Long?,
    @Json(name = "sweep_count") val sweepCount: Long?
)
