/*
 * Keeps an editable set of smart-door line segments over the map and lets the user add, drag and
 * remove them by touch. Each segment's position lives in map (physical) coordinates, and onDraw
 * converts it to layout coordinates on every draw. onTouchEvent hit-tests the start, end and
 * remove markers, and dragging an endpoint stores both the layout point and its physical
 * equivalent. While dragging, snapToNeighbors pulls that endpoint onto the end of another visible
 * segment. Removed segments stay in the list with a DELETED or NON_EXISTING state.
 * currentSmartDoors and setSmartDoors exchange plain positions with the caller.
 */
package com.dorrinia.android.robohome.views.controls.map_view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import app.config.AppConfig
import app.feedback.AppUtils
import com.tesla.android.vacuum.goog.R
import app.map.MapData
import app.map.MapPoint
import app.map.PhysicalPosition
import java.lang.ref.WeakReference
import kotlin.math.pow
import kotlin.math.sqrt
import com.dorrinia.android.robohome.views.controls.map_view.RegionState as DoorState

@SuppressLint("ViewConstructor")
class SmartDoorView(context: Context, mapData: WeakReference<MapData>)
    : BaseMapView(context, mapData)
{
    /**
     * The same paint strokes the lines and draws all three marker bitmaps. The stroke width is 2
     * dp, so on a density-3 screen it is 6 px.
     */
    private val linePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).also {
        it.style = Paint.Style.STROKE
        if (AppConfig.getInstance().isGreenThemeEnabled())
            it.color = Color.argb(0xFF, 0x1E, 0xE5, 0x74)
        else
            it.color = Color.argb(0xFF, 0x5E, 0x99, 0xFF)
        it.strokeWidth = resources.displayMetrics.density * 2
    }

    /**
     * The segment whose handle is being dragged. It is set when a touch lands on a start or end
     * marker and cleared on ACTION_UP or ACTION_CANCEL.
     */
    private var activeNode: VirtualWallLine? = null
    /**
     * This list holds every segment, including removed ones. They stay here with a DELETED or
     * NON_EXISTING state until clearSmartDoors or setSmartDoors rebuilds the list.
     */
    private val doorNodes = mutableListOf<VirtualWallLine>()

    init {
        // A ViewGroup subclass skips onDraw unless this flag is cleared, so without it no doors
        // would be drawn.
        setWillNotDraw(false)
        setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Moves the dragged endpoint onto the nearest end of another visible segment when it is within
     * one marker width, measured in layout pixels. Only the first such neighbour in list order is
     * used, and the method returns as soon as it finds one. A snap happens only when the new
     * distance is smaller than the hit distance stored from the previous move, so the endpoint
     * snaps while it approaches and follows the finger while it moves away. If no neighbour is in
     * range, both stored hit distances go back to Float.MAX_VALUE so the next approach can snap
     * again.
     */
    private fun snapToNeighbors(startHandle: VirtualWallLine, isStartHandle: Boolean) {
        val border = startHandle.startMarkerBitmap.width

        for (otherNode in doorNodes) {
            // The dragged segment is skipped by comparing originalPhysicalPosition, not by
            // identity.
            if (otherNode.originalPhysicalPosition == startHandle.originalPhysicalPosition)
                continue
            if (otherNode.state == DoorState.DELETED || otherNode.state == DoorState.NON_EXISTING)
                continue

            if (isStartHandle) {
                // distance from current.start with others.start & others.end
                val newStart = startHandle.startPosition
                val nStart = otherNode.startPosition
                val nEnd = otherNode.endPosition

                val dis1 = distanceBetween(newStart, nStart)
                val dis2 = distanceBetween(newStart, nEnd)

                if (dis1 < border) {
                    if (startHandle.startHitDistance > dis1) {
                        startHandle.startPosition = nStart.copy()
                        // The physical point is copied as well, so the saved position matches the
                        // neighbour's stored point exactly and does not depend on converting back
                        // from pixels.
                        startHandle.physicalPosition.start = otherNode.physicalPosition.start.copy()
                    }
                    startHandle.startHitDistance = dis1
                    return
                }

                if (dis2 < border) {
                    if (startHandle.startHitDistance > dis2) {
                        startHandle.startPosition = nEnd.copy()
                        startHandle.physicalPosition.start = otherNode.physicalPosition.end.copy()
                    }
                    startHandle.startHitDistance = dis2
                    return
                }
            }
            else {
                // distance from current.end with others.start & others.end
                val newEnd = startHandle.endPosition
                val nStart = otherNode.startPosition
                val nEnd = otherNode.endPosition

                val dis1 = distanceBetween(newEnd, nStart)
                val dis2 = distanceBetween(newEnd, nEnd)

                if (dis1 < border) {
                    if (startHandle.endHitDistance > dis1) {
                        startHandle.endPosition = nStart.copy()
                        startHandle.physicalPosition.end = otherNode.physicalPosition.start.copy()
                    }
                    startHandle.endHitDistance = dis1
                    return
                }

                if (dis2 < border) {
                    if (startHandle.endHitDistance > dis2) {
                        startHandle.endPosition = nEnd.copy()
                        startHandle.physicalPosition.end = otherNode.physicalPosition.end.copy()
                    }
                    startHandle.endHitDistance = dis2
                    return
                }
            }
        }

        // no neighbour close enough: reset both hit distances
        startHandle.startHitDistance = Float.MAX_VALUE
        startHandle.endHitDistance = Float.MAX_VALUE
    }

    /**
     * Returns the physicalPosition objects of ADDED and EXISTING segments in list order. DELETED
     * and NON_EXISTING segments are left out, and an empty list comes back when none qualify.
     */
    val currentSmartDoors: List<PhysicalPosition> get() {
        val result = mutableListOf<PhysicalPosition>()
        for (item in doorNodes) {
            // only report doors that are currently present
            if (item.state == DoorState.ADDED || item.state == DoorState.EXISTING) {
                result.add(item.physicalPosition)
            }
        }
        return result
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (canvas == null)
            return

        // The offset is read once and applied to every segment, so all of them are drawn with the
        // same rotation in this pass.
        val layoutOffset = layoutOffsetF
        for (item in doorNodes) {
            if (item.state != DoorState.DELETED && item.state != DoorState.NON_EXISTING) {
                // Layout positions are recomputed from physical positions on every draw, so pan,
                // zoom or rotation changes move the doors without any extra bookkeeping.
                item.startPosition = layoutRotatedCoordinateForPhysicalCoordinate(item.physicalPosition.start, layoutOffset)
                item.endPosition = layoutRotatedCoordinateForPhysicalCoordinate(item.physicalPosition.end, layoutOffset)

                // draw line
                canvas.drawLine(item.startPosition.x, item.startPosition.y, item.endPosition.x, item.endPosition.y, linePaint)

                // draw start handle
                val startMarker = item.startMarkerBitmap
                // Subtracting half the bitmap size centres each marker on its point.
                canvas.drawBitmap(startMarker, item.startPosition.x - startMarker.width / 2, item.startPosition.y - startMarker.height / 2, linePaint)

                // draw end handle
                val endMarker = item.endMarkerBitmap
                canvas.drawBitmap(endMarker, item.endPosition.x - endMarker.width / 2, item.endPosition.y - endMarker.height / 2, linePaint)

                // draw remove handle
                val removeMarker = item.removeMarkerBitmap
                // The remove marker sits at the midpoint of the segment. For example, endpoints
                // (100, 200) and (300, 400) place it at (200, 300).
                val handleCenterX = (item.startPosition.x + item.endPosition.x) / 2
                val handleCenterY = (item.startPosition.y + item.endPosition.y) / 2
                canvas.drawBitmap(removeMarker, handleCenterX - removeMarker.width / 2, handleCenterY - removeMarker.height / 2, linePaint)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null)
            return false

        if (event.pointerCount <= 0)
            return false

        val x = event.getX(0)
        val y = event.getY(0)
        // Masking with 0xff strips the pointer index, so secondary-pointer actions come through as
        // their own codes and do not match DOWN, MOVE or UP. Only the first pointer's coordinates
        // are used.
        val action = event.action and 0xff

        // The hit test runs only when nothing is being dragged. Start, end and remove bounds are
        // checked in that order, and the first segment in list order that matches wins.
        if (activeNode == null) {
            for (node in doorNodes) {
                if (node.state == DoorState.DELETED || node.state == DoorState.NON_EXISTING)
                    continue
                if (node.startMarkerBounds.contains(x, y)) {
                    activeNode = node
                    node.listener = HandleSide.START
                    break
                }
                if (node.endMarkerBounds.contains(x, y)) {
                    activeNode = node
                    node.listener = HandleSide.END
                    break
                }
                if (node.removeMarkerBounds.contains(x, y)) {
                    // Removal happens only on ACTION_UP. An ADDED segment that was never saved
                    // becomes NON_EXISTING, while an EXISTING one becomes DELETED. Both states
                    // drop it from drawing, hit tests and currentSmartDoors.
                    if (action == MotionEvent.ACTION_UP) {
                        if (node.state == DoorState.ADDED)
                            node.state = DoorState.NON_EXISTING
                        else if (node.state == DoorState.EXISTING)
                            node.state = DoorState.DELETED
                    }
                    invalidate()
                    // Returning true on any event over the remove marker, including ACTION_DOWN,
                    // keeps the gesture's later events coming so the ACTION_UP can arrive.
                    return true
                }
            }
        }

        // move handle
        activeNode?.run active@ {
            // ACTION_DOWN clears the previous hit distances, so the first move within range always
            // snaps.
            if (action == MotionEvent.ACTION_DOWN) {
                startHitDistance = Float.MAX_VALUE
                endHitDistance = Float.MAX_VALUE
                return true
            }

            if (action == MotionEvent.ACTION_MOVE) {
                // A MOVE with no handle side is consumed without moving anything.
                val highlightId = listener ?: return true
                when (highlightId) {
                    HandleSide.START -> {
                        val current = MapPoint(x, y)
                        startPosition = current
                        // Both coordinates are stored. The layout point is needed for snapping in
                        // this event, and the physical point is what onDraw and currentSmartDoors
                        // read later.
                        physicalPosition.start = physicalPixelRotatedForLayoutCoordinate(current)
                        snapToNeighbors(this@active, true)
                    }

                    HandleSide.END -> {
                        val current = MapPoint(x, y)
                        endPosition = current
                        physicalPosition.end = physicalPixelRotatedForLayoutCoordinate(current)
                        snapToNeighbors(this@active, false)
                    }

                    else -> {}
                }

                invalidate()
                return true
            }
        }

        // ACTION_UP on a dragged handle skips the run block above and reaches this point.
        // Resetting the node here ends the drag.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            activeNode?.also { node -> node.startHitDistance = Float.MAX_VALUE }
            activeNode?.also { node -> node.endHitDistance = Float.MAX_VALUE }
            activeNode?.also { node -> node.listener = null }
            activeNode = null
        }

        // Returning false on an ACTION_DOWN that hit nothing makes Android stop sending the rest
        // of that gesture to this view, so it can reach views underneath.
        return false
    }

    fun addSmartDoor() {
        // The limit counts every stored segment, including removed ones that are still in the
        // list.
        if (doorNodes.size >= 50) {
            AppUtils.showAlertDialog(context, R.string.activity_device_warning_smart_doors_limit)
            return
        }

        // position as layout rotated coordinate
        val layoutRotation = layoutOffsetF
        // The new door spans the middle third of the view at half its height. For a 900×600 view
        // it runs from (300, 300) to (600, 300) before being converted to physical coordinates.
        val layoutStart = MapPoint(width / 3.0f, height / 2.0f)
        val layoutEnd = MapPoint(width / 3.0f * 2.0f, height / 2.0f)

        val physicalStart = physicalPixelRotatedForLayoutCoordinate(layoutStart, layoutRotation)
        val physicalEnd = physicalPixelRotatedForLayoutCoordinate(layoutEnd, layoutRotation)
        val physicalWall = PhysicalPosition(start = physicalStart, end = physicalEnd)

        val line = VirtualWallLine(context, physicalWall, layoutStart, layoutEnd, DoorState.ADDED)
        doorNodes.add(line)
        invalidate()
    }

    fun clearSmartDoors() {
        doorNodes.clear()
        invalidate()
    }

    /**
     * Rebuilds the list from positions supplied by the caller. Unsaved ADDED segments are kept
     * first. Each incoming position then reuses an existing node whose original position is equal,
     * so that node keeps its current state and edits, or else a new EXISTING node is created.
     * Nodes that match nothing in data are dropped, except ADDED ones.
     */
    fun setSmartDoors(data: List<PhysicalPosition>) {
        val newNodes =  mutableListOf<VirtualWallLine>()

        val newNodeList = mutableListOf<VirtualWallLine>()
        newNodeList.addAll(doorNodes.filter { node -> node.state == DoorState.ADDED })
        newNodes.addAll(newNodeList)

        val layoutRotation = layoutOffsetF
        for (item in data) {
            // try to lookup origin wall instance by original physical position if found
            // return the original one instead of create a new otherwise
            val oldWall = findNodeByDoor(item)
            if (oldWall != null) {
                newNodes.add(oldWall)
                continue
            }

            // convert physical position to layout coordinate
            val layoutStart = layoutRotatedCoordinateForPhysicalCoordinate(item.start, layoutRotation)
            val layoutEnd = layoutRotatedCoordinateForPhysicalCoordinate(item.end, layoutRotation)

            newNodes.add(VirtualWallLine(context, item, layoutStart, layoutEnd, DoorState.EXISTING))
        }

        doorNodes.clear()
        doorNodes.addAll(newNodes)
        invalidate()
    }

    /**
     * This is the Euclidean distance in layout pixels. For example, (0, 0) to (3, 4) gives 5.
     */
    private fun distanceBetween(p1: MapPoint, p2: MapPoint): Float {
        // √[(x2 – x1)² + (y2 – y1)²]
        val distance = sqrt( (p1.x - p2.x).toDouble().pow(2).toFloat() + (p1.y - p2.y).toDouble().pow(2).toFloat() )
        return distance.toFloat()
    }

    private fun findNodeByDoor(physicalWall: PhysicalPosition): VirtualWallLine? {
        // Equality is checked with ==, so the result depends on how PhysicalPosition defines
        // equals. The first match in list order is returned, or null if there is none.
        return doorNodes.find { node -> node.originalPhysicalPosition == physicalWall }
    }
}
