package com.dorrinia.android.robohome.views.controls.map_view

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.widget.FrameLayout
import app.map.MapData
import app.map.MapPoint
import java.lang.ref.WeakReference
import kotlin.math.*

abstract class BaseMapView(context: Context, protected val mapData: WeakReference<MapData>) :
    FrameLayout(context) {

    /**
     * Center location
     */
    protected var centerLocation = MapPoint()

    /**
     * Map rotation
     */
    protected var mapRotation = 0f

    /**
     * Map translation
     */
    protected var mapTranslation = Point()

    /**
     * Map scale
     */
    protected var mapScale = 1f

    /**
     * Rotate a pixel coordinate around the center coordinate with current map rotation
     *
     */
    private fun rotatePoint(p: MapPoint): MapPoint {
        // Pivot is the view centre shifted by the current translation, the same point the tiles
        // and the track bitmap rotate around.
        val center = Point(width / 2 + mapTranslation.x, height / 2 + mapTranslation.y)

        // rotate around center point
        val length =
            sqrt((center.x - p.x).toDouble().pow(2.0).toFloat() + (center.y - p.y).toDouble().pow(2.0).toFloat())
        // acos only returns [0, π], so the sign of the angle is lost and the y comparisons below
        // choose the side. A point on the pivot gives 0/0, so the angle is NaN.
        val angle = acos((p.x - center.x) / length)

        // avoid dividing by zero
        if (angle.isNaN()) {
            return p
        }

        // This turns the other way from rotatePointAround, undoing the display rotation. With
        // pivot (100,100), p (110,100) and rotation π/2, the result is (100,90).
        val cos_ = if (p.y < center.y) {
            cos(mapRotation + angle)
        } else {
            cos(angle - mapRotation)
        }

        val sin_ = if (p.y < center.y) {
            sin(angle + mapRotation)
        } else {
            sin(angle - mapRotation)
        }

        val rx = center.x + length * cos_
        val ry = if (p.y < center.y) {
            center.y - length * sin_
        } else {
            center.y + length * sin_
        }
        return MapPoint(rx, ry)
    }

    /**
     * Rotate a pixel coordinate around another coordinate with current map rotation
     *
     */
    private fun rotatePointAround(from: MapPoint, to: MapPoint): MapPoint {
        // rotate around the target point
        val length =
            sqrt((to.x - from.x).toDouble().pow(2.0).toFloat() + (to.y - from.y).toDouble().pow(2.0).toFloat())
        val angle = acos((from.x - to.x) / length)

        // from == to gives a NaN angle; the point is returned unrotated.
        if (angle.isNaN()) {
            return from
        }

        // With y growing downward, both branches turn the point clockwise on screen by
        // mapRotation, like View.rotation.
        val cos_ = if (from.y < to.y) {
            cos(angle - mapRotation)
        } else {
            cos(angle + mapRotation)
        }
        val sin_ = if (from.y < to.y) {
            sin(angle - mapRotation)
        } else {
            sin(angle + mapRotation)
        }
        val rx = to.x + length * cos_
        val ry = if (from.y < to.y) {
            to.y - length * sin_
        } else {
            to.y + length * sin_
        }
        return MapPoint(rx, ry)
    }

    /**
     * Get a MapPoint on the graphics scaled with current map scale based after adjust for layoutOffset
     *
     */
    protected fun scalePixel(pixel: Point, layoutOffset: Point): MapPoint {
        return MapPoint(
            pixel.x * mapScale + layoutOffset.x,
            pixel.y * mapScale + layoutOffset.y
        )
    }

    /**
     * Convert a Rect from LogicalRect to a RectF in Layout coordinate
     */
    protected fun layoutRectForLogicalRect(
        logicalRect: Rect,
        layoutOffset: Point = this.layoutOffset
    ): RectF {
        val pLeftTop = scalePixel(Point(logicalRect.left, logicalRect.top), layoutOffset)
        // abs keeps the result well-formed for an inverted rect; the rect still starts at its
        // left/top corner.
        val width = abs(logicalRect.width()) * mapScale
        val height = abs(logicalRect.height()) * mapScale
        return RectF(pLeftTop.x, pLeftTop.y, pLeftTop.x + width, pLeftTop.y + height)
    }

    /**
     * Convert a logical pixel to a rotated layout coordinate
     */
    protected fun layoutLocation(
        pixel: MapPoint,
        layoutOffset: MapPoint = layoutOffsetF
    ): MapPoint {
        val pLeftTop = MapPoint(
            pixel.x * mapScale + layoutOffset.x,
            pixel.y * mapScale + layoutOffset.y
        )

        return rotatePointAround(
            pLeftTop,
            MapPoint(
                width / 2.0F + mapTranslation.x, height / 2.0F + mapTranslation.y
            )
        )
    }
    /**
     * Convert a physical coordinate to a rotated layout coordinate
     */
    fun layoutRotatedCoordinateForPhysicalCoordinate(
        coordinate: MapPoint,
        layoutOffset: MapPoint = layoutOffsetF
    ): MapPoint {
        // Returns (0,0) once the map data has been collected.
        return mapData.get()?.coordinateToPixel(coordinate.x, coordinate.y)
            ?.let { layoutLocation(it, layoutOffset) } ?: MapPoint(
            0f,
            0f
        )
    }

    /**
     * Get the logical pixel from rotated layout coordinate
     */
    protected fun toLogicalPixel(pixel: MapPoint, layoutOffset: MapPoint = layoutOffsetF): MapPoint {
        val rotated = rotatePoint(pixel)
        // Results are rounded to whole logical pixels, so the round trip is not exact below one
        // pixel.
        val rx = round((rotated.x - layoutOffset.x) / mapScale)
        val ry = round((rotated.y - layoutOffset.y) / mapScale)
        return MapPoint(rx, ry)
    }

    /**
     * Get the physical coordinate from rotated layout coordinate
     */
    fun physicalPixelRotatedForLayoutCoordinate(
        pixel: MapPoint,
        layoutOffset: MapPoint = layoutOffsetF
    ): MapPoint {
        // Returns a default MapPoint once the map data has been collected.
        val mapData = mapData.get() ?: return MapPoint()
        return mapData.pixelToCoordinate(toLogicalPixel(pixel, layoutOffset))
    }

    /**
     * Get the layout offset
     */
    protected val layoutOffset: Point get() {
        // This is where logical pixel (0,0) lands, chosen so that centerLocation ends up at the
        // translated view centre. With width 1000, height 800, centre (200,100), scale 2 and no
        // translation, it gives (100,200).
        return Point(
            (width / 2 - centerLocation.x * mapScale + mapTranslation.x).roundToInt(),
            (height / 2 - centerLocation.y * mapScale + mapTranslation.y).roundToInt()
        )
    }

    /**
     * Get the layout offset as float point
     */
    protected val layoutOffsetF: MapPoint get() {
        return MapPoint(
            width / 2 - centerLocation.x * mapScale + mapTranslation.x,
            height / 2 - centerLocation.y * mapScale + mapTranslation.y
        )
    }

    // PUBLIC FUNCTIONS

    /**
     * Focus on a specific position
     */
    open fun centerOn(location: MapPoint) {
        this.centerLocation = location.copy()
        invalidate()
    }

    /**
     * Rotate the map
     */
    open fun rotate(delta: Float) {
        // The rotation is in radians and accumulates without wrapping.
        this.mapRotation += delta
        invalidate()
    }

    /**
     * Set map scale
     */
    open fun setZoom(scale: Float) {
        // Changes below 1E-4 are ignored to avoid needless relayouts.
        if (abs(scale - mapScale) < 1E-4f) {
            return
        }
        // Zero or negative scales are rejected; toLogicalPixel divides by mapScale.
        if (scale <= 0f) return
        this.mapScale = scale
        invalidate()
    }

    /**
     * Translate the map
     */
    open fun translateBy(trans: Point) {
        this.mapTranslation = Point(
            mapTranslation.x + trans.x,
            mapTranslation.y + trans.y
        )
        invalidate()
    }
}
