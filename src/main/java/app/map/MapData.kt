package app.map

import android.graphics.Rect
import android.graphics.RectF
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Holds the latest grid of one map layer (explore, sweep or partition map) and converts between
 * map coordinates (metres, y up) and logical pixels (one per cell, y down, (0,0) at the top-left
 * cell). The map views read it from their tile threads, so the grid is swapped as a whole.
 */
class MapData {
    @Volatile
    private var map: SweepMap? = null

    fun update(sweepMap: SweepMap) {
        map = sweepMap
    }

    fun current(): SweepMap? = map

    fun clear() {
        map = null
    }

    /**
     * A grid with at least one cell is loaded.
     */
    val isReady: Boolean
        get() = map?.let { it.size.x > 0 && it.size.y > 0 } ?: false

    val origin: MapPoint
        get() = map?.origin?.copy() ?: MapPoint()

    val mapSize: MapSize
        get() = map?.size ?: MapSize(0, 0)

    /**
     * Metres per cell; (0, 0) without a grid.
     */
    val resolution: MapPoint
        get() = map?.resolution?.copy() ?: MapPoint()

    /**
     * The grid's extent in map coordinates: left/top at the origin, right/bottom at origin plus
     * size times resolution. Empty without a grid.
     */
    val bounds: RectF
        get() {
            val m = map ?: return RectF()
            return RectF(
                m.origin.x, m.origin.y,
                m.origin.x + m.size.x * m.resolution.x, m.origin.y + m.size.y * m.resolution.y
            )
        }

    /**
     * Middle of the grid in map coordinates; (0, 0) without a grid.
     */
    val center: MapPoint
        get() {
            val m = map ?: return MapPoint()
            return MapPoint(
                m.origin.x + m.size.x * m.resolution.x / 2,
                m.origin.y + m.size.y * m.resolution.y / 2
            )
        }

    /**
     * Map coordinate to logical pixel. For origin (-5, -5), 200 x 200 cells of 0.05 m, the point
     * (0, 0) gives (100, 100) and (-5, -5) gives (0, 200). (0, 0) without a grid.
     */
    fun coordinateToPixel(x: Float, y: Float): MapPoint {
        val m = map ?: return MapPoint()
        if (m.resolution.x == 0f || m.resolution.y == 0f) return MapPoint()
        return MapPoint(
            (x - m.origin.x) / m.resolution.x,
            m.size.y - (y - m.origin.y) / m.resolution.y
        )
    }

    /**
     * Logical pixel to map coordinate, the inverse of [coordinateToPixel].
     */
    fun pixelToCoordinate(pixel: MapPoint): MapPoint {
        val m = map ?: return MapPoint()
        return MapPoint(
            m.origin.x + pixel.x * m.resolution.x,
            m.origin.y + (m.size.y - pixel.y) * m.resolution.y
        )
    }

    /**
     * The logical pixels a rect of map coordinates covers, rounded outwards. [bounds] gives
     * (0, 0, size.x, size.y).
     */
    fun toLogicalRect(rect: RectF): Rect {
        val a = coordinateToPixel(rect.left, rect.top)
        val b = coordinateToPixel(rect.right, rect.bottom)
        return Rect(
            floor(min(a.x, b.x)).toInt(), floor(min(a.y, b.y)).toInt(),
            ceil(max(a.x, b.x)).toInt(), ceil(max(a.y, b.y)).toInt()
        )
    }

    /**
     * Logical rect of a whole grid of the given size.
     */
    fun rectFor(size: MapSize): Rect = Rect(0, 0, size.x, size.y)

    /**
     * Value of the cell at a logical pixel; 0 outside the grid or without one.
     */
    fun tileTypeAt(x: Int, y: Int): Byte {
        val m = map ?: return 0
        return cellAt(m, x, y)
    }

    /**
     * Cells of a logical rect, row by row (area.width() x area.height() bytes), 0 where the rect
     * leaves the grid. Null without a grid.
     */
    fun getTileData(area: Rect): ByteArray? {
        val m = map ?: return null
        val left = min(area.left, area.right)
        val top = min(area.top, area.bottom)
        val width = Math.abs(area.width())
        val height = Math.abs(area.height())
        val out = ByteArray(width * height)
        for (row in 0 until height) {
            for (col in 0 until width) {
                out[row * width + col] = cellAt(m, left + col, top + row)
            }
        }
        return out
    }

    private fun cellAt(m: SweepMap, x: Int, y: Int): Byte {
        if (x < 0 || y < 0 || x >= m.size.x || y >= m.size.y) return 0
        // Pixel rows run down from the top while data rows run up from the origin.
        val index = (m.size.y - 1 - y) * m.size.x + x
        return if (index < m.data.size) m.data[index] else 0
    }
}
