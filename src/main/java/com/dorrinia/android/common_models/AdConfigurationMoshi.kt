/*
 * Moshi model of one ad configuration. It holds product, type, file type, start and expiry
 * strings, and a list of per-region entries. The snake_case JSON keys map to camelCase properties,
 * with "expire_time" becoming expiredTime.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AdConfigurationMoshi(
    @Json(name = "product")
    val product: String,
    @Json(name = "type")
    val type: String,
    @Json(name = "file_type")
    val fileType : String,
    @Json(name = "start_time")
    val startTime: String,
    @Json(name = "expire_time")
    val expiredTime: String,
    @Json(name = "region")
    val region: List<AdRegionConfigMoshi>
)
