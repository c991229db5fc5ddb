package com.dorrinia.android.robohome.views.controls.map_view

/**
 * How partition map tiles are redrawn: Normal colours every room, Sweeping dims the rooms that
 * are not being cleaned, Selected toggles the highlight of one room.
 */
enum class RedrawMode {
    Normal,
    Sweeping,
    Selected
}
