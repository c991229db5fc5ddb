package com.dorrinia.android.robohome.views.controls.map_view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import app.map.MapData
import app.map.MapPoint
import app.map.PhysicalPosition
import java.lang.ref.WeakReference
import com.dorrinia.android.robohome.views.controls.map_view.RegionState as DoorState

/**
 * Map layer of the virtual walls. Each wall's physical position is the source of truth, and its
 * screen points are rebuilt from it on every draw. In EDITING the end handles move the ends; in
 * REMOVE the marker at a wall's middle removes it as well.
 */
@SuppressLint("ViewConstructor")
class VirtualWallView(context: Context, mapData: WeakReference<MapData>)
    : BaseMapView(context, mapData)
{
    private val linePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).also {
        it.style = Paint.Style.STROKE
        it.color = Color.argb(0xFF, 0xFF, 0x51, 0x6E)
        it.strokeWidth = resources.displayMetrics.density * 2
    }

    private var editMode = VirtualWallEditMode.NONE
    private var activeWall: VirtualWallLine? = null
    private val walls = mutableListOf<VirtualWallLine>()

    init {
        setWillNotDraw(false)
        setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * The walls to save: the ones drawn in the app and the robot's ones not removed, with their
     * ends where the user moved them.
     */
    fun getCurrentVirtualWalls(): ArrayList<PhysicalPosition> {
        val result = ArrayList<PhysicalPosition>()
        for (wall in walls) {
            if (wall.state == DoorState.ADDED || wall.state == DoorState.EXISTING) {
                result.add(wall.physicalPosition)
            }
        }
        return result
    }

    /**
     * Shows the robot's walls. Walls drawn in the app and not saved yet stay (a saved one gives
     * way to the robot's copy), and a wall the robot sends again keeps its local edits.
     */
    fun setVirtualWalls(data: ArrayList<PhysicalPosition>) {
        val newWalls = mutableListOf<VirtualWallLine>()
        newWalls.addAll(walls.filter { wall -> wall.state == DoorState.ADDED && wall.physicalPosition !in data })

        val layoutOffset = layoutOffsetF
        for (item in data) {
            val oldWall = walls.find { wall -> wall.originalPhysicalPosition == item }
            if (oldWall != null) {
                newWalls.add(oldWall)
                continue
            }
            val layoutStart = layoutRotatedCoordinateForPhysicalCoordinate(item.start, layoutOffset)
            val layoutEnd = layoutRotatedCoordinateForPhysicalCoordinate(item.end, layoutOffset)
            newWalls.add(VirtualWallLine(context, item, layoutStart, layoutEnd, DoorState.EXISTING))
        }

        walls.clear()
        walls.addAll(newWalls)
        invalidate()
    }

    /**
     * Adds a wall across the middle third of the view at half height.
     */
    fun addVirtualWall() {
        val layoutOffset = layoutOffsetF
        val layoutStart = MapPoint(width / 3.0f, height / 2.0f)
        val layoutEnd = MapPoint(width / 3.0f * 2.0f, height / 2.0f)
        val physicalWall = PhysicalPosition(
            start = physicalPixelRotatedForLayoutCoordinate(layoutStart, layoutOffset),
            end = physicalPixelRotatedForLayoutCoordinate(layoutEnd, layoutOffset)
        )
        walls.add(VirtualWallLine(context, physicalWall, layoutStart, layoutEnd, DoorState.ADDED))
        invalidate()
    }

    /**
     * Drops the edits made since the walls were set: drawn walls go, removed walls come back and
     * moved ends return to where the robot has them. MapView.clearVirtualWalls calls it when an
     * edit is left or its save fails.
     */
    fun deleteSelectedVirtualWall() {
        walls.removeAll { wall -> wall.state == DoorState.ADDED || wall.state == DoorState.NON_EXISTING }
        for (wall in walls) {
            wall.state = DoorState.EXISTING
            wall.physicalPosition.start = wall.originalPhysicalPosition.start.copy()
            wall.physicalPosition.end = wall.originalPhysicalPosition.end.copy()
        }
        activeWall = null
        invalidate()
    }

    fun clearVirtualWallsLayer() {
        walls.clear()
        activeWall = null
        invalidate()
    }

    fun setEditMode(mode: VirtualWallEditMode) {
        editMode = mode
        activeWall?.listener = null
        activeWall = null
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val layoutOffset = layoutOffsetF
        for (wall in walls) {
            if (wall.state == DoorState.DELETED || wall.state == DoorState.NON_EXISTING) continue
            wall.startPosition = layoutRotatedCoordinateForPhysicalCoordinate(wall.physicalPosition.start, layoutOffset)
            wall.endPosition = layoutRotatedCoordinateForPhysicalCoordinate(wall.physicalPosition.end, layoutOffset)
            canvas.drawLine(wall.startPosition.x, wall.startPosition.y, wall.endPosition.x, wall.endPosition.y, linePaint)
            if (editMode == VirtualWallEditMode.NONE) continue

            val startMarker = wall.startMarkerBitmap
            canvas.drawBitmap(startMarker, wall.startPosition.x - startMarker.width / 2, wall.startPosition.y - startMarker.height / 2, linePaint)
            val endMarker = wall.endMarkerBitmap
            canvas.drawBitmap(endMarker, wall.endPosition.x - endMarker.width / 2, wall.endPosition.y - endMarker.height / 2, linePaint)
            if (editMode == VirtualWallEditMode.REMOVE) {
                val removeMarker = wall.removeMarkerBitmap
                val bounds = wall.removeMarkerBounds
                canvas.drawBitmap(removeMarker, bounds.centerX() - removeMarker.width / 2, bounds.centerY() - removeMarker.height / 2, linePaint)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (editMode == VirtualWallEditMode.NONE || event.pointerCount <= 0) return false

        val x = event.getX(0)
        val y = event.getY(0)
        val action = event.action and MotionEvent.ACTION_MASK

        // A handle is grabbed only when none is held; per wall the order is start, end, then
        // remove, and the first matching wall wins.
        if (activeWall == null) {
            for (wall in walls) {
                if (wall.state == DoorState.DELETED || wall.state == DoorState.NON_EXISTING) continue
                if (wall.startMarkerBounds.contains(x, y)) {
                    activeWall = wall
                    wall.listener = HandleSide.START
                    break
                }
                if (wall.endMarkerBounds.contains(x, y)) {
                    activeWall = wall
                    wall.listener = HandleSide.END
                    break
                }
                if (editMode == VirtualWallEditMode.REMOVE && wall.removeMarkerBounds.contains(x, y)) {
                    // The DOWN on the marker is consumed so that the UP comes here; the UP removes.
                    if (action == MotionEvent.ACTION_UP) {
                        wall.state = if (wall.state == DoorState.ADDED) DoorState.NON_EXISTING else DoorState.DELETED
                        invalidate()
                    }
                    return true
                }
            }
        }

        val wall = activeWall ?: return false
        when (action) {
            MotionEvent.ACTION_MOVE -> {
                val current = MapPoint(x, y)
                if (wall.listener == HandleSide.START) {
                    wall.startPosition = current
                    wall.physicalPosition.start = physicalPixelRotatedForLayoutCoordinate(current)
                } else {
                    wall.endPosition = current
                    wall.physicalPosition.end = physicalPixelRotatedForLayoutCoordinate(current)
                }
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                wall.listener = null
                activeWall = null
            }
        }
        return true
    }
}
