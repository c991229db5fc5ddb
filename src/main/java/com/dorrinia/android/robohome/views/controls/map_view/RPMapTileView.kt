/*
 * Renders one square of a robot map as a View that draws a single cached bitmap. updateArea
 * fetches the byte buffer for this tile's area rectangle from MapData and converts it to pixels
 * with one of the companion builders, picked by layer type and redraw mode. It stores the result
 * and posts an invalidate, and onDraw then paints the bitmap scaled by the current scale. The
 * selected area ids persist across calls until clearSelection empties them.
 */
package com.dorrinia.android.robohome.views.controls.map_view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.view.View
import app.map.MapData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference
import kotlin.math.abs
import com.dorrinia.android.robohome.views.controls.map_view.RedrawMode as UpdateController

// androidx.core.graphics' Point destructuring, which the build's class path does not show to Kotlin.
private operator fun Point.component1() = x
/**
 * Together these two operators let each bitmap builder write val (width, height) = size.
 */
private operator fun Point.component2() = y

/**
 * The view has only this custom constructor, so it is built from code and cannot be inflated from
 * XML.
 */
@SuppressLint("ViewConstructor")
class MapTileView(
    context: Context,
    private val mapData: WeakReference<MapData>,
    val index: Point,
    private val area: Rect,
    private var scale: Float,
    private val type: MapLayerType
) : View(context) {

    
    companion object {

        /**
         * Byte 0 is always transparent. An areabyte of 0 means no filter, so every nonzero id gets
         * its palette hue at alpha 50. Otherwise only the matching id keeps its hue and the rest
         * turn faded gray; for example, with areabyte 7, byte 7 is green (7 % 6 = 1) and byte 3 is
         * faded.
         */
        fun createFilteredBitmap(buffer: ByteArray, size: Point, areabyte: Int = 0): Bitmap {

            val (width, height) = size

            // Each buffer index i becomes pixel i, read row by row, so buffer.size must be at
            // least width * height for createBitmap to succeed.
            val colors = IntArray(buffer.size) { i ->
                val byteValue = buffer[i].toInt()
                // Faded gray for areas other than the filtered one
                val transparentColor = Color.argb(50, 205, 207, 216)


                when {
                    byteValue == 0 -> Color.argb(0, 255, 255, 255) // transparent
                    areabyte != 0 && byteValue != areabyte -> transparentColor // faded

                    else -> {
                        // The bytes are read signed here, so values above 127 become negative and
                        // give negative remainders that land in the else branch. A negative
                        // multiple of 6, such as -126, still gives 0 and turns blue.
                        when (byteValue % 6) {
                            0 -> Color.argb(50, 0, 0, 255) // blue
                            1 -> Color.argb(50, 0, 255, 0)//green
                            2 -> Color.argb(50, 255, 0, 0) //red
                            3 -> Color.argb(50, 0, 255, 255) // cyan
                            4 -> Color.argb(50, 255, 255, 0) // yellow
                            5 -> Color.argb(50, 255, 0, 255) // magenta



                            else -> Color.TRANSPARENT // Default to transparent for any other value
                        }
                    }
                }
            }

            return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888)
        }

        /**
         * Reads each byte as unsigned 0..255: 0 is transparent, 1..127 is white and 128..255 is
         * gray blue.
         */
        fun createMaskBitmap(buffer: ByteArray, size: Point): Bitmap {
            val (width, height) = size

            val colors = IntArray(buffer.size) { i ->
                val byteValue = buffer[i].toInt() and 0xFF // Get the byte value as an unsigned integer

                when {
                    byteValue == 0 -> Color.TRANSPARENT // transparent
                    byteValue > 127 -> Color.rgb(183, 201, 222) // gray blue
                    else -> Color.WHITE // white
                }
            }

            return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888)
        }

        /**
         * Only the keys of selectedAreas matter; the values are ignored. A selected id is drawn in
         * its palette hue at alpha 153, and every other nonzero id gets the same hue at alpha 50.
         * For example, selecting id 4 turns it strong yellow while id 10 stays faint yellow.
         */
        fun createSelectedBitmap(
            buffer: ByteArray,
            size: Point,
            selectedAreas: HashMap<Int, Int>

        ): Bitmap {
            val (width, height) = size

            val colors = IntArray(buffer.size) { i ->
                val byteValue = buffer[i].toInt()

                when {
                    byteValue == 0 -> Color.argb(0, 255, 255, 255) // transparent
                    selectedAreas.containsKey(byteValue) -> {
                        when (byteValue % 6) {
                            0 -> Color.argb(153, 0, 0, 255) // blue
                            1 -> Color.argb(153, 0, 255, 0)//green
                            2 -> Color.argb(153, 255, 0, 0) //red
                            3 -> Color.argb(153, 0, 255, 255) // cyan
                            4 -> Color.argb(153, 255, 255, 0) // yellow
                            5 -> Color.argb(153, 255, 0, 255) // magenta
                            else -> Color.TRANSPARENT // Default to transparent for any other value
                        }
                    }

                    else -> {
                        when (byteValue % 6) {
                            0 -> Color.argb(50, 0, 0, 255) // blue
                            1 -> Color.argb(50, 0, 255, 0)//green
                            2 -> Color.argb(50, 255, 0, 0) //red
                            3 -> Color.argb(50, 0, 255, 255) // cyan
                            4 -> Color.argb(50, 255, 255, 0) // yellow
                            5 -> Color.argb(50, 255, 0, 255) // magenta
                            else -> Color.TRANSPARENT // Default to transparent for any other value
                        }
                    }
                }
            }
            return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888)
        }

        /**
         * Here the keys keep their hue at alpha 50, and every other nonzero id becomes a faint
         * white wash.
         */
        fun createDimmedBitmap(buffer: ByteArray, size: Point, selectedAreas: HashMap<Int, Int>): Bitmap {
            val (width, height) = size

            val colors = IntArray(buffer.size) { i ->
                val byteValue = buffer[i].toInt()


                when {
                    byteValue == 0 -> Color.argb(0, 255, 255, 255) // transparent
                    selectedAreas.containsKey(byteValue) -> {
                        when (byteValue % 6) {
                            0 -> Color.argb(50, 0, 0, 255) // blue
                            1 -> Color.argb(50, 0, 255, 0)//green
                            2 -> Color.argb(50, 255, 0, 0) //red
                            3 -> Color.argb(50, 0, 255, 255) // cyan
                            4 -> Color.argb(50, 255, 255, 0) // yellow
                            5 -> Color.argb(50, 255, 0, 255) // magenta


                            else -> Color.TRANSPARENT // Default to transparent for any other value
                        }
                    }

                    else -> {
                        Color.argb(50, 255, 255, 255) // faint white

                    }
                }
            }
            return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888)
        }


        /**
         * A pixel is light gray at alpha 64 only when the decoded flags are covered and not
         * blocked; otherwise it is transparent.
         */
        fun createFlagBitmap(buffer: ByteArray, size: Point): Bitmap {
            val (width, height) = size

            val colors = IntArray(buffer.size) { i ->
                val byteValue = buffer[i].toInt() and 0xFF // Get the byte value as an unsigned integer
                val flags = SweepMapFlags(byteValue)
                val flagsColor = Color.argb(64, 214, 214, 214)

                when {
                    (flags.isBlocked() ||
                            flags.isCovered().not())
                        -> Color.TRANSPARENT

                    else -> flagsColor
                }
            }

            return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888)
        }
    }

    
    /**
     * Stays null until the first updateArea that returns tile data, and onDraw draws nothing until
     * then. It is written from a coroutine on the Default dispatcher and read in onDraw.
     */
    private var tileBitmap: Bitmap? = null
    private val paint = Paint()
    /**
     * Serves as a set of toggled area ids; the stored 0 values are never read.
     */
    private var selectedAreas = HashMap<Int, Int>()

    init {
        // A plain View skips onDraw unless this is cleared.
        this.setWillNotDraw(false)
        paint.isAntiAlias = true
        // Turning filtering off keeps cell edges hard when the canvas is scaled up instead of
        // blending neighbours.
        paint.isFilterBitmap = false
    }


    override fun onDraw(canvas: Canvas) {
        canvas?.apply {
            // Scaling the canvas first makes one bitmap pixel cover scale view pixels; for
            // example, scale 3 stretches a 50x50 tile to 150x150.
            this.scale(scale, scale)
        }
        tileBitmap?.also {
            canvas?.drawBitmap(it, 0f, 0f, paint)
        }

        super.onDraw(canvas)
    }

    /**
     * Does not rebuild or redraw, so the old highlight stays on screen until the next updateArea.
     */
    fun clearSelection() {
        selectedAreas.clear()
    }

    /**
     * Does nothing when field does not overlap this tile's area. runBlocking waits for the
     * launched child, because withContext waits for its children, so the caller's thread blocks
     * until tileBitmap is set.
     */
    fun updateArea(
        field: Rect,
        areaId: Int = 0,
        mode: UpdateController = UpdateController.Normal,
        sweepAreas: HashMap<Int, Int>? = null
    ) {
        runBlocking {
            if (Rect.intersects(area, field)) {
                withContext(Dispatchers.Default) {
                    launch {
                        mapData.get()?.also {
                            // If MapData is gone or has no data for the area, the bitmap and the
                            // screen are left unchanged.
                            it.getTileData(area)?.let {
                                // abs keeps the size positive even for a Rect whose edges are
                                // reversed.
                                val size = Point(
                                    abs(area.width()),
                                    abs(area.height())
                                )

                                tileBitmap = when (type) {
                                    MapLayerType.EXPLORE_MAP -> createMaskBitmap(it, size)
                                    MapLayerType.SWEEP_MAP -> createFlagBitmap(it, size)
                                    MapLayerType.DYEING_MAP ->
                                        when (mode) {
                                            // When sweepAreas is null, this yields null and the
                                            // tile goes blank.
                                            UpdateController.Sweeping -> sweepAreas?.let { it1 ->
                                                createDimmedBitmap(it, size, it1)
                                            }

                                            UpdateController.Selected -> {
                                                // Each call toggles the id; for example, calling
                                                // twice with id 5 adds it and then removes it.
                                                if (!selectedAreas.containsKey(areaId)) {
                                                    selectedAreas[areaId] = 0
                                                } else {
                                                    selectedAreas.remove(areaId)
                                                }

                                                createSelectedBitmap(
                                                    it, size,
                                                    selectedAreas
                                                )
                                            }

                                            else -> createFilteredBitmap(
                                                it, size,
                                                areaId
                                            )
                                        }
                                }
                                // postInvalidate is used because this code runs off the UI thread.
                                this@MapTileView.postInvalidate()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only stores the value; the new scale shows after something else invalidates the view.
     */
    fun updateScale(scale: Float) {
        this.scale = scale
    }

}
