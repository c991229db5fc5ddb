/*
 * Two-float point that Moshi serializes as a JSON object with keys x and y.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MapPointFMoshi(

    @Json(name = "x")
    val x: Float,

    @Json(name = "y")
    val y: Float
)
