/*
 * Holds the list of supplies read from the JSON key stats.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SupplyStatMoshi(
  @Json(name = "stats")
  val stat: List<SupplyMoshi>
)
