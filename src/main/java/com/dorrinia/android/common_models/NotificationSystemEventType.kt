/*
 * Lists the event categories METRIC, ALERT and EVENT, whose raw values equal their names;
 * fromRawValue returns the matching constant, or null when none matches.
 */
package com.dorrinia.android.common_models

import androidx.annotation.Keep

@Keep
enum class NotificationSystemEventType(val rawValue: String) {
    METRIC("METRIC"),

    ALERT("ALERT"),

    EVENT("EVENT");

    companion object {
        private val values = NotificationSystemEventType.values()

        fun fromRawValue(value: String): NotificationSystemEventType? {
            for (type in values) {
                if (type.rawValue == value) {
                    return type
                }
            }

            return null
        }
    }
}
