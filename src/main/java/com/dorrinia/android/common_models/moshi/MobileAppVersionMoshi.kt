/*
 * Describes one mobile app release: its id, developer, platform, current and least-supported
 * version names and codes, download link, checksum, brief, the "retired" flag, and release and
 * create dates. No property is nullable or has a default, so all thirteen values must be given to
 * build one.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MobileAppVersionMoshi(
    @Json(name = "app_id") val appId: String,
    @Json(name = "developer") val developer: String,
    @Json(name = "platform") val platform: String,
    @Json(name = "version_name") val versionName: String,
    @Json(name = "version_code") val versionCode: Int,
    @Json(name = "least_supported_version_name") val minSupportedVersionName: String,
    @Json(name = "least_supported_version_code") val minSupportedVersionCode: Int,
    @Json(name = "download_link") val downloadLink: String,
    @Json(name = "checksum") val checksum: String,
    @Json(name = "brief") val brief: String,
    @Json(name = "retired") val retried: Boolean,
    @Json(name = "release_date") val releaseDate: String,
    @Json(name = "create_date") val createDate: String
)
