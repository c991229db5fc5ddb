/*
 * Models one country's entry in an ad configuration's region list, mapping the JSON key file to
 * fileName.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AdRegionConfigMoshi(
    @Json(name = "country")
    val country: String,
    @Json(name = "file")
    val fileName: String,
    @Json(name = "link")
    val link: String
)
