/*
 * Models one ad configuration read from JSON, holding its per-country region entries.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Start and expiry times stay raw strings; every field is non-null, so Moshi's generated adapter
 * rejects a missing key.
 */
@JsonClass(generateAdapter = true)
data class AdConfigurationMoshi(
    @Json(name = "product")
    val product: String,
    @Json(name = "type")
    val type: String,
    @Json(name = "file_type")
    val fileType: String,
    @Json(name = "start_time")
    val startTime: String,
    @Json(name = "expire_time")
    val expiredTime: String,
    @Json(name = "region")
    val region: List<AdRegionConfigMoshi>,

    )
