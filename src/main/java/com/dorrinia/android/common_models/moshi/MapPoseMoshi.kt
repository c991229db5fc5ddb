/*
 * Holds a pose as three position floats plus yaw, roll and pitch, each defaulting to zero and
 * mapped to same-named JSON keys.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MapPoseMoshi(
    @Json(name = "x")
    val x: Float = 0f,
    @Json(name = "y")
    val y: Float = 0f,
    @Json(name = "z")
    val z: Float = 0f,
    @Json(name = "yaw")
    val yaw: Float = 0f,
    @Json(name = "roll")
    val roll: Float = 0f,
    @Json(name = "pitch")
    val pitch: Float = 0f
)
