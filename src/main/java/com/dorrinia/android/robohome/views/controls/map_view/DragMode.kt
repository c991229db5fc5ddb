package com.dorrinia.android.robohome.views.controls.map_view

/**
 * What dragging the selected region does: nothing yet, move it, rotate it (rotate handle) or
 * resize it (zoom handle).
 */
enum class DragMode {
    NONE,
    MOVE,
    ROTATE,
    ZOOM
}
