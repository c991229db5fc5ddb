/*
 * Wraps an optional list of region entries under JSON key "regions", defaulting to null.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ScheduleRegionInfo(
    @Json(name = "regions") var regions: List<ScheduleRegionData>? = null,
)
