/*
 * Callback interface for changes to drawing mode, track-edit mode and clearing a drawing.
 */
package com.dorrinia.android.robohome.views.controls.map_view

interface DrawingListener {
  fun onDrawingEnabledChanged(enabled: Boolean)
  fun onDrawingCleared()
  fun onTrackEditEnabledChanged(enabled: Boolean)
}
