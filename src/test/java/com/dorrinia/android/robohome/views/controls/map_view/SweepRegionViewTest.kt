/*
 * Drives a SweepRegionView with single touch events to check that a new no-go region is dragged,
 * resized by its zoom handle, turned mop-forbidden by a tap and deselected. Each view is laid out
 * at 900 x 600, centred and zoomed before a FORBIDDEN region is added, so every test starts from
 * the same region. touch hands each event straight to onTouchEvent, and corners reads the one
 * region back in map coordinates.
 */
package com.dorrinia.android.robohome.views.controls.map_view

import android.view.MotionEvent
import app.map.MapData
import app.map.MapPoint
import app.map.MapSize
import app.map.SweepMap
import app.model.RegionType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class SweepRegionViewTest {
    private val mapData = MapData().apply {
        update(SweepMap(MapPoint(-5f, -5f), MapSize(200, 200), MapPoint(0.05f, 0.05f), 0L, ByteArray(200 * 200)))
    }
    private val listener = object : EnabledListener {
        override fun onEnabledChanged(enabled: Boolean) {}
    }
    // A 900 x 600 view at 4 px per cell: a new region spans x 300..600 and y 200..400, its zoom
    // handle on the corner (600, 400).
    private val view = SweepRegionView(RuntimeEnvironment.getApplication(), WeakReference(mapData), WeakReference(listener)).apply {
        layout(0, 0, 900, 600)
        // With 4 px per 0.05 m cell, the middle (450, 300) shows map (0, 0), which is cell 100 of
        // 200 counted from -5 m.
        centerOn(MapPoint(100f, 100f))
        setZoom(4f)
        editMode = MapViewMode.FORBIDDEN
        addRegion(RegionType.FORBIDDEN)
    }

    private fun touch(action: Int, x: Float, y: Float): Boolean =
        view.onTouchEvent(MotionEvent.obtain(0L, 0L, action, x, y, 0))

    /**
     * single() fails unless exactly one region of the type exists.
     */
    private fun corners(type: RegionType = RegionType.FORBIDDEN) = view.getAddedRegions(type).single().points.toList()

    private fun mapPoint(x: Float, y: Float) = view.physicalPixelRotatedForLayoutCoordinate(MapPoint(x, y))

    @Test
    fun draggingInsideTheRegionMovesItOnceTheFingerLeavesTheDeadZone() {
        val before = corners()
        // The down at the view middle lands inside the region and is consumed.
        assertTrue(touch(MotionEvent.ACTION_DOWN, 450f, 300f))
        // Within 10 px of the down point on both axes the finger only moves the start of the drag.
        touch(MotionEvent.ACTION_MOVE, 455f, 308f)
        // The drag counts from (455, 308), the last point in the dead zone, so it is 32 px right
        // and 40 px down, not 37 and 48.
        touch(MotionEvent.ACTION_MOVE, 487f, 348f)
        touch(MotionEvent.ACTION_UP, 487f, 348f)
        // 32 px right and 40 px down are 8 cells east and 10 cells south.
        corners().forEachIndexed { i, p ->
            assertEquals(before[i].x + 0.4f, p.x, 0.001f)
            // Screen down is map south, so y falls by 0.5 m.
            assertEquals(before[i].y - 0.5f, p.y, 0.001f)
        }
    }

    @Test
    fun theZoomHandleMovesTheFarCornerAndKeepsTheFirst() {
        val before = corners()
        // (600, 400) is the zoom handle on the region's far corner.
        assertTrue(touch(MotionEvent.ACTION_DOWN, 600f, 400f))
        touch(MotionEvent.ACTION_MOVE, 660f, 460f)
        touch(MotionEvent.ACTION_UP, 660f, 460f)
        // The first corner (300, 200) stays, and the other three take their x or y from the finger
        // at (660, 460).
        assertEquals(listOf(before[0], mapPoint(300f, 460f), mapPoint(660f, 460f), mapPoint(660f, 200f)), corners())
    }

    @Test
    fun aTapTogglesMopForbiddenAndATouchOutsideDeselects() {
        view.supportMopForbidden = true
        touch(MotionEvent.ACTION_DOWN, 450f, 300f)
        touch(MotionEvent.ACTION_UP, 450f, 300f)
        // A tap without a move on the region turns it into a mop-forbidden region.
        assertEquals(1, view.getAddedRegions(RegionType.MOP_FORBIDDEN).size)
        // A down outside the region at (100, 100) is not consumed and deselects it, so the delete
        // that follows has nothing selected and the region survives.
        assertFalse(touch(MotionEvent.ACTION_DOWN, 100f, 100f))
        view.deleteSelectedRegion()
        assertEquals(1, view.getAddedRegions(RegionType.MOP_FORBIDDEN).size)
    }
}
