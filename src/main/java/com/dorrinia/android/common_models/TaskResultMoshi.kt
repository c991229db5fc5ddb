/*
 * Holds a task's decoded result. When it is read from JSON, only the explored map is required, and
 * the other parts may be null or absent. The transient byte array is left out of JSON entirely.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import kotlin.jvm.Transient

@JsonClass(generateAdapter = true)
data class TaskResultMoshi(
    @Json(name = "explorer_map")
    val exploreMap: MapMoshi,
    @Json(name = "robotrack")
    val robotrack: TaskRoboTrackMoshi? = null,
    @Json(name = "dock_pose")
    val dockPose: MapPoseMoshi?,
    @Json(name = "sweep_regions")
    val sweptRegions: List<MapRegionMoshi>?,
    @Json(name = "tracks")
    val trackSweep: List<MapPointFMoshi>?,
    @Json(name = "smart_sweep")
    val smartSweeps: SmartSweepMoshi?,
    // Kept out of the JSON
    @Transient
    var exploreMapData: ByteArray? = null
)
