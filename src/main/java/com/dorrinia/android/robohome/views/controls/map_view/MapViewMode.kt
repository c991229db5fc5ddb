package com.dorrinia.android.robohome.views.controls.map_view

/**
 * Mode of the region layer: NONE shows no-go areas only and takes no touches, SHOW shows the sweep
 * regions with their sweep counts, SWEEP edits sweep regions, FORBIDDEN edits no-go areas and
 * SCHEDULE picks regions for a schedule.
 */
enum class MapViewMode {
    NONE,
    SHOW,
    SWEEP,
    FORBIDDEN,
    SCHEDULE
}
