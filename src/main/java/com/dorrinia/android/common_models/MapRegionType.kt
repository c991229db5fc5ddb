/*
 * Names the three region kinds; @Json maps each one to the string code used in JSON.
 */
package com.dorrinia.android.common_models

import androidx.annotation.Keep
import com.squareup.moshi.Json

@Keep
enum class MapRegionType(code: String) {
    @Json(name = "0")
    SWEEP("0"),

    @Json(name = "1")
    FORBIDDEN("1"),

    @Json(name = "2")
    MOP_FORBIDDEN("2"),
}
