package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Modèle d'un point au standard Moshi.
 * @param x Coordonnée X du point.
 * @param y Coordonnée Y du point.
 */
@JsonClass(generateAdapter = true)
data class MapPointFMoshi(
    @Json(name = "x")
    val x: Float,
    @Json(name = "y")
    val y: Float,
)
