/*
 * Checks VirtualWallView editing with one wall loaded as the robot's. In remove mode a new wall is
 * added and one of its ends dragged, and the robot's wall is removed by its marker. After a
 * further drag and tap, deleteSelectedVirtualWall leaves only the loaded wall. The view uses the
 * same 900 x 600 layout, 4 px cells and centre as the region test, so map (0, 0) sits at (450,
 * 300) and 1 m is 80 px.
 */
package com.dorrinia.android.robohome.views.controls.map_view

import android.view.MotionEvent
import app.map.MapData
import app.map.MapPoint
import app.map.MapSize
import app.map.PhysicalPosition
import app.map.SweepMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class VirtualWallViewTest {
    private val mapData = MapData().apply {
        update(SweepMap(MapPoint(-5f, -5f), MapSize(200, 200), MapPoint(0.05f, 0.05f), 0L, ByteArray(200 * 200)))
    }
    // The robot's wall runs from (610, 220) to (610, 140) on screen, its remove marker at (610, 180);
    // a new wall runs from (300, 300) to (600, 300).
    private val robotWall = PhysicalPosition(7, MapPoint(2f, 1f), MapPoint(2f, 2f))
    private val view = VirtualWallView(RuntimeEnvironment.getApplication(), WeakReference(mapData)).apply {
        layout(0, 0, 900, 600)
        centerOn(MapPoint(100f, 100f))
        setZoom(4f)
        setVirtualWalls(arrayListOf(robotWall))
    }

    private fun touch(action: Int, x: Float, y: Float): Boolean =
        view.onTouchEvent(MotionEvent.obtain(0L, 0L, action, x, y, 0))

    @Test
    fun handlesMoveEndsAndTheMarkerRemovesOnlyWhileEditing() {
        // Before an edit mode is set, a touch on the marker is not consumed.
        assertFalse(touch(MotionEvent.ACTION_DOWN, 610f, 180f))
        view.setEditMode(VirtualWallEditMode.REMOVE)
        view.addVirtualWall()

        touch(MotionEvent.ACTION_DOWN, 300f, 300f)
        // Dragging from (300, 300) to (342, 260) moves the new wall's start end.
        touch(MotionEvent.ACTION_MOVE, 342f, 260f)
        touch(MotionEvent.ACTION_UP, 342f, 260f)
        // A tap on the marker in remove mode drops the robot's wall, so single() sees only the
        // added one.
        touch(MotionEvent.ACTION_DOWN, 610f, 180f)
        touch(MotionEvent.ACTION_UP, 610f, 180f)

        // 108 px left of and 40 px above the centre are 27 cells west and 10 cells north.
        val added = view.getCurrentVirtualWalls().single()
        // 342 - 450 = -108 px, which is 27 cells of 0.05 m west, giving -1.35 m.
        assertEquals(-1.35f, added.start.x, 0.001f)
        assertEquals(0.5f, added.start.y, 0.001f)
        // The untouched end at (600, 300) stays on the centre row, at y 0.
        assertEquals(0f, added.end.y, 0.001f)
    }

    @Test
    fun leavingAnEditDropsDrawnWallsAndRestoresTheRobots() {
        view.setEditMode(VirtualWallEditMode.REMOVE)
        view.addVirtualWall()
        // The drag starts on the robot wall's end at (610, 220) and ends at (650, 300); the tap
        // that follows at (630, 220) lies 20 px off the wall's line.
        touch(MotionEvent.ACTION_DOWN, 610f, 220f)
        touch(MotionEvent.ACTION_MOVE, 650f, 300f)
        touch(MotionEvent.ACTION_UP, 650f, 300f)
        touch(MotionEvent.ACTION_DOWN, 630f, 220f)
        touch(MotionEvent.ACTION_UP, 630f, 220f)

        view.deleteSelectedVirtualWall()
        // Whatever was drawn or moved is gone, and the view holds the robot's wall exactly as it
        // was loaded.
        assertEquals(listOf(robotWall), view.getCurrentVirtualWalls())
    }
}
