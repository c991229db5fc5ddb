/*
 * Describes one mobile app release, mapping each snake_case JSON key to a property, including the
 * least supported version name and code and a download link with checksum.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * No property is nullable or has a default, so JSON missing any key or carrying null fails to
 * parse.
 */
@JsonClass(generateAdapter = true)
data class MobileAppVersionMoshi(
    @Json(name = "app_id")
    val appId: String,
    @Json(name = "developer")
    val developer: String,
    @Json(name = "platform")
    val platform: String,
    @Json(name = "version_name")
    val versionName: String,
    @Json(name = "version_code")
    val versionCode: Int,
    @Json(name = "least_supported_version_name")
    val minSupportedVersionName: String,
    @Json(name = "least_supported_version_code")
    val minSupportedVersionCode: Int,
    @Json(name = "download_link")
    val downloadLink: String,
    @Json(name = "checksum")
    val checksum: String,
    @Json(name = "brief")
    val brief: String,
    @Json(name = "retired")
    val retried: Boolean,
    @Json(name = "release_date")
    val releaseDate: String,
    @Json(name = "create_date")
    val createDate: String,
)
