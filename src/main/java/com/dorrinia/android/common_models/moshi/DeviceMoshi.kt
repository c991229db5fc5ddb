/*
 * Models one device as read from or written to JSON, with each snake_case key mapped onto a
 * property. Only deviceId is required, and every other field defaults to null. The two helpers
 * derive state from the raw fields: hasExpired compares the expiration string with the current
 * time instead of reading isExpired, and isTrialViewOnly combines isTrial with the first
 * authority.
 */
package com.dorrinia.android.common_models.moshi

import app.feedback.DateUtils
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Moshi generates the adapter for this class, and JSON without device_id cannot produce an
 * instance.
 */
@JsonClass(generateAdapter = true)
data class DeviceMoshi(
    @Json(name = "device_id")
    val deviceId: String,
    @Json(name = "device_name")
    var deviceName: String? = null,
    @Json(name = "manufacturer")
    val manufacturer: String? = null,
    @Json(name = "manufacturer_id")
    val manufacturerId: Int? = null,
    @Json(name = "model")
    val model: String? = null,
    @Json(name = "model_id")
    val modelId: Int? = null,
    @Json(name = "components")
    var components: List<DeviceComponentMoshi>? = null,
    @Json(name = "hardware_version")
    val hardwareVersion: String? = null,
    @Json(name = "software_version")
    val softwareVersion: String? = null,
    @Json(name = "status")
    val status: String? = null,
    @Json(name = "activated")
    val activated: Boolean? = null,
    @Json(name = "created")
    val created: String? = null,
    @Json(name = "last_updated")
    val lastUpdated: String? = null,
    @Json(name = "device_users")
    var deviceUsers: List<DeviceUserMoshi>? = null,
    @Json(name = "owner_id")
    val ownerId: String? = null,
    @Json(name = "owner_display_name")
    val ownerNickname: String? = null,
    @Json(name = "properties")
    var properties: Map<String, String>? = null,
    @Json(name = "is_trial")
    val isTrial: Boolean? = null,
    @Json(name = "expiration")
    val expiration: String? = null,
    @Json(name = "is_expired")
    val isExpired: Boolean? = null,
    @Json(name = "authorities")
    val authorities: List<String>? = null
) {
    fun hasExpired(): Boolean {
        val date = Calendar.getInstance()
        // The Z pattern writes a numeric offset such as +0100 in the device's default zone.
        val getCurrentDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
        val currentTime = getCurrentDate.format(date.time)

        // Normalized timestamps in the same format compare correctly as strings
        return expiration?.let { DateUtils.reformatIsoDate(it) }?.let { it <= currentTime } == true
    }

    fun isTrialViewOnly(): Boolean {
        // Only the first authority counts: with isTrial true, ["VIEW","EDIT"] gives true,
        // ["EDIT","VIEW"] gives false, and null or empty authorities give false.
        return isTrial == true && ("VIEW" == authorities?.getOrNull(0))
    }
}
