/*
 * Lists task states; Moshi uses the capitalized @Json names, while rawValue holds a separate
 * lowercase form.
 */
package com.dorrinia.android.common_models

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

    companion object
}
