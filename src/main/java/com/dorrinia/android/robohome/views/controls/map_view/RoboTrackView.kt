/*
 * Draws the robot's travelled track over the map. Finished segments are rasterised into an
 * off-screen alpha-only bitmap whose pixels are indexed in physical coordinates. That bitmap is
 * then drawn through a matrix that follows the base view's center, rotation, scale and
 * translation. setCurrentStep takes points from the TrackPager. For each batch, updateCache first
 * grows the bitmap to cover the points, then drawTrackPath strokes them into it. onDraw paints the
 * cache, draws the newest segment live, and can place a replay marker on the last point.
 * cacheBounds, resolution and drawMatrix are shared by these steps, so the bitmap must be grown
 * before any point is converted to its pixels.
 */
package com.dorrinia.android.robohome.views.controls.map_view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.RectF
import app.alexa.radiansToDegrees
import app.device.TrackPager
import app.map.MapData
import app.map.MapPoint
import com.tesla.android.vacuum.goog.R
import java.lang.ref.WeakReference
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.round

@SuppressLint("ViewConstructor")
class RoboTrackView(
    context: Context,
    mapData: WeakReference<MapData>,
    private val robotrackCache: WeakReference<TrackPager>
) :
    BaseMapView(context, mapData) {
    /**
     * Last step given to setCurrentStep. A different value rebuilds the cache from all points,
     * while an equal one only appends the points added since.
     */
    private var currentStep: Int = 0
    /**
     * Index of the first track point not yet in the cache. The final point is held back so onDraw
     * can draw the last segment live. It is -1 after reset.
     */
    private var drawIndex: Int = 0
    private var cacheBitmap: Bitmap? = null
    private var cacheCanvas: Canvas? = null
    /**
     * Physical units per cache pixel. It is a quarter of mapData.resolution.x, or 0.0125 when that
     * is zero and no earlier value was set.
     */
    private var resolution: Float = 0.0f
    private var replayPointBitmap: Bitmap? = null

    private val strokePaint: Paint = Paint()
    private val bitmapPaint: Paint = Paint()

    init {
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = resources.displayMetrics.density * 0.5f
        strokePaint.isAntiAlias = true
        strokePaint.color = highlightColor

        bitmapPaint.color = highlightColor
        bitmapPaint.isFilterBitmap = true

        this.setWillNotDraw(false)
    }

    private var trackPath = Path()

    /**
     * Physical-coordinate area covered by cacheBitmap. It is empty until the first updateCache,
     * and its edges are kept on multiples of 5.
     */
    private var cacheBounds = RectF()
    /**
     * Cache-to-layout transform, rebuilt at the start of onDraw and reused there for the live
     * segment.
     */
    private val drawMatrix = Matrix()

    /**
     * Resetting cacheBounds to empty means the next updateCache allocates a fresh bitmap with
     * nothing copied from before.
     */
    fun clearCache() {
        cacheCanvas?.drawColor(highlightColor, PorterDuff.Mode.CLEAR)
        cacheCanvas = null
        if (cacheBitmap?.isRecycled != true) cacheBitmap?.recycle()
        cacheBitmap = null

        cacheBounds = RectF()

        invalidate()
    }

    /**
     * Rebuilds trackPath from the points and strokes it onto the cache canvas. Nothing is drawn
     * while cacheCanvas is null, so updateCache must run first.
     */
    private fun drawTrackPath(tracks: List<MapPoint>) {
        trackPath.reset()

        var startPoint = true

        tracks.forEach { track ->
            if (track.x > 10000.0f && track.y > 10000.0f) { // invalid coordinate starts a new segment
                startPoint = true
            } else {
                val coordinate = toCacheCoordinate(track, true) ?: return@forEach
                if (startPoint) {
                    trackPath.moveTo(coordinate.x, coordinate.y)
                    startPoint = false
                } else {
                    trackPath.lineTo(coordinate.x, coordinate.y)
                }
            }
        }

        cacheCanvas?.drawPath(trackPath, strokePaint)
    }

    /**
     * Grows the cache so every valid point fits, keeping strokes already drawn. It returns early
     * when all points already lie inside cacheBounds.
     */
    private fun updateCache(tracks: List<MapPoint>) {
        val mapData = mapData.get()
        if (mapData != null) {
            resolution = mapData.resolution.x / 4
        }
        if (resolution == 0.0f) resolution = 0.0125f

        val extendedBounds = RectF(cacheBounds)
        var needsCacheUpdate = false

        tracks.forEach { track ->
            // exclude error coordinate
            if (track.x > 10000f && track.y > 10000f) {
                return@forEach
            }

            if (!cacheBounds.contains(track.x, track.y)) {
                extendedBounds.union(track.x, track.y)
                needsCacheUpdate = true
            }
        }

        if (!needsCacheUpdate) return

        // Edges are snapped outward to multiples of 5, so a right edge of 12.3 becomes 15. Later
        // points inside that margin then need no reallocation.
        extendedBounds.left = floor(extendedBounds.left / 5) * 5
        extendedBounds.top = floor(extendedBounds.top / 5) * 5
        extendedBounds.right = ceil(extendedBounds.right / 5) * 5
        extendedBounds.bottom = ceil(extendedBounds.bottom / 5) * 5

        // At the fallback resolution of 0.0125, a 5-unit wide area becomes 400 pixels.
        val width = ceil(extendedBounds.width() / resolution).toInt()
        val height = ceil(extendedBounds.height() / resolution).toInt()
        if (width <= 0 || height <= 0) return

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8)
        val canvas = Canvas(bitmap)
        // Old pixels are copied at the old bounds' offset inside the new ones. y is measured from
        // the bottom because cache y grows as physical y falls. For example, old left 0 and bottom
        // 5, new left -5 and bottom 10, at resolution 0.0125, give an offset of (400, 400).
        cacheBitmap?.let {
            canvas.drawBitmap(
                it,
                round((cacheBounds.left - extendedBounds.left) / resolution),
                round((extendedBounds.bottom - cacheBounds.bottom) / resolution),
                null
            )
        }

        cacheBitmap?.recycle()
        cacheBitmap = bitmap
        cacheCanvas = canvas
        cacheBounds = extendedBounds
    }

    /**
     * Maps a physical point to a cache pixel relative to cacheBounds, with y flipped from the
     * bottom edge. floorValue snaps the result to the whole-pixel grid used for stroking.
     */
    private fun toCacheCoordinate(point: MapPoint, floorValue: Boolean = false): MapPoint? {
        val mapData = mapData.get()
        if (mapData != null) {
            resolution = mapData.resolution.x / 4
        }
        if (resolution == 0.0f) resolution = 0.0125f

        val cx = (point.x - cacheBounds.left) / resolution
        val cy = (cacheBounds.bottom - point.y) / resolution
        return if (floorValue) {
            MapPoint(floor(cx), floor(cy))
        } else {
            MapPoint(cx, cy)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (canvas == null) return

        val mapData = mapData.get() ?: return

        cacheBitmap?.let {
            drawMatrix.reset()

            // centerLocation is a map pixel, so it goes to a physical coordinate and then to a
            // cache pixel to find where the map center lies in the bitmap.
            val cacheOffset = toCacheCoordinate(mapData.pixelToCoordinate(centerLocation)) ?: return

            // Order matters here. The center is moved to the origin and rotated about, then cache
            // pixels are scaled to layout pixels, then the result is moved to the view center plus
            // translation. The cache is four times finer than map pixels, hence mapScale / 4.
            drawMatrix.postTranslate(-cacheOffset.x, -cacheOffset.y)
            drawMatrix.postRotate(mapRotation.radiansToDegrees())
            drawMatrix.postScale(mapScale / 4, mapScale / 4)
            drawMatrix.postTranslate(
                (width / 2 + mapTranslation.x).toFloat(),
                (height / 2 + mapTranslation.y).toFloat()
            )

            canvas.drawBitmap(it, drawMatrix, bitmapPaint)
        }

        // Any exception while drawing the live segment or the marker is swallowed, so only those
        // two are skipped.
        try {
            val tracks = robotrackCache.get() ?: return
            if (tracks.getTracks().size > 1) {
                val previous = tracks.getTracks()[tracks.getTracks().size - 2]
                val last = tracks.getTracks()[tracks.getTracks().size - 1]

                // The newest segment is not in the cache and is drawn here through the same
                // matrix. It is added only when both ends have x and y below 10000; otherwise the
                // path stays empty.
                trackPath.reset()
                if (previous.x < 10000.0f && previous.y < 10000.0f && last.x < 10000.0f && last.y < 10000.0f) {
                    val pixelPrevious = toCacheCoordinate(previous, true) ?: return
                    val pixelLast = toCacheCoordinate(last, true) ?: return
                    trackPath.moveTo(pixelPrevious.x, pixelPrevious.y)
                    trackPath.lineTo(pixelLast.x, pixelLast.y)
                }
                canvas.save()
                canvas.concat(drawMatrix)
                canvas.drawPath(trackPath, strokePaint)
                canvas.restore()

                // replay point
                replayPointBitmap?.let {
                    // The marker is placed with the base view's rotated layoutLocation and
                    // centered on the last point by subtracting half its size.
                    val replayTrack = tracks.getTracks().last()
                    val pixel = mapData.coordinateToPixel(replayTrack.x, replayTrack.y)
                    val point =
                        this.layoutLocation(pixel)
                    canvas.drawBitmap(
                        it,
                        point.x - it.width / 2,
                        point.y - it.height / 2,
                        strokePaint
                    )
                }
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * With currentStep at -1, the next setCurrentStep call with any other step rebuilds the cache
     * from all points.
     */
    fun reset() {
        clearCache()

        currentStep = -1
        drawIndex = -1

        invalidate()
    }

    /**
     * Decodes the marker resource anew each time it is shown. No redraw is requested here.
     */
    fun setReplayPointVisible(visible: Boolean) {
        replayPointBitmap = if (visible) {
            BitmapFactory.decodeResource(
                resources,
                R.mipmap.fragment_sweep_history_replay_point
            )
        } else {
            null
        }
    }

    fun setCurrentStep(step: Int) {
        if (currentStep != step) {
            currentStep = step
            drawIndex = 0

            clearCache()

            robotrackCache.get()?.let { tracks ->
                if (tracks.getTracks() != null && tracks.getTracks().size > 1) {
                    drawIndex = tracks.getTracks().size - 1
                    val subTracks = tracks.getTracks().subList(0, drawIndex)
                    updateCache(subTracks)
                    drawTrackPath(subTracks)
                }
            }
        } else {
            val tracks = robotrackCache.get() ?: return
            val targetTracks = tracks.getTracks() ?: return
            // Nothing to add when only the held-back last point is undrawn.
            if (drawIndex + 1 >= targetTracks.size) return

            // Starting one point before drawIndex reconnects the new strokes to the last cached
            // point. For example, drawIndex 5 with 9 points draws indices 4 to 7 and sets
            // drawIndex to 8.
            val start = max(0, drawIndex - 1)
            val end = targetTracks.lastIndex

            val subTracks = targetTracks.subList(start, end)
            // updateCache must come before drawTrackPath because it can move cacheBounds, which
            // shifts the pixel each point maps to.
            updateCache(subTracks)
            drawTrackPath(subTracks)

            drawIndex = end
        }

        invalidate()
    }

    companion object {
        private val highlightColor = Color.argb(255, 50, 208, 180)
    }
}
