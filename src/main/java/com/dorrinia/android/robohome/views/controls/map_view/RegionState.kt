package com.dorrinia.android.robohome.views.controls.map_view

/**
 * Edit state of a region, door or wall on the map: EXISTING came from the robot, ADDED was drawn
 * in the app and not saved yet, DELETED is an EXISTING one the user removed (to be deleted on
 * save), NON_EXISTING an ADDED one the user removed (nothing to send).
 */
enum class RegionState {
    ADDED,
    DELETED,
    EXISTING,
    NON_EXISTING
}
