package com.dorrinia.android.common_models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 *
 * @property messages List<Long>?
 * @property broadcasts List<Long>?
 * @constructor
 */
@JsonClass(generateAdapter = true)
data class MessageDeleteMoshi(
    @Json(name = "messages")
    var messages: List<Long>? = null,
    @Json(name = "broadcasts")
    var broadcasts: List<Long>? = null,
)
