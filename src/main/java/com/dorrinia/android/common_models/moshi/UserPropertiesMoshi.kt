package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The account's properties (UserApi.getUserProperties). The Alexa token sits under the same key
 * as in a device's properties; a missing or null key gives null.
 */
@JsonClass(generateAdapter = true)
data class UserPropertiesMoshi(
    @Json(name = "alexa_refreash_token")
    val alexaToken: String? = null
)
