package com.dorrinia.android.common_models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Wechat OAuth response model
 * 微信授权数据模型
 */
@JsonClass(generateAdapter = true)
data class WechatOAuthMoshi(
    @Json(name = "access_token") val accessToken: String?,
    @Json(name = "token_type") val tokenType: String?,
    @Json(name = "refresh_token") val refreshToken: String?,
    @Json(name = "expires_in") val expiresIn: Int?,
    @Json(name = "scope") val scope: String?,
    @Json(name = "nickname") val nickname: String?,
    @Json(name = "language") val language: String?,
    @Json(name = "gender") val gender: String?,
    @Json(name = "union_id") val unionId: String?,
    @Json(name = "head_img_url") val avatarUrl: String?
)
