/*
 * Holds one optional voice name for each of seventeen languages, each bound by its @Json
 * annotation to a snake_case JSON key ending in _voice_name.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Every field is nullable, so a JSON object missing any key still yields an instance with that
 * field null; as a data class, equality and hashing cover all seventeen fields.
 */
@JsonClass(generateAdapter = true)
data class DeviceVoicePropertiesMoshi(
    @Json(name = "chinese_voice_name") val chineseVoiceName: String?,
    @Json(name = "english_voice_name") val englishVoiceName: String?,
    @Json(name = "japanese_voice_name") val japaneseVoiceName: String?,
    @Json(name = "french_voice_name") val frenchVoiceName: String?,
    @Json(name = "german_voice_name") val germanVoiceName: String?,
    @Json(name = "czech_voice_name") val czechVoiceName: String?,
    @Json(name = "korean_voice_name") val koreanVoiceName: String?,
    @Json(name = "spanish_voice_name") val spanishVoiceName: String?,
    @Json(name = "italian_voice_name") val italianVoiceName: String?,
    @Json(name = "polish_voice_name") val polishVoiceName: String?,
    @Json(name = "thai_voice_name") val thaiVoiceName: String?,
    @Json(name = "greek_voice_name") val greekVoiceName: String?,
    @Json(name = "croatian_voice_name") val croatianVoiceName: String?,
    @Json(name = "hungarian_voice_name") val hungarianVoiceName: String?,
    @Json(name = "romanian_voice_name") val romanianVoiceName: String?,
    @Json(name = "slovak_voice_name") val slovakVoiceName: String?,
    @Json(name = "slovenian_voice_name") val slovenianVoiceName: String?,
)
