/*
 * Builds three side-by-side rooms as a map of room ids and gives their zones to a
 * SmartAreaMapView. It then taps zone points to check that toggleAreaAt keeps smartSweep in tap
 * order and renumbers each zone's cleanOrder when a room is removed.
 */
package com.dorrinia.android.robohome.views.controls.map_view

import app.map.MapData
import app.map.MapPoint
import app.map.MapSize
import app.map.SweepMap
import app.model.MapZone
import app.model.SmartSweepRegion
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class SmartAreaMapViewTest {
    @Test
    fun tappedRoomsAreCleanedInTapOrderAndAnUntappedRoomLeavesTheOrder() {
        // Rooms 1, 2 and 3 side by side, each 10 x 10 cells of 0.1 m, from (0, 0).
        val rooms = MapData().apply {
            // Each byte is its room id: column it % 30, divided by 10, plus 1, so index 45 (column
            // 15) is room 2.
            update(SweepMap(MapPoint(0f, 0f), MapSize(30, 10), MapPoint(0.1f, 0.1f), 0L, ByteArray(300) { (it % 30 / 10 + 1).toByte() }))
        }
        // Zone n's point (n - 0.5, 0.5) is the middle of room n, which spans x n - 1..n m.
        val zones = (1..3).map { MapZone(it, MapPoint(it - 0.5f, 0.5f), "room $it") }
        val view = SmartAreaMapView(RuntimeEnvironment.getApplication(), WeakReference(rooms))
        view.setSmartAreas(zones)

        listOf(3, 1, 2).forEach { view.toggleAreaAt(zones[it - 1].point) }
        assertEquals(listOf(SmartSweepRegion(3, 1), SmartSweepRegion(1, 1), SmartSweepRegion(2, 1)), view.smartSweep)
        view.toggleAreaAt(zones[0].point)
        assertEquals(listOf(SmartSweepRegion(3, 1), SmartSweepRegion(2, 1)), view.smartSweep)
        // Room 1 drops to 0, room 2 closes the gap from 3 to 2, and room 3 keeps 1.
        assertEquals(listOf(0, 2, 1), zones.map { it.cleanOrder })
    }
}
