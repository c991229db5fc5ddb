/*
 * Lists the kinds of supply, each carrying the exact string that parse matches against.
 */
package com.dorrinia.android.common_models.moshi

import androidx.annotation.Keep

@Keep
enum class SupplyType(val rawValue: String) {
    UNKNOWN("UNKNOWN"),
    FILTER("FILTER"),
    SIDEBRUSH("SIDEBRUSH"),
    BRUSHBAR("BRUSHBAR");

    companion object {
        /**
         * Any string with no exact match maps to UNKNOWN, including a case difference such as
         * "filter".
         */
        @JvmStatic
        fun parse(value: String): SupplyType = SupplyType.values()
            .find { supplyType ->
                supplyType.rawValue == value
            } ?: UNKNOWN
    }
}
