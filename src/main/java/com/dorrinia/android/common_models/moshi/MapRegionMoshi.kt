/*
 * Describes a map region read from JSON with every property nullable. regionType turns the raw
 * type string into a MapRegionType.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MapRegionMoshi(

    @Json(name = "label")
    val name: String?,
    @Json(name = "points")
    val points: List<MapPointFMoshi>?,
    @Json(name = "number")
    val count: Int?,
    @Json(name = "type")
    var type: String?,
    @Json(name = "rad")
    val rad: Float?,
    @Json(name = "id")
    val identity: Int?
) {
    /**
     * Recomputed on each read, so it follows later changes to the var type. Null type gives null,
     * "1" FORBIDDEN, "2" MOP_FORBIDDEN, and any other string, "0" included, gives SWEEP.
     */
    val regionType: MapRegionType?
        get() = type?.let {
            when(it) {
                "1" -> MapRegionType.FORBIDDEN
                "2" -> MapRegionType.MOP_FORBIDDEN
                else -> MapRegionType.SWEEP
            }
        }
}
