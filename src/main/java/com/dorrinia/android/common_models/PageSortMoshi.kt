/*
 * Holds one sort order entry read from JSON. Each of its five fields is required and non-null, and
 * PageSortMoshiJsonAdapter reads and writes it.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PageSortMoshi(
    @Json(name = "direction")
    val direction: String,
    @Json(name = "property")
    val property: String,
    @Json(name = "ignoreCase")
    val ignoreCase: Boolean,
    @Json(name = "nullHandling")
    val nullHandling: String,
    @Json(name = "ascending")
    val ascending: Boolean
)
