package com.dorrinia.android.robohome.views.controls.map_view

/**
 * Which map a tile draws, and with it how a cell value becomes a colour: EXPLORE_MAP the
 * occupancy grid (unknown, floor, wall), SWEEP_MAP the coverage flags, DYEING_MAP the room
 * (partition) ids.
 */
enum class MapLayerType {
    EXPLORE_MAP,
    SWEEP_MAP,
    DYEING_MAP
}
