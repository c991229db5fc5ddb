package app.alexa

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import app.map.DockPose
import app.map.MapData
import app.map.MapPoint
import app.map.PhysicalPosition
import app.model.RegionModel
import app.model.RegionType
import com.dorrinia.android.robohome.views.controls.map_view.MapTileView
import com.tesla.android.vacuum.goog.R
import kotlin.math.max
import kotlin.math.min

/**
 * Draws a map as one bitmap for the share screen: the known part of the explore map, cut to its
 * cells plus a small margin, with the rooms, the robot's track, the regions, the virtual walls
 * and the dock on top. The map is drawn the way the device screen shows it, without rotation.
 */
object MapShareRenderer {
    /** Cells of empty border around the known part of the map. */
    private const val MARGIN = 4

    /** Longest side of the bitmap in pixels; smaller maps get up to CELL_PIXELS per cell. */
    private const val MAX_SIDE = 2048
    private const val CELL_PIXELS = 4

    /**
     * The arguments, in order: the explore map; the partition (dyeing) map; the dock; the virtual
     * walls; the regions; the robot's track in map coordinates (points above 10000 on both axes
     * split it); isBlackTheme stamps the app logo in the bottom-right corner; robotPose holds the
     * rooms being cleaned (room id to count), which keep their colour while the other rooms are
     * faded; drawAnimateRobot draws the partition map at all. Null when the explore map has no
     * known cell.
     */
    fun render(
        context: Context,
        mapData: MapData,
        trajectoriesData: MapData?,
        dockPose: DockPose?,
        virtualWalls: List<PhysicalPosition>?,
        regions: List<RegionModel>?,
        collaboratedRegions: List<MapPoint>?,
        isBlackTheme: Boolean,
        robotPose: Map<Int, Int>?,
        drawAnimateRobot: Boolean
    ): Bitmap? {
        val size = mapData.mapSize
        val cells = mapData.getTileData(Rect(0, 0, size.x, size.y)) ?: return null
        val known = knownCells(cells, size.x, size.y) ?: return null
        known.inset(-MARGIN, -MARGIN)
        val scale = max(1, min(CELL_PIXELS, MAX_SIDE / max(known.width(), known.height())))
        val bitmap = Bitmap.createBitmap(known.width() * scale, known.height() * scale, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val cellPaint = Paint().apply { isFilterBitmap = false }
        // Map coordinates to bitmap pixels: the explore map's cells, moved to the cut and scaled.
        val toBitmap = { x: Float, y: Float ->
            val p = mapData.coordinateToPixel(x, y)
            MapPoint((p.x - known.left) * scale, (p.y - known.top) * scale)
        }

        val explore = MapTileView.createMaskBitmap(cells, Point(size.x, size.y))
        canvas.drawBitmap(explore, null, RectF(
            (-known.left * scale).toFloat(), (-known.top * scale).toFloat(),
            ((size.x - known.left) * scale).toFloat(), ((size.y - known.top) * scale).toFloat()
        ), cellPaint)

        val rooms = trajectoriesData
        if (drawAnimateRobot && rooms != null && rooms.isReady) {
            val roomSize = rooms.mapSize
            val roomCells = rooms.getTileData(Rect(0, 0, roomSize.x, roomSize.y))
            if (roomCells != null) {
                val roomBitmap = if (robotPose.isNullOrEmpty()) {
                    MapTileView.createFilteredBitmap(roomCells, Point(roomSize.x, roomSize.y))
                } else {
                    MapTileView.createDimmedBitmap(roomCells, Point(roomSize.x, roomSize.y), HashMap(robotPose))
                }
                // The partition grid's top-left corner is its largest y.
                val bounds = rooms.bounds
                val topLeft = toBitmap(bounds.left, bounds.bottom)
                val bottomRight = toBitmap(bounds.right, bounds.top)
                canvas.drawBitmap(roomBitmap, null, RectF(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y), cellPaint)
            }
        }

        val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = max(1f, scale / 2f)
            color = Color.argb(255, 50, 208, 180)
        }
        val track = Path()
        var newSegment = true
        collaboratedRegions?.forEach { point ->
            if (point.x > 10000 && point.y > 10000) {
                newSegment = true
                return@forEach
            }
            val p = toBitmap(point.x, point.y)
            if (newSegment) track.moveTo(p.x, p.y) else track.lineTo(p.x, p.y)
            newSegment = false
        }
        canvas.drawPath(track, trackPaint)

        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = max(1f, scale / 2f)
        }
        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
        regions?.forEach { region ->
            if (region.points.size < 3) return@forEach
            val path = Path()
            region.points.forEachIndexed { i, point ->
                val p = toBitmap(point.x, point.y)
                if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
            }
            path.close()
            val sweep = region.type == RegionType.SWEEP
            strokePaint.color = if (sweep) Color.argb(255, 94, 153, 255) else Color.argb(255, 255, 81, 110)
            fillPaint.color = if (sweep) Color.argb(76, 94, 153, 255) else Color.argb(76, 255, 81, 110)
            canvas.drawPath(path, fillPaint)
            canvas.drawPath(path, strokePaint)
        }

        strokePaint.color = Color.argb(255, 255, 81, 110)
        virtualWalls?.forEach { wall ->
            val start = toBitmap(wall.start.x, wall.start.y)
            val end = toBitmap(wall.end.x, wall.end.y)
            canvas.drawLine(start.x, start.y, end.x, end.y, strokePaint)
        }

        // Both coordinates at 88888 or above mean the robot has no dock position.
        if (dockPose != null && (dockPose.x < 88888f || dockPose.y < 88888f)) {
            BitmapFactory.decodeResource(context.resources, R.mipmap.activity_device_dock)?.let { dock ->
                val p = toBitmap(dockPose.x, dockPose.y)
                canvas.drawBitmap(dock, p.x - dock.width / 2f, p.y - dock.height / 2f, null)
            }
        }

        if (isBlackTheme) {
            BitmapFactory.decodeResource(context.resources, R.mipmap.share_map_app_logo)?.let { logo ->
                canvas.drawBitmap(logo, (bitmap.width - logo.width).toFloat(), (bitmap.height - logo.height).toFloat(), null)
            }
        }
        return bitmap
    }

    /**
     * The device screen's names for [render]'s arguments, in the same order.
     */
    fun renderShareBitmap(
        context: Context,
        map: MapData,
        virtualMap: MapData?,
        dock: DockPose?,
        virtualWalls: List<PhysicalPosition>?,
        regions: List<RegionModel>?,
        robotTracks: List<MapPoint>?,
        isWatermark: Boolean,
        smartSweepArea: Map<Int, Int>?,
        isDrawingMapVisible: Boolean
    ): Bitmap? = render(
        context, map, virtualMap, dock, virtualWalls, regions, robotTracks, isWatermark,
        smartSweepArea, isDrawingMapVisible
    )

    /**
     * The smallest rect of cells (logical pixels) holding every non-zero cell; null when all are 0.
     */
    private fun knownCells(cells: ByteArray, width: Int, height: Int): Rect? {
        var left = width
        var top = height
        var right = -1
        var bottom = -1
        for (y in 0 until height) {
            for (x in 0 until width) {
                if (cells[y * width + x].toInt() == 0) continue
                left = min(left, x)
                top = min(top, y)
                right = max(right, x)
                bottom = max(bottom, y)
            }
        }
        return if (right < 0) null else Rect(left, top, right + 1, bottom + 1)
    }
}
