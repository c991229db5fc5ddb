/*
 * Holds an optional, mutable list of ScheduleRegionData read from "rooms", null when absent.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SmartSweepInfo(
    @Json(name = "rooms") var rooms: List<ScheduleRegionData>? = null,
)
