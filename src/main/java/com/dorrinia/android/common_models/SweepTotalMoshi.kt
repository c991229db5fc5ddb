/*
 * Holds running totals for area, duration and sweep count; each may be null, so any key can be
 * absent.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SweepTotalMoshi(
  @Json(name = "total_area_squre")
  val totalArea: Double?,
  @Json(name = "total_duration")
  val totalDuration: Long?,
  @Json(name = "sweep_count")
  val sweepCount: Long?
)
