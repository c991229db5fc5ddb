/*
 * Holds one sweep's area, duration, task id and last-update text; every property is non-null, so
 * the JSON must supply all four keys.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SweepDetailMoshi(
  @Json(name = "area_square")
  val area: Double,
  @Json(name = "duration")
  val duration: Long,
  @Json(name = "task_id")
  val taskId: String,
  @Json(name = "last_updated")
  val lastUpdated: String
)
