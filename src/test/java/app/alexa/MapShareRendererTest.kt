/*
 * Renders a map image with MapShareRenderer under Robolectric's native graphics. It then checks
 * the image size, the transparent margin, the white floor and the track drawn over it.
 */
package app.alexa

import android.graphics.Color
import app.map.MapData
import app.map.MapPoint
import app.map.MapSize
import app.map.SweepMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapShareRendererTest {
    /**
     * Only the map and the track vary in these tests; every other argument stays null or false.
     */
    private fun render(mapData: MapData, track: List<MapPoint>?) = MapShareRenderer.render(
        RuntimeEnvironment.getApplication(), mapData, null, null, null, null, track, false, null, false
    )

    @Test
    fun theKnownCellsAreCutOutWithTheTrackOnTop() {
        // 60 x 60 cells of 0.1 m centred on (0, 0); only cells 10..49 are known floor.
        val mapData = MapData().apply {
            // The origin is (-3, -3) with 0.1 m cells, so cell (30, 30) sits at map point (0, 0).
            update(SweepMap(MapPoint(-3f, -3f), MapSize(60, 60), MapPoint(0.1f, 0.1f), 0L,
                ByteArray(3600) { if (it % 60 in 10..49 && it / 60 in 10..49) 50 else 0 }))
        }
        // The track runs along y = 0 and passes through cell (30, 30).
        val bitmap = render(mapData, listOf(MapPoint(-1f, 0f), MapPoint(1f, 0f)))!!
        // 40 known cells and 4 on each side, at 4 px a cell; cell (30, 30) is at (96, 96).
        assertEquals(192, bitmap.width)
        // Pixel (8, 8) lies in the third of the four margin cells, grid cell 8, which is unknown
        // and so stays transparent.
        assertEquals(0, Color.alpha(bitmap.getPixel(8, 8)))
        // Pixel (96, 80) is four cells off the track and is still known floor, which is drawn
        // white.
        assertEquals(Color.WHITE, bitmap.getPixel(96, 80))
        assertNotEquals(Color.WHITE, bitmap.getPixel(96, 96))
        // A map with no grid gives no bitmap.
        assertNull(render(MapData(), null))
    }
}
