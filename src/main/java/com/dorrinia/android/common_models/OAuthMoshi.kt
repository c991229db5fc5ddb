/*
 * Holds a decoded OAuth token. created is excluded from JSON and set to the construction time in
 * seconds, which isExpired then measures against.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
data class OAuthMoshi(
    @Json(name = "access_token")
    val accessToken: String,

    @Json(name = "token_type")
    val tokenType: String,

    @Json(name = "refresh_token")
    val refreshToken: String?,

    @Json(name = "expires_in")
    val expiresIn: Int,

    val scope: String,

    @Transient
    private var created: Long = Date().time / 1000
) {
    /**
     * Reports expiry 30 seconds early: with expiresIn 3600, this turns true once 3570 seconds have
     * passed.
     */
    val isExpired: Boolean
        get() = (Date().time / 1000) - created + 30 >= expiresIn
}
