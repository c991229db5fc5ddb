/*
 * Holds a device's trial status decoded from JSON, with each property mapped to a snake_case key;
 * only is_trial may be absent or null.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TrialDeviceStatusMoshi (
  @Json(name = "is_device_user") val isDeviceUser: Boolean,
  @Json(name = "is_trial") var isTrial: Boolean?=null,
  @Json(name = "is_expired") val isExpired: Boolean,
  @Json(name = "expiration") val expiration: String,
  @Json(name = "authorities") val authorities: List<String>,
  )
