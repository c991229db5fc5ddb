package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * 设备的型号/厂商 + 类型。
 */
@JsonClass(generateAdapter = true)
data class DeviceModelTypeMoshi(
    @Json(name = "model") val model: DeviceModelMoshi,
    @Json(name = "type") val type: String
)
