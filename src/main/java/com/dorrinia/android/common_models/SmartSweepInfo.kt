/*
 * Holds an optional list of room regions read from the JSON key rooms, null by default.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SmartSweepInfo (
    @Json(name = "rooms") var rooms: List<ScheduleRegionData>? = null
)
