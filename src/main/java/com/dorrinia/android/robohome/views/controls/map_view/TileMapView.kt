/*
 * Renders the explored map as a grid of 512-pixel square child tile views, created lazily as
 * regions are redrawn. invalidateRegion turns a logical-pixel rectangle into the tile indices it
 * touches. It fetches or adds each of those tiles, passes it the rectangle and redraw mode, then
 * calls invalidate. The overridden invalidate re-lays out every tile from the layout offset and
 * scale. It also sets each tile's pivot and rotation so the whole grid turns about the map center.
 * Since the base setters call invalidate, every zoom, pan or rotation reaches all tiles.
 */
package com.dorrinia.android.robohome.views.controls.map_view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import app.alexa.radiansToDegrees
import app.map.MapData
import java.lang.ref.WeakReference
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

@SuppressLint("ViewConstructor")
class TileMapView(context: Context, mapData: WeakReference<MapData>) :
    BaseMapView(context, mapData) {

    /**
     * MapTileView collection used for rendering map tiles.
     */
    private val tiles = ArrayList<MapTileView>()

    /**
     * Rounds up, so it counts how many tiles a length needs: a length of 600 gives 2.
     */
    private fun ceilIndex(point: Point): Point {
        val xx = ceil(point.x / TILE_SIZE.toDouble()).toInt()
        val yy = ceil(point.y / TILE_SIZE.toDouble()).toInt()
        return Point(xx, yy)
    }

    /**
     * Flooring keeps negative pixels in the right tile: -1 gives index -1, 511 gives 0 and 512
     * gives 1.
     */
    private fun floorIndex(point: Point): Point {
        val xx = floor(point.x / TILE_SIZE.toDouble()).toInt()
        val yy = floor(point.y / TILE_SIZE.toDouble()).toInt()
        return Point(xx, yy)
    }

    /**
     * Locate and return or create a tile with specified index.
     */
    private fun getOrCreateTile(index: Point): MapTileView {
        // Linear search by index. At most one tile exists per index, because a tile is added only
        // when none matches.
        var res: MapTileView? = null
        for (t in tiles) {
            if (t.index == index) {
                res = t
                break
            }
        }

        if (res == null) {
            val tileRect = Rect(
                TILE_SIZE * index.x, TILE_SIZE * index.y,
                TILE_SIZE * index.x + TILE_SIZE,
                TILE_SIZE * index.y + TILE_SIZE
            )

            res = MapTileView(
                context, mapData, index, tileRect, mapScale, MapLayerType.EXPLORE_MAP
            )
            tiles.add(res)
            addView(res)

            // The new tile is placed at once from the current layout offset. Its rotation and
            // pivot are set on the next invalidate, which invalidateRegion calls.
            val layout = layoutRectForLogicalRect(tileRect)
            res.layout(
                layout.left.roundToInt(),
                layout.top.roundToInt(),
                layout.right.roundToInt(),
                layout.bottom.roundToInt()
            )
        }

        return res
    }

    init {
        this.setWillNotDraw(false)
        this.setBackgroundColor(Color.TRANSPARENT)
    }

    override fun invalidate() {
        super.invalidate()
        val layoutOffset = this.layoutOffset

        tiles.forEach { tile ->
            val r = Rect(
                TILE_SIZE * tile.index.x, TILE_SIZE * tile.index.y,
                TILE_SIZE * tile.index.x + TILE_SIZE,
                TILE_SIZE * tile.index.y + TILE_SIZE
            )

            val rect = layoutRectForLogicalRect(r, layoutOffset)

            tile.layout(rect.left.roundToInt(), rect.top.roundToInt(), rect.right.roundToInt(), rect.bottom.roundToInt())
            tile.updateScale(mapScale)
            // The pivot is the map center in the tile's own coordinates, so all tiles rotated by
            // the same angle stay aligned.
            tile.pivotX = (width / 2 - tile.x + mapTranslation.x).toFloat()
            tile.pivotY = (height / 2 - tile.y + mapTranslation.y).toFloat()
            tile.rotation = mapRotation.radiansToDegrees()
        }
    }

    /**
     * Tiles are removed from both the list and the view hierarchy, so getOrCreateTile creates new
     * ones later.
     */
    fun clearTiles() {
        tiles.clear()
        removeAllViews()
    }

    /**
     * Invalidate a map region with the given redraw mode.
     */
    fun invalidateRegion(field: Rect, mode: RedrawMode) {
        val left = Point(field.left, field.top)
        val leftIndex = floorIndex(left)
        val sizeIndex = ceilIndex(Point(field.width(), field.height()))

        // Example: a field spanning 500..1100 by 0..300 gives start (0,0) and size (2,1). Right
        // 1100 reaches 1024, so size x becomes 3, covering tiles 0 to 2. Bottom 300 is below 512,
        // so one row is enough.
        if (field.right >= TILE_SIZE * (leftIndex.x + sizeIndex.x))
            sizeIndex.x++
        if (field.bottom >= TILE_SIZE * (leftIndex.y + sizeIndex.y))
            sizeIndex.y++

        for (y in 0 until sizeIndex.y) {
            val yi = leftIndex.y + y
            for (x in 0 until sizeIndex.x) {
                val xi = leftIndex.x + x
                val tile = getOrCreateTile(Point(xi, yi))
                tile.updateArea(field, mode = mode)
            }
        }

        // Lays out and rotates any newly created tiles together with the existing ones.
        invalidate() // Update layouting
    }

    companion object {
        /**
         * Edge length of a map tile in logical pixels.
         */
        private const val TILE_SIZE = 512
    }
}
