package com.dorrinia.android.robohome.views.controls.map_view

/**
 * What a tap on the map view does: NORMAL nothing, SPOT places the spot-clean target, SMART_AREA
 * selects a room, SMART_SWEEP toggles a room for a smart sweep. The region and manual control
 * modes leave taps to the region layer and the steering widget.
 */
enum class MapGestureMode {
    NORMAL,
    SPOT,
    REGION_SWEEP,
    REGION_FORBIDDEN,
    SMART_SWEEP,
    SMART_AREA,
    MANUAL_CONTROL
}
