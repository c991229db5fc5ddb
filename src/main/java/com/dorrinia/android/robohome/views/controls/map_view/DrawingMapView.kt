/*
 * Draws robot tracks and hand-drawn strokes over a map, and lets the user draw new strokes or move
 * and resize a picture overlay by touch. Track points pass first through resizeCache, which grows
 * an alpha-only bitmap to cover them, and then through drawTracksToCache, which strokes them into
 * it. onDraw maps that bitmap onto the screen with the map's pan, rotation and zoom, but only in
 * drawing-edit or sweeping mode. drawingEditEnabled picks which list fills the cache: the set
 * tracks when off, the committed strokes when on. Finger strokes collect in pendingStrokes and in
 * a screen-space path until commitDrawing moves them to the committed list and rebuilds the cache.
 * Rebuilds call resetCache before resizeCache because resizeCache only grows the bitmap and keeps
 * its old pixels.
 */
package com.dorrinia.android.robohome.views.controls.map_view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import app.alexa.radiansToDegrees
import app.logging.Logger
import app.map.MapData
import app.map.MapPoint
import java.lang.ref.WeakReference
import kotlin.math.ceil
import kotlin.math.floor

@SuppressLint("ViewConstructor")
class DrawingMapView(context: Context, mapData: WeakReference<MapData>) : BaseMapView(context, mapData), View.OnTouchListener {
  /**
   * Paint for the live finger path; setZoom makes its width follow the zoom.
   */
  private val strokePaint: Paint
  /**
   * Strokes tracks into the alpha-only cache and also draws that cache, so the cache's alpha takes
   * this paint's color.
   */
  private val trackPaint: Paint
  private val picturePaint = Paint(Paint.ANTI_ALIAS_FLAG)
  /**
   * Live stroke in screen pixels; pendingStrokes holds the same touches in logical coordinates.
   */
  private val drawingPath: Path

  /**
   * One list per finger stroke not yet committed.
   */
  private val pendingStrokes: MutableList<MutableList<MapPoint>>
  /**
   * Committed strokes, which fill the cache while drawingEditEnabled is true and which
   * getEditedTracks returns.
   */
  private val editedStrokes: MutableList<MutableList<MapPoint>>
  private val trackData: MutableList<List<MapPoint>>

  private var cacheMatrix: Matrix
  private var cacheBitmap: Bitmap? = null
  private var cacheCanvas: Canvas? = null
  /**
   * The area of map coordinates that cacheBitmap covers; it stays empty until a resizeCache finds
   * points.
   */
  private var cacheBounds: RectF
  private var drawingWithPicture = false
  private var pictureOverlay: RegionOverlay? = null
  private var drawingEditEnabled = false
  private var trackEditEnabled = false
  private var trackSweeping = false
  /**
   * Map units per cache pixel, a quarter of the map resolution, so the cache is four times finer
   * than the map; both resizeCache and toCachePoint recompute it.
   */
  private var metersPerPixel = 0f
  private fun resetCache() {
    if (cacheCanvas != null) {
      // CLEAR mode ignores the color and erases every pixel.
      cacheCanvas!!.drawColor(HIGHLIGHT_COLOR, PorterDuff.Mode.CLEAR)
    }
    cacheCanvas = null
    if (cacheBitmap != null && !cacheBitmap!!.isRecycled) {
      cacheBitmap!!.recycle()
    }
    cacheBitmap = null
    // With empty bounds, the next resizeCache treats every point as outside and builds a new
    // bitmap.
    cacheBounds = RectF()
    invalidate()
  }

  /**
   * Strokes all visible tracks into the cache as one path, starting a new subpath at each track
   * start and after each separator; resizeCache must run first so the bitmap covers every point.
   */
  private fun drawTracksToCache() {
    val path = Path()
    val tracks = if (!drawingEditEnabled) trackData else editedStrokes
    for (track in tracks) {
      var setToStart = true
      for (p in track) {
        // A point with both coordinates above 10000 separates two segments of a track
        if (p.x > 10000 && p.y > 10000) {
          setToStart = true
          continue
        }
        // Flooring snaps points to whole cache pixels.
        val canvasP = toCachePoint(p, true) ?: continue
        if (setToStart) {
          setToStart = false
          path.moveTo(canvasP.x, canvasP.y)
        } else {
          path.lineTo(canvasP.x, canvasP.y)
        }
      }
    }
    // Without a cache bitmap, for example when resizeCache found no points, the path is built and
    // then dropped.
    if (cacheCanvas != null) {
      cacheCanvas!!.drawPath(path, trackPaint)
    }
  }

  /**
   * Widens cacheBounds to take in every visible track point and swaps in a larger bitmap that
   * holds the old pixels; it does nothing when all points already fit.
   */
  private fun resizeCache() {
    val mapData = mapData.get()
    if (mapData != null) {
      metersPerPixel = mapData.resolution.x / 4
    }
    // Falls back to 0.05 / 4 = 0.0125 units per pixel when the resolution gives zero.
    if (metersPerPixel == 0f) {
      metersPerPixel = 0.05f / 4
    }
    val newCacheBounds = RectF(cacheBounds)
    var isDirty = false
    val tracks = if (!drawingEditEnabled) trackData else editedStrokes
    for (track in tracks) {
      for (p in track) {
        if (p.x > 10000 && p.y > 10000) {
          continue
        }
        // RectF.contains is false for an empty rect, so on a fresh cache every point counts, and
        // union from the zero rect also keeps the origin inside the bounds.
        if (!cacheBounds.contains(p.x, p.y)) {
          isDirty = true
          newCacheBounds.union(p.x, p.y)
        }
      }
    }
    if (!isDirty) {
      return
    }
    // Grow the cache bounds to multiples of 5
    newCacheBounds.left = floor(newCacheBounds.left / 5f) * 5f
    newCacheBounds.top = floor(newCacheBounds.top / 5f) * 5f
    newCacheBounds.right = ceil(newCacheBounds.right / 5f) * 5f
    newCacheBounds.bottom = ceil(newCacheBounds.bottom / 5f) * 5f
    // A width of 15 units at 0.0125 units per pixel gives w = 1200.
    val w = ceil(newCacheBounds.width() / metersPerPixel).toInt()
    val h = ceil(newCacheBounds.height() / metersPerPixel).toInt()
    if (w <= 0 || h <= 0) {
      return
    }
    // ALPHA_8 stores coverage only; trackPaint supplies the color when the bitmap is drawn.
    val newCacheBitmap = Bitmap.createBitmap(
      w,
      h, Bitmap.Config.ALPHA_8
    )
    val newCacheCanvas = Canvas(newCacheBitmap)
    if (cacheBitmap != null) {
      // Old pixels shift right by how far the left edge moved. Cache y is flipped, so the shift
      // down comes from how far the bottom edge moved; both shifts are rounded to whole pixels.
      val dx = Math.rint(((cacheBounds.left - newCacheBounds.left) / metersPerPixel).toDouble()).toFloat()
      val dy = Math.rint(((newCacheBounds.bottom - cacheBounds.bottom) / metersPerPixel).toDouble()).toFloat()
      newCacheCanvas.drawBitmap(cacheBitmap!!, dx, dy, null)
    }
    // The old bitmap is recycled only after it has been copied.
    if (cacheBitmap != null) {
      cacheBitmap!!.recycle()
    }
    cacheBitmap = newCacheBitmap
    cacheCanvas = newCacheCanvas
    cacheBounds = newCacheBounds
  }

  /**
   * Maps a map coordinate into cache pixels, with x measured from the left edge and y flipped from
   * the bottom edge. Example: with left 0, bottom 15 and 0.0125 units per pixel, (1, 14) lands at
   * (80, 80). It also refreshes metersPerPixel.
   */
  private fun toCachePoint(p: MapPoint, floor: Boolean): MapPoint? {
    val mapData = mapData.get()
    if (mapData != null) {
      metersPerPixel = mapData.resolution.x / 4
    }
    if (metersPerPixel == 0f) {
      metersPerPixel = 0.05f / 4
    }
    val s = (p.x - cacheBounds.left) / metersPerPixel
    val t = (cacheBounds.bottom - p.y) / metersPerPixel
    return if (floor) MapPoint(floor(s), floor(t)) else MapPoint(s, t)
  }

  /**
   * Stores the given inner lists by reference; while track editing is on, only the data changes
   * and the cache is left as is.
   */
  fun setTracks(tracksArg: List<List<MapPoint>>) {
    trackData.clear()
    for (track in tracksArg) {
      trackData.add(track)
    }
    if (!trackEditEnabled) {
      // The rebuild also drops any pending finger strokes.
      clearDrawing()
      resizeCache()
      drawTracksToCache()
      invalidate()
    }
  }

  /**
   * Returns a new outer list that shares the stroke lists held in editedStrokes.
   */
  fun getEditedTracks(): ArrayList<List<MapPoint>> {
    val result: ArrayList<List<MapPoint>> = ArrayList()
    result.addAll(editedStrokes)
    return result
  }

  override fun setZoom(zoom: Float) {
    super.setZoom(zoom)
    // The live stroke width is one density pixel times mapScale.
    val newStrokeSize = resources.displayMetrics.density * mapScale
    if (newStrokeSize != strokePaint.strokeWidth) {
      strokePaint.strokeWidth = newStrokeSize
    }
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    if (canvas == null) return
    val mapData = mapData.get() ?: return
    if (!drawingPath.isEmpty) {
      canvas.drawPath(drawingPath, strokePaint)
    }
    if (drawingEditEnabled || trackSweeping) {
      if (cacheBitmap != null) {
        // The matrix is rebuilt each frame. It moves the cache point under the view's center
        // location to the origin, rotates by the map rotation, scales by mapScale / 4 to undo the
        // cache's fourfold density, then moves to the view center plus the pan.
        cacheMatrix.reset()
        val toCenter = toCachePoint(mapData.pixelToCoordinate(centerLocation), false) ?: return
        cacheMatrix.postTranslate(-toCenter.x, -toCenter.y)
        cacheMatrix.postRotate(mapRotation.radiansToDegrees())
        cacheMatrix.postScale(mapScale / 4, mapScale / 4)
        cacheMatrix.postTranslate((mapTranslation.x + width / 2).toFloat(), (mapTranslation.y + height / 2).toFloat())
        canvas.drawBitmap(cacheBitmap!!, cacheMatrix, trackPaint)
      }
    } else if (drawingWithPicture && pictureOverlay != null) {
      canvas.drawBitmap(pictureOverlay!!.picture, pictureOverlay!!.matrix, picturePaint)
      // Handles are drawn unscaled at the top-left of their hit rectangles, so they line up with
      // the areas that onTouch tests.
      canvas.drawBitmap(pictureOverlay!!.rotateIcon, pictureOverlay!!.computeRotateHandleBounds().left.toFloat(), pictureOverlay!!.computeRotateHandleBounds().top.toFloat(), picturePaint)
      canvas.drawBitmap(pictureOverlay!!.zoomIcon, pictureOverlay!!.computeZoomHandleBounds().left.toFloat(), pictureOverlay!!.computeZoomHandleBounds().top.toFloat(), picturePaint)
    }
  }

  override fun onTouch(v: View?, event: MotionEvent?): Boolean {
    if (event == null) return false
    // Masking drops the pointer index bits, so actions compare by type alone.
    val action = event.action and MotionEvent.ACTION_MASK
    // Track editing takes priority over picture mode and consumes every event.
    if (trackEditEnabled) {
      when (action) {
        MotionEvent.ACTION_DOWN -> {
          // The screen path exists only for display; the logical stroke grows alongside it.
          drawingPath.moveTo(event.x, event.y)
          pendingStrokes.add(ArrayList())
          val logicalPoint = toLogicalPixel(MapPoint(event.x, event.y))
          pendingStrokes[pendingStrokes.size - 1].add(logicalPoint)
        }
        MotionEvent.ACTION_MOVE -> {
          drawingPath.lineTo(event.x, event.y)
          invalidate()
          val logicalPoint = toLogicalPixel(MapPoint(event.x, event.y))
          // lastOrNull covers a MOVE that arrives with no earlier DOWN.
          pendingStrokes.lastOrNull()?.add(logicalPoint)
        }
      }
      return true
    } else if (drawingWithPicture) {
      when (action) {
        MotionEvent.ACTION_DOWN -> {
          if (pictureOverlay != null) {
            // Tests the rotate handle, then the zoom handle, then the picture body, so a handle
            // wins where it overlaps the picture; a miss leaves snapshot null.
            pictureOverlay!!.snapshot = if (pictureOverlay!!.computeRotateHandleBounds().contains(event.x, event.y)) {
              pictureOverlay!!.rotateIcon
            } else if (pictureOverlay!!.computeZoomHandleBounds().contains(event.x, event.y)) {
              pictureOverlay!!.zoomIcon
            } else if (pictureOverlay!!.computeBounds().contains(event.x, event.y)) {
              pictureOverlay!!.picture
            } else {
              null
            }
          }
        }
        MotionEvent.ACTION_MOVE -> {
          if (pictureOverlay != null) {
            // The bitmap grabbed on DOWN decides the action.
            val target = pictureOverlay!!.snapshot
            if (target == pictureOverlay!!.rotateIcon) {
              Logger.log("move on rotate")
            } else if (target == pictureOverlay!!.zoomIcon) {
              pictureOverlay!!.zoomTo(event.x, event.y)
            } else if (target == pictureOverlay!!.picture) {
              pictureOverlay!!.centerAt(event.x, event.y)
            }
            invalidate()
          }
        }
        MotionEvent.ACTION_UP -> {
          if (pictureOverlay != null) {
            pictureOverlay!!.snapshot = null
          }
        }
      }
      // Events are consumed only while something is grabbed, so after UP or a miss they fall
      // through.
      return pictureOverlay != null && pictureOverlay!!.snapshot != null
    }
    return false
  }

  /**
   * Discards the live and pending strokes, and the committed ones if asked, then rebuilds the
   * cache from scratch for the current mode.
   */
  fun clearDrawingAndRedraw(clearUncommited: Boolean) {
    drawingPath.reset()
    pendingStrokes.clear()
    if (clearUncommited) {
      editedStrokes.clear()
    }
    resetCache()
    resizeCache()
    drawTracksToCache()
  }

  /**
   * Clears the same way but leaves the cache empty until resizeCache and drawTracksToCache run, as
   * setTracks and setDrawingEditEnabled do next.
   */
  fun clearDrawing(clearUncommited: Boolean = false) {
    drawingPath.reset()
    pendingStrokes.clear()
    if (clearUncommited) {
      editedStrokes.clear()
    }
    resetCache()
    invalidate()
  }

  /**
   * Switches which list fills the cache and rebuilds it; pending strokes are lost.
   */
  fun setDrawingEditEnabled(enabled: Boolean) {
    drawingEditEnabled = enabled
    clearDrawing()
    resizeCache()
    drawTracksToCache()
    invalidate()
  }

  /**
   * Moves pending strokes into the committed list and rebuilds the cache; committed strokes show
   * only while drawingEditEnabled is true.
   */
  fun commitDrawing() {
    drawingPath.reset()
    editedStrokes.addAll(pendingStrokes)
    pendingStrokes.clear()
    resetCache()
    resizeCache()
    drawTracksToCache()
  }

  /**
   * Centers the picture in the view. A picture narrower than a quarter of the view width is scaled
   * about the center to half the view width. Example: a 1000-wide view and a 200-wide picture give
   * scale 2.5 and 500 pixels; a 300-wide picture stays unscaled.
   */
  fun setPictureOverlay(picture: Bitmap) {
    val centerX = width / 2f
    val centerY = height / 2f
    pictureOverlay = RegionOverlay(context, picture, MapPoint(centerX, centerY))
    val offsetX = centerX - picture.width / 2f
    val offsetY = centerY - picture.height / 2f
    pictureOverlay?.matrix?.postTranslate(offsetX, offsetY)
    if (picture.width * 2 >= centerX) {
      return
    }
    val scale = centerX / picture.width
    pictureOverlay?.matrix?.postScale(scale, scale, centerX, centerY)
  }

  val drawingTrackPicture: Bitmap?
    get() = pictureOverlay?.picture

  /**
   * These setters only store flags; the view shows the change on its next redraw.
   */
  fun setDrawingTrackEditEnabled(enabled: Boolean) {
    trackEditEnabled = enabled
  }

  fun setDrawingTrackSweeping(sweeping: Boolean) {
    trackSweeping = sweeping
  }

  fun setDrawingWithPicture(enabled: Boolean) {
    drawingWithPicture = enabled
  }

  init {
    strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    strokePaint.style = Paint.Style.STROKE
    strokePaint.color = HIGHLIGHT_COLOR
    strokePaint.strokeWidth = resources.displayMetrics.density
    trackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    trackPaint.style = Paint.Style.STROKE
    trackPaint.color = HIGHLIGHT_COLOR
    // Tracks are stroked 5.5 density pixels wide in cache pixels and are then scaled with the
    // cache in onDraw.
    trackPaint.strokeWidth = resources.displayMetrics.density * 5.5f
    drawingPath = Path()
    pendingStrokes = ArrayList()
    editedStrokes = ArrayList()
    trackData = ArrayList()
    cacheMatrix = Matrix()
    cacheBounds = RectF()
    // Lets the framework call onDraw for this view.
    setWillNotDraw(false)
    setOnTouchListener(this)
  }

  companion object {
    /**
     * Alpha 255 * 2 / 5 = 102, about 40% opaque.
     */
    private val HIGHLIGHT_COLOR = Color.argb(255 * 2 / 5, 0x33, 0xD1, 0xB5)
  }
}
