/*
 * Describes one map region read from the JSON keys label, points, number, type, rad and id, all
 * nullable; the type code is kept as a raw string and interpreted on access by regionType.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MapRegionMoshi(
    /**
     *  Name of the region
     */
    @Json(name = "label")
    val name: String?,

    @Json(name = "points")
    val points: List<MapPointFMoshi>?,

    @Json(name = "number")
    val count: Int?,

    /**
     * stores the raw type code, #regionType maps it to a MapRegionType
     */
    @Json(name = "type")
    var type: String?,

    @Json(name = "rad")
    val rad: Float?,

    @Json(name = "id")
    val identity: Int?
) {
    /**
     * A null code stays null and codes 0 to 2 map to their types; any other string, such as "7",
     * falls back to SWEEP.
     */
    val regionType: MapRegionType?
        get() = when (type) {
            null -> null
            "0" -> MapRegionType.SWEEP
            "1" -> MapRegionType.FORBIDDEN
            "2" -> MapRegionType.MOP_FORBIDDEN
            else -> MapRegionType.SWEEP
        }
}
