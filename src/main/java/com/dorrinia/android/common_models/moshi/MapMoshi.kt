/*
 * Holds one map's metadata as read by Moshi through JSON key names. The two derived properties
 * parse the raw area strings, each itself a JSON object, into MapRegionMoshi values on every read,
 * using a new Moshi instance each time.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi

@JsonClass(generateAdapter = true)
data class MapMoshi(
    @Json(name = "map_id")
    val mapId: String,
    @Json(name = "kind")
    val mapKind: String,
    @Json(name = "type")
    val mapType: String,
    @Json(name = "size")
    val size: Long,
    @Json(name = "resource_key")
    val resourceKey: String,
    @Json(name = "checksum")
    val checksum: String,
    @Json(name = "realX")
    val realX: Float,
    @Json(name = "realY")
    val realY: Float,
    @Json(name = "resolutionX")
    val resolutionX: Float,
    @Json(name = "resolutionY")
    val resolutionY: Float,
    @Json(name = "dimensionX")
    val dimensionX: Int,
    @Json(name = "dimensionY")
    val dimensionY: Int,
    @Json(name = "v_walls")
    val virtualWalls: List<MapVirtualWallMoshi>? = null,
    @Json(name = "v_areas")
    val sweepAreas: List<String>?,
    @Json(name = "v_forbidden_areas")
    val forbiddenAreas: List<String>?,
    @Json(name = "pose")
    val pose: MapPoseMoshi?,
    @Json(name = "dock_pose")
    val dockPose: MapPoseMoshi?,
    @Json(name = "created")
    val created: String,
    @Json(name = "last_updated")
    val lastUpdated: String,
) {
    /**
     * A null forbiddenAreas gives null. Entries for which fromJson returns null are dropped by
     * mapNotNull. A region keeps any type it already has, and only a null type becomes "1".
     */
    val forbiddenRegions: List<MapRegionMoshi>?
        get() = forbiddenAreas?.let { areaStrings ->
            val moshi = Moshi.Builder().build()
            val adapter = moshi.adapter(MapRegionMoshi::class.java)
            areaStrings.mapNotNull(adapter::fromJson).map {
                if (it.type == null) {
                    it.type = "1"
                }
                it
            }
        }

    /**
     * Unlike forbiddenRegions, this always overwrites type with "0", even when the JSON gave
     * another value. Each read returns new objects, so setting type on them does not change what
     * later reads return.
     */
    val sweepRegions: List<MapRegionMoshi>?
        get() = sweepAreas?.let { areaStrings ->
            val moshi = Moshi.Builder().build()
            val adapter = moshi.adapter(MapRegionMoshi::class.java)
            areaStrings.mapNotNull(adapter::fromJson).map {
                it.type = "0"
                it
            }
        }
}
