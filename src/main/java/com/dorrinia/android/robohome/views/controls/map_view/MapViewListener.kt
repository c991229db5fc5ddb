/*
 * Callbacks through which map content reaches a display: regions, viewport, paths, zones, bounds,
 * doors, dock and robot poses, virtual walls, track offset and partitions, plus mode refresh and
 * selection clearing. Zones, doors and sweeping regions may be passed as null.
 */
package com.dorrinia.android.robohome.views.controls.map_view

import android.graphics.RectF
import app.map.DockPose
import app.map.MapPoint
import app.map.PhysicalPosition
import app.model.MapZone
import app.model.RegionModel

interface MapViewListener {
    fun showSweepRegions(regions: ArrayList<RegionModel>)

    fun showViewport(viewportBounds: RectF)

    fun showPaths(paths: List<List<MapPoint>>)

    fun showZones(zones: List<MapZone>?)

    fun showMapBounds(bounds: RectF)

    fun refreshMapMode()

    fun showDoors(doors: List<PhysicalPosition>?)

    fun showSweepingRegions(regions: List<RegionModel>?)

    fun showDockPose(dock: DockPose)

    fun showVirtualWalls(walls: ArrayList<PhysicalPosition>)

    fun showTrackOffset(offset: Int)

    fun showPartitions()

    fun clearMapSelection(interactive: Boolean)

    fun showRobotPose(pose: DockPose)
}
