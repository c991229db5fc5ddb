/*
 * Maps gender strings to entries case-insensitively; null or unrecognised text yields UNKNOWN.
 */
package com.dorrinia.android.common_models.enums

import androidx.annotation.Keep

@Keep
enum class GenderEnum(val rawValue: String) {
    MALE("MALE"),
    FEMALE("FEMALE"),
    UNKNOWN("UNKNOWN");

    companion object {
        fun findByRawValue(rawValue: String?): GenderEnum {
            return when (rawValue?.uppercase()) {
                MALE.rawValue -> MALE
                FEMALE.rawValue -> FEMALE
                else -> UNKNOWN
            }
        }

        /**
         * Static alias of findByRawValue for Java callers, with the same fallback.
         */
        @JvmStatic
        fun parse(parseEncoded: String?): GenderEnum = findByRawValue(parseEncoded)
    }
}
