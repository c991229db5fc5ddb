/*
 * Wraps an optional region, null by default, for mapping through a generated Moshi adapter.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ScheduleInfo(
    @Json(name = "region") var region: ScheduleRegionInfo? = null
)
