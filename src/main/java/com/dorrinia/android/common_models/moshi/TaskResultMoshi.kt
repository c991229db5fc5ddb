package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Task Result JSON response
 */
@JsonClass(generateAdapter = true)
public data class TaskResultMoshi(
    @Json(name = "explorer_map") val exploreMap: MapMoshi,
    @Json(name = "robotrack") val robotrack: TaskRoboTrackMoshi? = null,
    @Json(name = "dock_pose") val dockPose: MapPoseMoshi?,
    @Json(name = "sweep_regions") val sweptRegions: List<MapRegionMoshi>?,
    @Json(name = "tracks") val trackSweep: List<MapPointFMoshi>?,
    @Json(name = "smart_sweep") val smartSweeps: SmartSweepMoshi?,
    @Transient var exploreMapData: ByteArray? = null,
)
