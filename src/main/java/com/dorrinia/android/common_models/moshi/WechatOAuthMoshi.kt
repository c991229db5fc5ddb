/*
 * Holds the token fields and profile fields of an OAuth response as Moshi maps them; every
 * property is nullable, so no key is required.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * head_img_url is read into avatarUrl, the only property whose name differs from its key in more
 * than case style.
 */
@JsonClass(generateAdapter = true)
data class WechatOAuthMoshi(
    @Json(name = "access_token")
    val accessToken: String?,
    @Json(name = "token_type")
    val tokenType: String?,
    @Json(name = "refresh_token")
    val refreshToken: String?,
    @Json(name = "expires_in")
    val expiresIn: Int?,
    @Json(name = "scope")
    val scope: String?,
    @Json(name = "nickname")
    val nickname: String?,
    @Json(name = "language")
    val language: String?,
    @Json(name = "gender")
    val gender: String?,
    @Json(name = "union_id")
    val unionId: String?,
    @Json(name = "head_img_url")
    val avatarUrl: String?,
)
