/*
 * Holds one sweep's record read from JSON. All four fields are required and non-null, and each is
 * mapped from a snake_case key.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SweepDetailMoshi(
    @Json(name = "area_square") val area: Double,
    @Json(name = "duration") val duration: Long,
    @Json(name = "task_id") val taskId: String,
    @Json(name = "last_updated") val lastUpdated: String
)
