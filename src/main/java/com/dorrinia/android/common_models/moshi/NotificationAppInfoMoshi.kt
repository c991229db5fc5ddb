/*
 * Holds a notification registration payload; language may be null, and platform and source fall
 * back to "android" and "aliyun" when the constructor omits them.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class NotificationAppInfoMoshi(
  @Json(name = "user_id") val userId: String,
  @Json(name = "device_token") val deviceToken: String,
  @Json(name = "app_name") val appName: String,
  @Json(name = "language") val language: String?,
  @Json(name = "platform") val platform: String = "android",
  @Json(name = "source") val source: String = "aliyun"
)
