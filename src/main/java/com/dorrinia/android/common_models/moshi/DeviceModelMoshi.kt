package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * 设备的型号与厂商信息，JSON 字段名为 snake_case。
 *
 * 被 [DeviceModelTypeMoshi] 复用。
 */
@JsonClass(generateAdapter = true)
data class DeviceModelMoshi(
    @Json(name = "model_id") val modelId: Int,
    @Json(name = "model_name") val modelName: String,
    @Json(name = "manufacturer_id") val manufacturerId: Int,
    @Json(name = "manufacturer_name") val manufacturerName: String
)
