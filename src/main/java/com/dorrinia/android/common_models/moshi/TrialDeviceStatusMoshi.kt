/*
 * Data class that Moshi's code generation maps to a JSON object with snake_case keys; only
 * is_trial may be missing or null, and it defaults to null.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TrialDeviceStatusMoshi constructor(

    @Json(name = "is_device_user")
    val isDeviceUser: Boolean,
    @Json(
        name = "is_trial"
    )
    var isTrial: Boolean? = null,
    @Json(name = "is_expired")
    val isExpired: Boolean,
    @Json(
        name = "expiration"
    )
    val expiration: String,
    @Json(name = "authorities")
    val authorities: List<String>
)
