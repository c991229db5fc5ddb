/*
 * Maps free-form gender strings to a fixed enum, ignoring case; null or any unrecognised text
 * gives UNKNOWN.
 */
package com.dorrinia.android.common_models

import androidx.annotation.Keep
import java.util.Locale

@Keep
enum class GenderEnum(val rawValue: String) {
    MALE("MALE"),
    FEMALE("FEMALE"),
    UNKNOWN("UNKNOWN");

    companion object {
        fun fromRawValue(rawValue: String?) = when (rawValue?.uppercase(Locale.getDefault())) {
            MALE.rawValue -> MALE
            FEMALE.rawValue -> FEMALE
            else -> UNKNOWN
        }
    }
}
