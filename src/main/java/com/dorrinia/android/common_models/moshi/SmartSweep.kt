/*
 * Holds a required string id and integer number, read from JSON keys of the same names.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SmartSweep(
    @Json(name = "id") val id: String,
    @Json(name = "number") val number: Int
)
