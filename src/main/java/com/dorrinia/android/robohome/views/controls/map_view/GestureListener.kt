/*
 * Receives what GestureTracker recognizes: a scale ratio, a rotation angle, a drag delta or the
 * tap event.
 */
package com.dorrinia.android.robohome.views.controls.map_view

import android.view.MotionEvent

public interface GestureListener {
    fun onScale(scale: Float)
    fun onRotate(angle: Float)
    fun onDrag(dx: Float, dy: Float)
    fun onTap(motionEvent: MotionEvent)
}
