/*
 * Describes one user linked to a device, as read from JSON. @JsonClass has Moshi use the generated
 * DeviceUserMoshiJsonAdapter, which maps snake_case keys such as display_name onto these
 * properties.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * userId, account and owner have no defaults and must appear in the JSON; the four nullable
 * strings become null when their keys are absent.
 */
@JsonClass(generateAdapter = true)
data class DeviceUserMoshi(
    /**
     * 用户唯一标识
     */
    @Json(name = "user_id")
    val userId: String,
    /**
     * 用户账号
     */
    @Json(name = "account")
    val account: String,
    /**
     * 用户昵称
     */
    @Json(name = "display_name")
    val nickname: String? = null,
    /**
     * 用户邮箱
     */
    @Json(name = "email")
    val email: String? = null,
    /**
     * 用户手机
     */
    @Json(name = "phone")
    val phone: String? = null,
    /**
     * 用户头像
     */
    @Json(name = "icon")
    val icon: String? = null,
    /**
     * 是否为设备主人
     */
    @Json(name = "owner")
    val owner: Boolean
)
