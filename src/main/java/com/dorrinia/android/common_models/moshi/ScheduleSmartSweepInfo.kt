/*
 * Wraps an optional SmartSweepInfo under JSON key "smart_sweep", defaulting to null.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ScheduleSmartSweepInfo(
    @Json(name = "smart_sweep") var smartSweep: SmartSweepInfo? = null,
)
