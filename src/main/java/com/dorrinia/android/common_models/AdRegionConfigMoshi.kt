/*
 * Moshi model of one regional ad entry: country, file name (JSON key "file") and link, all
 * required strings.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AdRegionConfigMoshi(
    @Json(name = "country")
    val country: String,
    @Json(name = "file")
    val fileName: String,
    @Json(name = "link")
    val link: String,
)
