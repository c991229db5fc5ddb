package com.dorrinia.android.robohome.views.controls.map_view

/**
 * Mode of the virtual wall layer: NONE draws the walls only, EDITING adds end handles that move
 * the ends, REMOVE also shows the remove marker at each wall's middle.
 */
enum class VirtualWallEditMode {
    NONE,
    EDITING,
    REMOVE
}
