/*
 * Lists the supply kinds and maps a raw string to one of them; @Keep stops code shrinking from
 * removing or renaming the constants.
 */
package com.dorrinia.android.common_models

import androidx.annotation.Keep

@Keep
enum class SupplyType(val rawValue: String) {
  UNKNOWN("UNKNOWN"),
  FILTER("FILTER"),
  SIDEBRUSH("SIDEBRUSH"),
  BRUSHBAR("BRUSHBAR");

  companion object {
    /**
     * Matching is exact and case-sensitive, so "filter" or any unlisted string gives UNKNOWN.
     */
    fun fromRawValue(value: String): SupplyType = when (value) {
      FILTER.rawValue -> FILTER
      SIDEBRUSH.rawValue -> SIDEBRUSH
      BRUSHBAR.rawValue -> BRUSHBAR
      else -> UNKNOWN
    }
  }
}
