/*
 * Models one device component's hardware and software strings; Moshi's generated adapter requires
 * all three keys.
 */
package com.dorrinia.android.common_models.moshi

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
