/*
 * Models one editable four-cornered map region in screen coordinates and the geometry used to
 * drag, rotate, scale, move and hit-test it. The corners live in displayPoints, indexed 0 to 3
 * around the shape, and every edit method changes those MapPoint objects in place, so any holder
 * of the same array sees the change. Corner 2 carries the zoom handle and corner 3 the rotate
 * handle. Their bitmaps are chosen from the model type and decoded once in the companion object.
 * adjustCorners and rotate mark the region as modified, and rotate also accumulates angle, while
 * translate, scale and rotateAround only move points.
 */
package com.dorrinia.android.robohome.views.controls.map_view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.RectF
import com.dorrinia.android.robohome.BaseApplication
import com.tesla.android.vacuum.goog.R
import app.map.MapPoint
import app.model.RegionModel
import app.model.RegionType
import java.util.Arrays
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class RPRegionRect(
    private val context: Context,
    val model: RegionModel,
    points: Array<MapPoint>,
    state: RegionState
) {

    var state: RegionState = state
    /**
     * The passed array is stored as is, not copied, so edits here also show up in the caller's
     * array.
     */
    var displayPoints: Array<MapPoint> = points
    /**
     * Starts as model.type, but the handle bitmaps read model.type directly, so changing mode does
     * not swap them.
     */
    var mode: RegionType = model.type
    /**
     * Starts from the model, and rotate adds each delta to it. The deltas go straight into cos and
     * sin, so they are in radians.
     */
    var angle: Float = model.angle
    var label = model.name
    /**
     * Set by adjustCorners and rotate only; translate, scale and rotateAround leave it untouched.
     */
    var isModified = false
    var index = model.count

    // Slope and intercept of the line through both points; the slope is 0 when the line is nearly axis-aligned.
    private fun computeLine(p1: MapPoint, p2: MapPoint): Pair<Float, Float> {
        var k = 0f
        // Example: (0,0) and (100,50) give k=0.5, b=0. Points (0,0) and (5,80) differ by only 5 in
        // x, so k is forced to 0 and b becomes 0, a horizontal line even though the edge is
        // near-vertical. The center getter therefore ignores zero slopes.
        if (abs(p1.x - p2.x) < 10 || abs(p1.y - p2.y) < 10) {
            k = 0f
        } else {
            k = (p1.y - p2.y) / (p1.x - p2.x)
        }
        val b = p1.y - k * p1.x
        return Pair(k, b)
    }

    /**
     * Drags corner 2 towards (x, y) while corner 0 stays fixed and the edges keep their directions.
     * Corners 1 and 3 are kept at least [handleRadius] away from corner 0.
     */
    fun adjustCorners(x: Float, y: Float) {
        isModified = true

        val cornerRegion2Top = displayPoints
        var k1 = 0f
        // kv is the slope gap below which two lines count as parallel. invalid is the pixel gap
        // below which an edge counts as horizontal or vertical and gets slope 0.
        val kv = 0.05f
        val invalid = 10
        // Line through corners 0 and 1. Corner 0 never moves, so the new corner 1 must stay on
        // this line.
        if (abs(cornerRegion2Top[0].x - cornerRegion2Top[1].x) < invalid
            || abs(cornerRegion2Top[0].y - cornerRegion2Top[1].y) < invalid
        ) {
            k1 = 0f
        } else {
            k1 =
                (cornerRegion2Top[0].y - cornerRegion2Top[1].y) / (cornerRegion2Top[0].x - cornerRegion2Top[1].x)
        }
        val b1 = cornerRegion2Top[0].y - k1 * cornerRegion2Top[0].x


        var k23 = 0f
        if (abs(cornerRegion2Top[1].x - cornerRegion2Top[2].x) < invalid
            || abs(cornerRegion2Top[1].y - cornerRegion2Top[2].y) < invalid
        ) {
            k23 = 0f
        } else {
            k23 =
                (cornerRegion2Top[1].y - cornerRegion2Top[2].y) / (cornerRegion2Top[1].x - cornerRegion2Top[2].x)
        }
        // Line through the drag point parallel to edge 1-2. Where it meets edge 0-1 is the new
        // corner 1.
        val b2 = y - k23 * x
        val intersection1 = MapPoint(0f, 0f)
        // Equal slopes mostly arise when both edges were forced to 0. Example: corners
        // (0,0),(100,0),(100,50),(0,50) dragged to (120,60): edge 1-2 is not horizontal and edge
        // 0-1 is not vertical, so corner 1 becomes (120,0).
        if (abs(k1 - k23) < kv) {
            if (!(abs(cornerRegion2Top[1].y - cornerRegion2Top[2].y) < invalid
                    || abs(cornerRegion2Top[0].x - cornerRegion2Top[1].x) < invalid)
            ) {
                intersection1.x = x
                intersection1.y = cornerRegion2Top[1].y
            } else {
                intersection1.x = cornerRegion2Top[1].x
                intersection1.y = b2
            }
        } else if (abs(cornerRegion2Top[0].x - cornerRegion2Top[1].x) < invalid) {
            intersection1.x = cornerRegion2Top[1].x
            intersection1.y = k23 * intersection1.x + b2
        } else {
            var xx = (b2 - b1) / (k1 - k23)
            intersection1.x = xx
            var yy = k1 * xx + b1
            intersection1.y = yy
        }
        val region = MapPoint(
            x = cornerRegion2Top[1].x - cornerRegion2Top[2].x,
            y = cornerRegion2Top[1].y - cornerRegion2Top[2].y
        )
        val newregion = MapPoint(x = intersection1.x - x, y = intersection1.y - y)
        // Dot product of the old edge 2→1 with the new vector drag→corner 1. Zero or negative
        // means the drag crossed past edge 0-1, and the method returns before any corner has
        // moved.
        val angle = region.x * newregion.x + region.y * newregion.y
        if (angle <= 0f) {
            return
        }

        // Same construction for the other side: edge 0-3 stays fixed in direction, and a line
        // through the drag point with the slope of edge 2-3 meets it at the new corner 3.
        val cornerRegion2Back = displayPoints
        var k2 = 0f
        if (abs(cornerRegion2Back[0].x - cornerRegion2Back[3].x) < invalid
            || abs(cornerRegion2Back[0].y - cornerRegion2Back[3].y) < invalid
        ) {
            k2 = 0f
        } else {
            k2 =
                (cornerRegion2Back[0].y - cornerRegion2Back[3].y) / (cornerRegion2Back[0].x - cornerRegion2Back[3].x)
        }
        val c1 = cornerRegion2Back[0].y - k2 * cornerRegion2Back[0].x
        var k12 = 0f
        if (abs(cornerRegion2Back[2].x - cornerRegion2Back[3].x) < invalid
            || abs(cornerRegion2Back[2].y - cornerRegion2Back[3].y) < invalid
        ) {
            k12 = 0f
        } else {
            k12 =
                (cornerRegion2Back[2].y - cornerRegion2Back[3].y) / (cornerRegion2Back[2].x - cornerRegion2Back[3].x)
        }
        val c2 = y - k12 * x
        val intersection2 = MapPoint(0f, 0f)
        if (abs(k12 - k2) < kv) {
            if (!(abs(cornerRegion2Back[3].y - cornerRegion2Back[2].y) < invalid
                    || abs(cornerRegion2Back[0].x - cornerRegion2Back[3].x) < invalid)
            ) {
                intersection2.x = x
                intersection2.y = cornerRegion2Back[3].y
            } else {
                intersection2.x = cornerRegion2Back[3].x
                intersection2.y = c2
            }
        } else if (abs(cornerRegion2Back[2].x - cornerRegion2Back[3].x) < invalid) {
            // Edge 2-3 is near-vertical, so the line through the drag point is x = x, and y is
            // read from edge 0-3.
            intersection2.x = x
            intersection2.y = k2 * intersection2.x + c1
        } else {
            var xx = (c1 - c2) / (k12 - k2)
            intersection2.x = xx
            var yy = k2 * xx + c1
            intersection2.y = yy
        }
        val carRegion = MapPoint(
            x = cornerRegion2Back[3].x - cornerRegion2Back[2].x,
            y = cornerRegion2Back[3].y - cornerRegion2Back[2].y
        )
        val newRegion = MapPoint(x = intersection2.x - x, y = intersection2.y - y)
        // Example: the rectangle above dragged to (-20,60) gives corner 3 at (0,60). The old edge
        // 2→3 is (-100,0) and the new vector is (20,0), so the dot product is -2000 and the drag
        // is ignored.
        val v = carRegion.x * newRegion.x + carRegion.y * newRegion.y

        if (v <= 0f) {
            return
        }

        // end holds the same MapPoint objects as displayPoints, so writing into it moves the
        // displayed corners directly.
        val end = Array(4) {
            displayPoints[it]

        }
        var isOut = false
        val distance1 =
            sqrt((end[0].x - intersection1.x).pow(2) + (end[0].y - intersection1.y).pow(2))

        // Keeps corner 1 at least handleRadius from corner 0 so the region cannot collapse. An
        // axis-aligned edge snaps to whichever side of corner 0 is nearer the old corner 1.
        if (distance1 < handleRadius) {
            if (abs(end[0].x - end[1].x) < invalid) {
                val rightY = end[0].y + handleRadius
                val leftY = end[0].y - handleRadius
                end[1].y =
                    if (abs(rightY - end[1].y) < abs(leftY - end[1].y)) rightY else leftY
            } else if (abs(end[0].y - end[1].y) < invalid) {
                val rightX = end[0].x + handleRadius
                val leftX = end[0].x - handleRadius
                end[1].x =
                    if (abs(rightX - end[1].x) < abs(leftX - end[1].x)) rightX else leftX
            } else {
                // Point on the edge line at distance handleRadius from corner 0
                val a = 1 + k1.pow(2)
                val b = 2 * (k1 * b1 - end[0].y * k1 - end[0].x)
                val c = end[0].x.pow(2) + (end[0].y - b1).pow(2) - handleRadius.pow(2)
                // Putting y = k1·x + b1 into the circle of radius handleRadius around corner 0
                // gives a·x² + b·x + c = 0. The root nearer the old corner 1 keeps the edge
                // pointing the same way.
                val x1 = (-b + sqrt(b.pow(2) - 4 * a * c)) / (2 * a)
                val x2 = (-b - sqrt(b.pow(2) - 4 * a * c)) / (2 * a)
                val nx = if (abs(x1 - end[1].x) < abs(x2 - end[1].x)) x1 else x2
                val ny = k1 * nx + b1
                end[1].x = nx
                end[1].y = ny
            }
            isOut = true
        } else {
            end[1].x = intersection1.x
            end[1].y = intersection1.y
        }
        val distance2 =
            sqrt((end[0].x - intersection2.x).pow(2) + (end[0].y - intersection2.y).pow(2))

        // Same minimum-distance rule for corner 3 along edge 0-3.
        if (distance2 < handleRadius) {
            if (abs(end[0].x - end[3].x) < invalid) {
                val top = end[0].y + handleRadius
                val bottom = end[0].y - handleRadius
                end[3].y =
                    if (abs(top - end[3].y) < abs(bottom - end[3].y)) top else bottom
            } else if (abs(end[0].y - end[3].y) < invalid) {
                val right = end[0].x + handleRadius
                val left = end[0].x - handleRadius
                end[3].x =
                    if (abs(right - end[3].x) < abs(left - end[3].x)) right else left
            } else {
                val a = 1 + k2.pow(2)
                val b = 2 * (k2 * c1 - end[0].y * k2 - end[0].x)
                val c = end[0].x.pow(2) + (end[0].y - c1).pow(2) - handleRadius.pow(2)
                val x1 = (-b + sqrt(b.pow(2) - 4 * a * c)) / (2 * a)
                val x2 = (-b - sqrt(b.pow(2) - 4 * a * c)) / (2 * a)
                val nx = if (abs(x1 - end[3].x) < abs(x2 - end[3].x)) x1 else x2
                val ny = k2 * nx + c1
                end[3].x = nx
                end[3].y = ny
            }
            isOut = true
        } else {
            end[3].x = intersection2.x
            end[3].y = intersection2.y
        }
        // With no clamping, corner 2 lands on the drag point. In the (120,60) example the corners
        // become (0,0),(120,0),(120,60),(0,60).
        if (!isOut) {
            end[2].x = x
            end[2].y = y
        } else {
            // After a clamp the drag point no longer fits, so corner 2 is rebuilt where lines
            // through the new corners 1 and 3, with the old slopes of edges 1-2 and 2-3, cross.
            val dBack = end[1].y - k23 * end[1].x
            val dHead = end[3].y - k12 * end[3].x

            val nx: Float
            val ny: Float

            // The two lines are parallel, as with axis-aligned edges, so the coordinates are taken
            // from corners 1 and 3 according to which edge is vertical.
            if (abs(k23 - k12) < kv) {

                if (abs(end[1].x - end[0].x) >= invalid) {
                    nx = end[1].x
                    ny = end[3].y
                } else {
                    nx = end[3].x
                    ny = end[1].y
                }
            } else {
                nx = (dHead - dBack) / (k23 - k12)
                ny = dBack + k23 * nx
            }

            end[2].x = nx
            end[2].y = ny
        }


    }


    // Intersection of the two diagonals
    val center: MapPoint
        get() {
            val cornerRegion2 = displayPoints
            val (k1, b1) = computeLine(
                cornerRegion2[0], cornerRegion2[2]
            )
            val (k2, b2) = computeLine(
                cornerRegion2[1], cornerRegion2[3]
            )
            val center: MapPoint
            // Example: corners (0,0),(100,0),(100,50),(0,50) give diagonal slopes 0.5 and -0.5
            // with intercepts 0 and 50, so x = 50/1 = 50 and the center is (50,25).
            if (abs(k1 - k2) > 0.05f && k1 != 0f && k2 != 0f) {
                val x = (b2 - b1) / (k1 - k2)
                center = MapPoint(x, k1 * x + b1)
            } else if (abs(displayPoints[0].x - displayPoints[2].x) < 10) {
                center = MapPoint(
                    (displayPoints[1].x + displayPoints[3].x) / 2,
                    (displayPoints[0].y + displayPoints[2].y) / 2
                )
            } else {
                center = MapPoint(
                    (displayPoints[0].x + displayPoints[2].x) / 2,
                    (displayPoints[1].y + displayPoints[3].y) / 2
                )
            }
            return center
        }

    companion object {
        /**
         * The companion bitmaps are decoded once, when the class is initialized, from the
         * application instance's resources, so that instance must already exist by then.
         */
        private val cleanZoomBitmap: Bitmap = BitmapFactory.decodeResource(
            BaseApplication.getInstance().resources, R.mipmap.activity_device_region_clean_zoom
        )

        private val cleanRotateBitmap: Bitmap = BitmapFactory.decodeResource(
            BaseApplication.getInstance().resources, R.mipmap.activity_device_region_clean_rotate
        )

        private val forbiddenZoomBitmap: Bitmap = BitmapFactory.decodeResource(
            BaseApplication.getInstance().resources, R.mipmap.activity_device_region_forbidden_zoom
        )

        private val forbiddenRotateBitmap: Bitmap = BitmapFactory.decodeResource(
            BaseApplication.getInstance().resources, R.mipmap.activity_device_region_forbidden_rotate
        )

        val mopForbiddenBitmap: Bitmap = BitmapFactory.decodeResource(
            BaseApplication.getInstance().resources, R.mipmap.activity_device_region_mop_forbidden
        )

        /**
         * Full pixel width of the zoom bitmap. adjustCorners uses it as the minimum distance from
         * corner 0 to corners 1 and 3.
         */
        private val handleRadius = cleanZoomBitmap.width.toFloat()
    }

    /**
     * SWEEP regions use the clean handle, and every other type uses the forbidden one.
     */
    val zoomHandleBitmap: Bitmap = if (model.type == RegionType.SWEEP)
        cleanZoomBitmap
    else
        forbiddenZoomBitmap

    val rotateHandleBitmap: Bitmap = if (model.type == RegionType.SWEEP)
        cleanRotateBitmap
    else
        forbiddenRotateBitmap

    /**
     * The width and height halves are integer divisions, so a 45-pixel bitmap is offset by 22
     * before the Float subtraction.
     */
    val rotateHandleBounds: RectF
        get() = RectF(
            displayPoints[3].x - rotateHandleBitmap.width / 2,
            displayPoints[3].y - rotateHandleBitmap.height / 2,
            displayPoints[3].x + rotateHandleBitmap.width / 2,
            displayPoints[3].y + rotateHandleBitmap.height / 2
        )

    val zoomHandleBounds: RectF
        get() = RectF(
            displayPoints[2].x - zoomHandleBitmap.width / 2,
            displayPoints[2].y - zoomHandleBitmap.height / 2,
            displayPoints[2].x + zoomHandleBitmap.width / 2,
            displayPoints[2].y + zoomHandleBitmap.height / 2
        )

    /**
     * Two regions are equal when they share an equal model and their corner arrays match element
     * by element.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (javaClass != o?.javaClass) return false
        val polygon: RPRegionRect = o as RPRegionRect
        if (model != polygon.model) return false
        return Arrays.equals(displayPoints, polygon.displayPoints)

    }

    // The point is inside when it lies on the same side of each pair of opposite edges
    fun contains(x: Float, y: Float): Boolean {
        val p = MapPoint(x, y)
        // Destructuring reads indices 0 to 3, so an array shorter than four throws.
        val (A, B, C, D) = displayPoints

        val crossABC = crossProduct(A, B, p)
        val crossCDA = crossProduct(C, D, p)
        val crossBCD = crossProduct(B, C, p)
        val crossDAB = crossProduct(D, A, p)

        // Comparing with >= 0 counts points on an edge as inside. Example: square
        // (0,0),(10,0),(10,10),(0,10) with p=(5,5) gives 50 for both AB and CD, so the product is
        // positive.
        return (crossABC * crossCDA >= 0) && (crossBCD * crossDAB >= 0)
    }

    private fun crossProduct(
        a: MapPoint, b: MapPoint, c: MapPoint
    ): Float = (b.x - a.x) * (c.y - a.y) - (c.x - a.x) * (b.y - a.y)

    /**
     * Uses the same two inputs as equals, so equal regions hash alike. The value changes whenever
     * a corner moves.
     */
    override fun hashCode(): Int {
        var result = model.hashCode()
        result = 31 * result + Arrays.hashCode(displayPoints)
        return result

    }

    /**
     * Turns every corner by angle radians about the given point. Unlike rotate, it leaves angle
     * and isModified as they were.
     */
    fun rotateAround(angle: Float, center: MapPoint) {
        for (point in displayPoints) {
            val dx = point.x - center.x
            val dy = point.y - center.y

            val x = (dx * cos(angle) - dy * sin(angle)).toFloat()
            val y = (dx * sin(angle) + dy * cos(angle)).toFloat()

            point.x = x + center.x
            point.y = y + center.y
        }

    }

    /**
     * Shifts all four corners by the same offset, so shape and orientation are kept.
     */
    fun translate(dx: Float, dy: Float) {
        displayPoints[0].x = (displayPoints[0].x + dx)
        displayPoints[0].y = (displayPoints[0].y + dy)
        displayPoints[1].x = (displayPoints[1].x + dx)
        displayPoints[1].y = (displayPoints[1].y + dy)
        displayPoints[2].x = (displayPoints[2].x + dx)
        displayPoints[2].y = (displayPoints[2].y + dy)
        displayPoints[3].x = (displayPoints[3].x + dx)
        displayPoints[3].y = (displayPoints[3].y + dy)
    }

    /**
     * Example: factor 2 about (50,25) sends corner (0,0) to (-50,-25) and (100,50) to (150,75).
     */
    fun scale(factor: Float, center: MapPoint) {
        for (point in displayPoints) {
            val scaledX = (point.x - center.x) * factor + center.x
            val scaledY = (point.y - center.y) * factor + center.y
            point.x = scaledX
            point.y = scaledY
        }
    }

    // Rotates corners 0 and 3 around the center and mirrors them onto corners 2 and 1
    fun rotate(angle: Float) {
        isModified = true
        this.angle += angle
        // Pivot is the midpoint of diagonal 1-3. Example: for the 100×50 rectangle the pivot is
        // (50,25), and an angle of π/2 sends corner 0 to (75,-25) and, by mirroring, corner 2 to
        // (25,75).
        val centerX = (displayPoints[1].x + displayPoints[3].x) / 2
        val centerY = (displayPoints[1].y + displayPoints[3].y) / 2
        val x0 = displayPoints[0].x
        val y0 = displayPoints[0].y
        displayPoints[0].x =
            (x0 - centerX) * cos(angle) - (y0 - centerY) * sin(
                angle
            ) + centerX
        displayPoints[0].y =
            (x0 - centerX) * sin(angle) + (y0 - centerY) * cos(
                angle
            ) + centerY
        // Corner 2 is the point reflection of the new corner 0 through the pivot, so both
        // diagonals keep the pivot as their midpoint.
        displayPoints[2].x = centerX - displayPoints[0].x + centerX
        displayPoints[2].y = centerY - displayPoints[0].y + centerY
        val x3 = displayPoints[3].x
        val y3 = displayPoints[3].y
        displayPoints[3].x =
            (x3 - centerX) * cos(angle) - (y3 - centerY) * sin(
                angle
            ) + centerX
        displayPoints[3].y =
            (x3 - centerX) * sin(angle) + (y3 - centerY) * cos(
                angle
            ) + centerY
        displayPoints[1].x = centerX + (centerX - displayPoints[3].x)
        displayPoints[1].y = centerY + (centerY - displayPoints[3].y)
    }

    /**
     * Lists context, model, corners and state. The corners are printed through their own toString.
     */
    override fun toString(): String = "RPRegionRect(" +
            "context=$context, " +
            "model=$model, " +
            "displayPoints=${Arrays.toString(displayPoints)}, " +
            "state=$state" +
            ")"

}
