/*
 * Wraps an optional schedule region block, and region defaults to null when absent.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ScheduleInfo(
    @Json(name = "region") var region: ScheduleRegionInfo? = null
)
