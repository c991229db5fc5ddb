/*
 * Maps an event category string (METRIC, ALERT or EVENT) to its entry by exact, case-sensitive
 * match, returning null for any other text, including lower-case forms.
 */
package com.dorrinia.android.common_models.enums

import androidx.annotation.Keep

@Keep
enum class NotificationSystemEventType(val rawValue: String) {
    METRIC("METRIC"),
    ALERT("ALERT"),
    EVENT("EVENT");

    companion object {
        @JvmStatic
        fun parse(parseEncoded: String): NotificationSystemEventType? = findByRawValue(value = parseEncoded)

        fun findByRawValue(value: String): NotificationSystemEventType? =
            entries.firstOrNull { it.rawValue == value }
    }
}
