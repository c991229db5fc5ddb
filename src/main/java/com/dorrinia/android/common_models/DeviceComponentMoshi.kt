/*
 * Holds a device component's name, hardware and software text, all non-null, under the snake_case
 * JSON keys shown.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceComponentMoshi(
    @Json(name = "component_name")
    val componentName: String,
    @Json(name = "hardware")
    val hardware: String,
    @Json(name = "software")
    val software: String
)
