/*
 * Renders a MapView that holds one decoded explore map into a 600 x 600 bitmap under Robolectric's
 * native graphics. It then samples pixels to check that floor, wall and unknown cells come out
 * white, blue-grey and transparent. The map bytes pass through MapCodec.decode before
 * MapData.update, so decoding, the layers set up by initLayers and the tile drawing are tested
 * together. The view is measured and laid out at its full size before it is scaled, centred and
 * drawn.
 */
package com.dorrinia.android.robohome.views.controls.map_view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import app.map.MapCodec
import app.map.MapData
import app.map.MapPoint
import app.map.MapSize
import app.map.SweepMap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapViewTest {
    @Test
    fun theExploreMapIsDrawnIntoTheTiles() {
        // 60 x 60 cells of 0.1 m centred on (0, 0): a room of cells 10..49 with walls (200) around
        // floor (50); the rest unknown (0). None of the values is the escape byte, so the RLE
        // stream is the cells as they are.
        val cells = ByteArray(60 * 60) { i ->
            val x = i % 60
            val y = i / 60
            when {
                // Index i is the cell (i % 60, i / 60), so i = 605 is (5, 10), which is still
                // outside the room and unknown.
                x !in 10..49 || y !in 10..49 -> 0
                // Cells with x or y equal to 10 or 49 form the wall ring, and the cells 11..48 on
                // both axes inside it are floor.
                x == 10 || y == 10 || x == 49 || y == 49 -> 200.toByte()
                else -> 50
            }
        }
        // The fixed header bytes go in front of the 3600 raw cells; the !! on MapCodec.decode
        // fails the test if the stream is rejected.
        val rle = byteArrayOf('R'.code.toByte(), 'L'.code.toByte(), 'E'.code.toByte(), 0x81.toByte(), 0x7F,
            0x10, 0x0E, 0, 0) + cells
        val mapData = MapData().apply {
            // An origin of (-3, -3) with 60 cells of 0.1 m spans -3..3 m on each axis, so cell 30
            // starts at 0 m.
            update(SweepMap(MapPoint(-3f, -3f), MapSize(60, 60), MapPoint(0.1f, 0.1f), 0L, MapCodec.decode(rle)!!))
        }

        val mapView = MapView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build())
        // Measuring and laying out at exactly 600 x 600 puts the drawn centre at (300, 300).
        mapView.initLayers(WeakReference(mapData))
        mapView.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        mapView.layout(0, 0, 600, 600)
        mapView.setRobotHidden(true)
        mapView.setDockVisible(true)
        mapView.setScale(5f, false)
        mapView.setCenter(mapData.center, false)
        mapView.showScrollArea(mapData.bounds)

        val bitmap = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888)
        // The white sample at x 252 is 48 px, or 9.6 cells, left of the centre, so it lies in
        // floor cell 20.
        mapView.draw(Canvas(bitmap))
        // 5 px per cell around the view centre (300, 300), which shows cell (30, 30).
        assertEquals(Color.WHITE, bitmap.getPixel(252, 302))
        // x 202 is 98 px, or 19.6 cells, left of the centre, which falls in cell 10 of the wall
        // ring.
        assertEquals(Color.rgb(183, 201, 222), bitmap.getPixel(202, 302))
        // x 170 is 26 cells left of the centre, in cell 4 outside the room, so that unknown cell
        // leaves the pixel fully transparent.
        assertEquals(0, Color.alpha(bitmap.getPixel(170, 302)))
    }
}
