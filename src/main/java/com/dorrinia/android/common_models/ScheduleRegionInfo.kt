/*
 * Holds the optional list of region entries, read from the JSON "regions" key.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ScheduleRegionInfo(
    @Json(name = "regions") var data: List<ScheduleRegionData>? = null
)
