/*
 * Holds a 3D position (x, y, z) and yaw, roll and pitch angles as floats, each defaulting to 0, so
 * a key missing from the JSON yields 0 when MapPoseMoshiJsonAdapter reads it.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MapPoseMoshi(
    /**
     *  X coordinate
     */
    @Json(name = "x")
    val x: Float = 0f,

    /**
     *  Y coordinate
     */
    @Json(name = "y")
    val y: Float = 0f,

    /**
     *  Z coordinate
     */
    @Json(name = "z")
    val z: Float = 0f,

    /**
     *  Yaw angle
     *
     */
    @Json(name = "yaw")
    val yaw: Float = 0f,

    /**
     *  Roll angle
     */
    @Json(name = "roll")
    val roll: Float = 0f,

    /**
     *  Pitch angle
     */
    @Json(name = "pitch")
    val pitch: Float = 0f
)
