/*
 * Holds one user of a device as read from JSON. user_id, account and owner are required, and the
 * four contact fields default to null when their keys are absent; DeviceUserMoshiJsonAdapter
 * enforces both rules.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceUserMoshi(
    @Json(name = "user_id") val userId: String,
    @Json(name = "account") val account: String,
    @Json(name = "display_name") val nickname: String? = null,
    @Json(name = "email") val email: String? = null,
    @Json(name = "phone") val phone: String? = null,
    @Json(name = "icon") val icon: String? = null,
    @Json(name = "owner") val owner: Boolean,
)
