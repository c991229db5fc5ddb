/*
 * Holds an OAuth token response; created is excluded from JSON and defaults to the construction
 * time in epoch seconds.
 */
package com.dorrinia.android.common_models.moshi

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
    @Json(name = "scope")
    val scope: String,
    @Transient
    private val created: Long = Date().time / 1000,
) {
    /**
     * Reports expiry 30 seconds early: with expiresIn 3600 this turns true once 3570 seconds have
     * passed since created.
     */
    val isExpired: Boolean
        get() = Date().time / 1000 - created + 30 >= expiresIn
}
