/*
 * Builds a TileMapView over a 200 by 200 map, gives it a size, centre, zoom and shift, and checks
 * both directions of the map-to-layout transform, with and without rotation.
 */
package com.dorrinia.android.robohome.views.controls.map_view

import android.graphics.Point
import org.robolectric.RuntimeEnvironment
import app.map.MapData
import app.map.MapPoint
import app.map.MapSize
import app.map.SweepMap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class BaseMapViewTest {
    // 200 x 200 cells of 0.05 m from (-5, -5): the map point (0, 0) is the logical pixel (100, 100).
    private val mapData = MapData().apply {
        update(SweepMap(MapPoint(-5f, -5f), MapSize(200, 200), MapPoint(0.05f, 0.05f), 0L, ByteArray(200 * 200)))
    }
    /**
     * JUnit makes a fresh test instance for each test, so each test gets its own view and a rotate
     * in one test does not reach the other.
     */
    private val view = TileMapView(RuntimeEnvironment.getApplication(), WeakReference(mapData)).apply {
        layout(0, 0, 800, 600)
        // Worked through: logical pixel (100, 100) goes to the centre (400, 300) of the 800 by 600
        // view, and the shift of (15, -20) moves it to (415, 280).
        centerOn(MapPoint(100f, 100f))
        setZoom(4f)
        translateBy(Point(15, -20))
    }

    private fun assertNear(expected: MapPoint, actual: MapPoint, delta: Float) {
        assertEquals(expected.x, actual.x, delta)
        assertEquals(expected.y, actual.y, delta)
    }

    @Test
    fun centreOfTheMapLandsOnTheTranslatedViewCentreAndTurnsClockwise() {
        assertNear(MapPoint(415f, 280f), view.layoutRotatedCoordinateForPhysicalCoordinate(MapPoint(0f, 0f)), 0.01f)
        // One cell east of the centre is 4 px right of it; a quarter turn puts it 4 px below.
        assertNear(MapPoint(419f, 280f), view.layoutRotatedCoordinateForPhysicalCoordinate(MapPoint(0.05f, 0f)), 0.01f)
        view.rotate((Math.PI / 2).toFloat())
        assertNear(MapPoint(415f, 284f), view.layoutRotatedCoordinateForPhysicalCoordinate(MapPoint(0.05f, 0f)), 0.01f)
    }

    @Test
    fun layoutToMapUndoesMapToLayoutToTheCell() {
        view.rotate(0.7f)
        for (p in listOf(MapPoint(1.2f, -0.8f), MapPoint(-3.35f, 2.5f), MapPoint(0f, 0f))) {
            val layout = view.layoutRotatedCoordinateForPhysicalCoordinate(p)
            // The tolerance of 0.05 equals one cell, so the round trip only has to land in the
            // right cell.
            assertNear(p, view.physicalPixelRotatedForLayoutCoordinate(layout), 0.05f)
        }
    }
}
