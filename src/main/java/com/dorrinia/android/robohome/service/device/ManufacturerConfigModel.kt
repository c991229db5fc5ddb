/*
 * Holds one manufacturer's id, its name and its array of DeviceConfigModel entries, read from the
 * JSON keys manufacturer_id, manufacturer and models.
 */
package com.dorrinia.android.robohome.service.device

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ManufacturerConfigModel(
    @Json(name = "manufacturer_id")
    val manufacturerId: Int,

    @Json(name = "manufacturer")
    val manufacturerName: String,

    @Json(name = "models")
    val models: Array<DeviceConfigModel>
)
