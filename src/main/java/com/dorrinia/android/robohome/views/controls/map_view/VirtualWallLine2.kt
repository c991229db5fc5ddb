/*
 * Holds one virtual wall line's endpoints, state and selection, and derives hit rectangles for its
 * two end handles and its remove button from the size of each button's bitmap.
 */
package com.dorrinia.android.robohome.views.controls.map_view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.RectF
import com.tesla.android.vacuum.goog.R
import app.map.MapPoint
import app.map.PhysicalPosition

/**
 * As a data class, its equality and hashing use only the constructor values, context included, and
 * not the bitmaps, hit distances or selection.
 */
internal data class VirtualWallLine2(val context: Context, val originalPhysicalPosition: PhysicalPosition, var startPosition: MapPoint, var endPosition: MapPoint, var state: LineState) {
    var currentPosition = originalPhysicalPosition.copy()

    /**
     * Both end handles decode the same resource, and each instance decodes its own bitmaps.
     */
    val startHandleBitmap: Bitmap = BitmapFactory.decodeResource(context.resources, R.mipmap.activity_device_virtual_wall_line_unselected)!!
    val endHandleBitmap: Bitmap = BitmapFactory.decodeResource(context.resources, R.mipmap.activity_device_virtual_wall_line_unselected)!!
    val removeBitmap: Bitmap = BitmapFactory.decodeResource(context.resources, R.mipmap.activity_device_virtual_wall_line_remove)!!

    /**
     * Starts larger than any real distance.
     */
    var startHitDistance = Float.MAX_VALUE

    var endHitDistance = Float.MAX_VALUE

    var selection: LineSelection? = null

    /**
     * The rectangle is centered on the start point. Half sizes use integer division, so a
     * 41-pixel-wide bitmap gives a 40-wide rectangle.
     */
    val startHandleRect: RectF
        get() = RectF(startPosition.x - startHandleBitmap.width / 2, startPosition.y - startHandleBitmap.height / 2,
                startPosition.x + startHandleBitmap.width / 2, startPosition.y + startHandleBitmap.height / 2)

    val endHandleRect: RectF
        get() = RectF(endPosition.x - endHandleBitmap.width / 2, endPosition.y - endHandleBitmap.height / 2,
                endPosition.x + endHandleBitmap.width / 2, endPosition.y + endHandleBitmap.height / 2)


    /**
     * Centered on the line's midpoint.
     */
    val removeHandleRect: RectF
        get() {
            val x = (startPosition.x + endPosition.x) / 2
            val y = (startPosition.y + endPosition.y) / 2
            return RectF(x - removeBitmap.width / 2, y - removeBitmap.height / 2,
                    x + removeBitmap.width / 2, y + removeBitmap.height / 2)
        }

    /**
     * Lists the constructor values under the name VirtualWallLine.
     */
    override fun toString(): String =
        "VirtualWallLine(context=$context, originalPhysicalPosition=$originalPhysicalPosition, startPosition=$startPosition, endPosition=$endPosition, state=$state)"
}
