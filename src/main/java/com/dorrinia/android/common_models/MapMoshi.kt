package com.dorrinia.android.common_models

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
    val mapType: String,  // todo: maybe should use enum
    @Json(name = "size")
    val size: Long,
    @Json(name = "resource_key")
    val resourceKey: String,
    @Json(name = "checksum")
    val checksum: String,  // todo: maybe should parse to byte array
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
    val sweepAreas: List<String>?,  // todo: maybe should parse to list
    @Json(name = "v_forbidden_areas")
    val forbiddenAreas: List<String>?,  // todo: maybe should parse to list
    @Json(name = "pose")
    val pose: MapPoseMoshi?,
    @Json(name = "dock_pose")
    val dockPose: MapPoseMoshi?,
    @Json(name = "created")
    val created: String,  // todo: maybe should parse to date
    @Json(name = "last_updated")
    val lastUpdated: String  // todo: maybe should parse to date
) {
    // Forbidden areas without a type code are tagged "1"
    val forbiddenRegions: List<MapRegionMoshi>?
        get() {
            // Each entry is a separate JSON document, parsed again on every read of this property,
            // so callers get new objects each time and the stored strings never change.
            return forbiddenAreas
                ?.mapNotNull {
                    // fromJson returns null for an entry that is the JSON literal null, and
                    // mapNotNull drops it. Malformed text throws instead of being skipped.
                    Moshi.Builder()
                        .build()
                        .adapter(MapRegionMoshi::class.java)
                        .fromJson(it)
                }
                ?.map {
                    // A type code already present in the entry's JSON is kept.
                    if (it.type == null) {
                        it.type = "1"
                    }
                    it
                }
        }

    // Sweep areas are always tagged "0"
    val sweepRegions: List<MapRegionMoshi>?
        get() {
            return sweepAreas
                ?.mapNotNull {
                    Moshi.Builder()
                        .build()
                        .adapter(MapRegionMoshi::class.java)
                        .fromJson(it)
                }
                ?.map {
                    // This replaces any type code the entry's JSON carried.
                    it.type = "0"
                    it
                }
        }
}
