/*
 * Holds the list read from a JSON object's "stats" array of supply entries.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SupplyStatMoshi(
    @Json(name = "stats") val stat: List<SupplyMoshi>
)
