/*
 * Pairs a required MapMoshi from "dying_map" with an optional SmartSweep list from
 * "smart_sweep_info", which is null when absent.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SmartSweepMoshi(
    @Json(name = "dying_map") val dyingMapMoshi: MapMoshi,
    @Json(name = "smart_sweep_info") val smartSweepInfos: List<SmartSweep>? = null
)
