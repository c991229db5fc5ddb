package com.dorrinia.android.common_models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 *
 * @property read List<Long>?
 * @property unread List<Long>?
 * @constructor
 */
@JsonClass(generateAdapter = true)
data class MessageReadMoshi(
    @Json(name = "read")
    var read: List<Long>? = null,
    @Json(name = "unread")
    var unread: List<Long>? = null,
)
