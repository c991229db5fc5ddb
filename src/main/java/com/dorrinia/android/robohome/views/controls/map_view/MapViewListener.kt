package com.dorrinia.android.robohome.views.controls.map_view

import android.graphics.RectF
import app.map.DockPose
import app.map.MapPoint
import app.map.PhysicalPosition
import app.model.MapZone
import app.model.RegionModel

/**
 * Pushes map content and view state to the map view. Several show methods take nullable lists, so
 * implementations must handle a null argument.
 */
interface MapViewListener {
    fun showWalls(walls: ArrayList<RegionModel>)

    fun showViewport(viewportBounds: RectF)

    fun showPaths(paths: List<List<MapPoint>>)

    fun showZones(zones: List<MapZone>?)

    fun showMapBounds(bounds: RectF)

    fun clearSelection()

    fun showPositions(positions: List<PhysicalPosition>?)

    fun showItems(items: List<RegionModel>?)

    fun showMode(mode: DockPose)

    fun showPhysicalPositions(positions: ArrayList<PhysicalPosition>)

    fun setSelectedIndex(index: Int)

    fun resetView()

    fun setInteractive(interactive: Boolean)

    fun setMode(mode: DockPose)
}
