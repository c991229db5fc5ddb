/*
 * Holds the read and unread id lists, both nullable and defaulting to null; only read is mutable.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MessageReadMoshi(
    @Json(name = "read") var read: List<Long>? = null,
    @Json(name = "unread") val unread: List<Long>? = null
)
