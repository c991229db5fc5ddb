/*
 * Identifies a device model and its manufacturer by integer id and name. All four JSON keys are
 * required and non-null.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceModelMoshi(
    @Json(name = "model_id")
    val modelId: Int,
    @Json(name = "model_name")
    val modelName: String,
    @Json(name = "manufacturer_id")
    val manufacturerId: Int,
    @Json(name = "manufacturer_name")
    val manufacturerName: String
)
