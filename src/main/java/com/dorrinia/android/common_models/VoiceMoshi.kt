/*
 * Holds one voice record as exchanged in JSON, each property bound to a snake_case key; only
 * description and properties are nullable, so every other field must be present and non-null when
 * reading.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * This annotation makes Moshi use the VoiceMoshiJsonAdapter class for this type instead of
 * reflection, so any field added or renamed here must also change there.
 */
@JsonClass(generateAdapter = true)
data class VoiceMoshi(
    @Json(name = "voice_id")
    val voiceId: String,
    @Json(name = "voice_name")
    val voiceName: String,
    @Json(name = "description")
    val description: String?,
    @Json(name = "checksum")
    val checksum: String,
    @Json(name = "size")
    val size: Int,
    @Json(name = "gender")
    val gender: String,
    @Json(name = "language")
    val language: String,
    @Json(name = "model_id")
    val modelId: Int,
    @Json(name = "model_name")
    val modelName: String,
    @Json(name = "manufacturer_id")
    val manufacturerId: Int,
    @Json(name = "manufacturer_name")
    val manufacturerName: String,
    @Json(name = "version")
    val version: Int,
    @Json(name = "properties")
    val properties: DeviceVoicePropertiesMoshi?,
    @Json(name = "created")
    val created: String,
    @Json(name = "last_updated")
    val lastUpdated: String
)
