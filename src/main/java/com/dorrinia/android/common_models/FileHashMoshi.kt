/*
 * Wraps one required string read from the JSON key "hash".
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class FileHashMoshi(
    @Json(name = "hash") val hash: String
)
