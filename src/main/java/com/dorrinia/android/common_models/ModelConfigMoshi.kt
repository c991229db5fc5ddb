/*
 * Moshi-mapped configuration holding a version number, a last-updated string and a list of device
 * model types.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Generated adapter maps snake_case JSON keys to these properties; every property is non-null, so
 * a missing key fails parsing.
 */
@JsonClass(generateAdapter = true)
data class ModelConfigMoshi(
    @Json(name = "version") val version: Int,
    @Json(name = "last_updated") val lastUpdated: String,
    @Json(name = "model_types") val modelTypes: List<DeviceModelTypeMoshi>
)
