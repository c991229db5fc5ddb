/*
 * Pairs a nested device model with a type string, both required and non-null in JSON.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceModelTypeMoshi(
    @Json(name = "model")
    val model: DeviceModelMoshi,
    @Json(name = "type")
    val type: String
)
