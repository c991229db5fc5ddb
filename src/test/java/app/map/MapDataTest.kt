/*
 * Checks MapData's conversions between map coordinates and pixels, and its tile reads, on a 3 x 2
 * grid. Pixel y grows downward while map y grows upward.
 */
package app.map

import android.graphics.Rect
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class MapDataTest {
    // 3 x 2 cells of 0.5 m from (-1, -1); data row 0 (cells 1 2 3) lies at the origin, the bottom.
    private val mapData = MapData().apply {
        update(SweepMap(MapPoint(-1f, -1f), MapSize(3, 2), MapPoint(0.5f, 0.5f), 0L, byteArrayOf(1, 2, 3, 4, 5, 6)))
    }

    @Test
    fun mapCoordinatesTurnIntoPixelsWithYDown() {
        assertEquals(MapPoint(0f, 2f), mapData.coordinateToPixel(-1f, -1f))
        // Here x = (0 + 1) / 0.5 = 2 and y = 2 - (0 + 1) / 0.5 = 0.
        assertEquals(MapPoint(2f, 0f), mapData.coordinateToPixel(0f, 0f))
        // Here x = -1 + 3 * 0.5 = 0.5 and y = -1 + (2 - 0) * 0.5 = 0.
        assertEquals(MapPoint(0.5f, 0f), mapData.pixelToCoordinate(MapPoint(3f, 0f)))
        assertEquals(Rect(0, 0, 3, 2), mapData.toLogicalRect(mapData.bounds))
    }

    @Test
    fun tilesReadTheTopRowFirstAndZeroOutsideTheGrid() {
        // Pixel row 0 is data row 1 (4 5 6), and column 3 lies outside the grid, so it reads 0.
        assertArrayEquals(byteArrayOf(4, 5, 6, 0, 1, 2, 3, 0), mapData.getTileData(Rect(0, 0, 4, 2)))
        assertEquals(4.toByte(), mapData.tileTypeAt(0, 0))
        assertEquals(0.toByte(), mapData.tileTypeAt(-1, 0))
    }
}
