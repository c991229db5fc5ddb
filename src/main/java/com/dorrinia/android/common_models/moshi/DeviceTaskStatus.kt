/*
 * Lists the states a device task can report. Moshi reads and writes the capitalised @Json names,
 * while parse lowercases its input, so "Running" and "RUNNING" both give RUNNING and anything else
 * gives null.
 */
package com.dorrinia.android.common_models.moshi

import androidx.annotation.Keep
import com.squareup.moshi.Json

@Keep
enum class DeviceTaskStatus(val rawValue: String) {
    @Json(name = "Running")
    RUNNING("running"),
    @Json(name = "Stopped")
    STOPPED("stopped"),
    @Json(name = "Finished")
    FINISHED("finished");

    companion object {

        @JvmStatic
        fun parse(s: String) = fromRawValue(s)

        fun fromRawValue(value: String) = when (value.lowercase()) {
            RUNNING.rawValue -> RUNNING
            STOPPED.rawValue -> STOPPED
            FINISHED.rawValue -> FINISHED
            else -> null
        }
    }
}
