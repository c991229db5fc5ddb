/*
 * Describes one voice record in the shape Moshi reads and writes, with each property tied by @Json
 * to a snake_case key.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only description and properties are nullable, and VoiceMoshiJsonAdapter rejects every other key
 * when it is absent or null; created and lastUpdated stay raw strings.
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
    val lastUpdated: String,
)
