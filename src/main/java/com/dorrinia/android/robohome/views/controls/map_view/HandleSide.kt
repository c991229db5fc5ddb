package com.dorrinia.android.robohome.views.controls.map_view

/**
 * The end of a door or wall line whose handle is being dragged.
 */
enum class HandleSide {
    START,
    END
}
