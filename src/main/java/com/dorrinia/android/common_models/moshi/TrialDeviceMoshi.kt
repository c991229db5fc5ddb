/*
 * Holds one trial device record that Moshi reads from or writes to JSON, mapping each snake_case
 * key to a Kotlin property.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The generated adapter fails to parse when any non-null key is missing or null. Only properties
 * may be left out, which leaves it null, and it is the one property that can be reassigned after
 * parsing.
 */
@JsonClass(generateAdapter = true)
data class TrialDeviceMoshi(
    @Json(name = "device_id") val deviceId: String,
    @Json(name = "device_name") val deviceName: String,
    @Json(name = "manufacturer") val manufacturer: String,
    @Json(name = "manufacturer_id") val manufacturerId: Int,
    @Json(name = "model") val model: String,
    @Json(name = "model_id") val modelId: Int,
    @Json(name = "owner_id") val ownerId: String,
    @Json(name = "owner_display_name") val ownerNickname: String,
    @Json(name = "properties") var properties: Map<String, String>? = null,
    @Json(name = "authorities") val authorities: List<String>,
    @Json(name = "max_trial_users") val maxTrialUsers: Int,
    @Json(name = "current_trial_users") val currentTrialUsers: Int,
    @Json(name = "start_minute_of_day") val startMinuteOfDay: Int,
    @Json(name = "end_minute_of_day") val endMinuteOfDay: Int,
    @Json(name = "expiration_in_minutes") val expirationInMinutes: Int)
