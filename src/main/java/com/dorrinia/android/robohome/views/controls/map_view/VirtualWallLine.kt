/*
 * Models an editable virtual wall segment on the map: two end points with a marker bitmap at each
 * and a remove marker at the midpoint. The marker boxes are getters built from the current
 * positions on every read, so moving startPosition or endPosition moves them too. It keeps
 * originalPhysicalPosition beside a working physicalPosition made from its copy(), along with
 * per-end hit distances and a state.
 */
package com.dorrinia.android.robohome.views.controls.map_view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.RectF
import com.tesla.android.vacuum.goog.R
import app.map.MapPoint
import app.map.PhysicalPosition
import com.dorrinia.android.robohome.views.controls.map_view.RegionState as DoorState

internal class VirtualWallLine(
    private val context: Context,
    val originalPhysicalPosition: PhysicalPosition,
    var startPosition: MapPoint,
    var endPosition: MapPoint,
    var state: DoorState
) {
    val physicalPosition: PhysicalPosition
    var listener: HandleSide? = null

    init {
        physicalPosition = originalPhysicalPosition.copy()
    }

    /**
     * The !! throws if the resource cannot be decoded.
     */
    val startMarkerBitmap: Bitmap = BitmapFactory.decodeResource(
        context.resources,
        R.mipmap.activity_device_virtual_wall_line_unselected
    )!!

    /**
     * Example: start (100,100) with a 40x40 marker gives (80,80,120,120); the half sizes use
     * integer division.
     */
    val startMarkerBounds: RectF
        get() = RectF(
            startPosition.x - startMarkerBitmap.width / 2,
            startPosition.y - startMarkerBitmap.height / 2,
            startPosition.x + startMarkerBitmap.width / 2,
            startPosition.y + startMarkerBitmap.height / 2
        )

    val endMarkerBitmap: Bitmap = BitmapFactory.decodeResource(
        context.resources,
        R.mipmap.activity_device_virtual_wall_line_unselected
    )!!

    val removeMarkerBitmap: Bitmap = BitmapFactory.decodeResource(
        context.resources,
        R.mipmap.activity_device_virtual_wall_line_remove
    )!!

    val removeMarkerBounds: RectF
        get() {
            // Centered on the midpoint, so start (0,0) and end (200,100) put it at (100,50).
            val centerX = (startPosition.x + endPosition.x) / 2.0f
            val centerY = (startPosition.y + endPosition.y) / 2.0f
            return RectF(
                centerX - removeMarkerBitmap.width / 2,
                centerY - removeMarkerBitmap.height / 2,
                centerX + removeMarkerBitmap.width / 2,
                centerY + removeMarkerBitmap.height / 2
            )
        }

    val endMarkerBounds: RectF
        get() = RectF(
            endPosition.x - endMarkerBitmap.width / 2,
            endPosition.y - endMarkerBitmap.height / 2,
            endPosition.x + endMarkerBitmap.width / 2,
            endPosition.y + endMarkerBitmap.height / 2
        )

    /**
     * Float.MAX_VALUE is above any finite distance.
     */
    var startHitDistance: Float = Float.MAX_VALUE
    var endHitDistance: Float = Float.MAX_VALUE

    /**
     * Compares context, originalPhysicalPosition, both positions and state; physicalPosition,
     * listener, the hit distances and the bitmaps are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VirtualWallLine) return false

        if (context != other.context) return false
        if (originalPhysicalPosition != other.originalPhysicalPosition) return false
        if (startPosition != other.startPosition) return false
        if (endPosition != other.endPosition) return false
        if (state != other.state) return false

        return true
    }

    /**
     * Uses the same fields as equals. Start, end and state are var, so reassigning them changes
     * the hash, and a line changed while it is in a hash-based set or map is no longer found
     * there.
     */
    override fun hashCode(): Int {
        var result = context.hashCode()
        result = 31 * result + originalPhysicalPosition.hashCode()
        result = 31 * result + startPosition.hashCode()
        result = 31 * result + endPosition.hashCode()
        result = 31 * result + state.hashCode()
        return result
    }

    override fun toString(): String {
        return "SmartDoorLine(context=$context, originalPhysicalPosition=$originalPhysicalPosition, startPosition=$startPosition, endPosition=$endPosition, state=$state)"
    }
}
