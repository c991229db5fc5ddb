/*
 * Describes a device and app for notification delivery, with snake_case JSON keys; platform and
 * source take defaults when the JSON omits them.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class NotificationAppInfoMoshi(
    @Json(name = "user_id")
    val userId: String,

    @Json(name = "device_token")
    val deviceToken: String,

    @Json(name = "app_name")
    val appName: String,

    val language: String?,

    val platform: String = "android",

    val source: String = "aliyun"
)
