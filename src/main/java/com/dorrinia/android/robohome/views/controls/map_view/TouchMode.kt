package com.dorrinia.android.robohome.views.controls.map_view

/**
 * The gesture GestureTracker reads from the current touch: none, a one-finger drag, a two-finger
 * pinch and rotate, or a tap.
 */
enum class TouchMode {
    MODE_NONE,
    MODE_MOVE,
    MODE_PINCH_ROTATE,
    MODE_TAP
}
