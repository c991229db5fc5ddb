/*
 * Defines two trial authorities, each read from and written to JSON as its upper-case name.
 */
package com.dorrinia.android.common_models.moshi

import androidx.annotation.Keep
import com.squareup.moshi.Json

@Keep

enum class TrialAuthority(val rawValue: String) {
  @Json(name = "VIEW")
  VIEW("VIEW"),
  @Json(name = "OPERATE")
  OPERATE("OPERATE");

  companion object
}
