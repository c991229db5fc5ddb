/*
 * Covers the sweep layer of the map with child tile views, each 512 logical units square, creating
 * them on demand as areas are updated. updateTilesForRect works out which tile indices a dirty
 * rectangle touches, gets or creates each tile and passes the rectangle on. Every invalidate lays
 * each tile out again from its index and applies the current scale, rotation pivot and rotation.
 * Tiles persist in the list until clearTiles removes them all.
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
class SweepMapView(context: Context, mapData: WeakReference<MapData>,
                   private val sweepMapData: WeakReference<MapData>)
    : BaseMapView(context, mapData)
{
    private val tiles = mutableListOf<MapTileView>()

    init {
        setWillNotDraw(false)
        setBackgroundColor(Color.TRANSPARENT)
    }

    companion object {
        private const val TILE_SIZE = 512
    }

    /**
     * For non-negative values this rounds up, so 700 units give 2 tiles.
     */
    private fun ceilTileIndex(point: Point) : Point {
        val x = ceil(point.x / TILE_SIZE.toDouble()).toInt()
        val y = ceil(point.y / TILE_SIZE.toDouble()).toInt()
        return Point(x, y)
    }

    /**
     * The floor division means -1 maps to tile -1, not 0.
     */
    private fun floorTileIndex(point: Point) : Point {
        val x = floor(point.x / TILE_SIZE.toDouble()).toInt()
        val y = floor(point.y / TILE_SIZE.toDouble()).toInt()
        return Point(x, y)
    }

    /**
     * Tiles are found by linear search on their index. A new tile at index (2, 1) gets logical
     * bounds (1024, 512, 1536, 1024) and is laid out at once, so it appears correctly before the
     * next invalidate.
     */
    private fun getOrCreateTile(index: Point): MapTileView {
        val it = tiles.find { tile -> tile.index == index }
        if (it != null)
            return it

        // offset index to get position
        val x = index.x * TILE_SIZE
        val y = index.y * TILE_SIZE
        val bounds = Rect(x, y, x + TILE_SIZE, y + TILE_SIZE)

        val tile = MapTileView(context, sweepMapData, index, bounds, mapScale, MapLayerType.SWEEP_MAP)
        tiles.add(tile)
        addView(tile)

        val f = layoutRectForLogicalRect(bounds)
        tile.layout(f.left.roundToInt(), f.top.roundToInt(), f.right.roundToInt(), f.bottom.roundToInt())

        return tile
    }

    override fun invalidate() {
        super.invalidate()

        val rotation = layoutOffset
        for (tile in tiles) {
            val index = tile.index
            val x = index.x * TILE_SIZE
            val y = index.y * TILE_SIZE
            val logicalRect = Rect(x, y, x + TILE_SIZE, y + TILE_SIZE)

            val f = layoutRectForLogicalRect(logicalRect, rotation)
            tile.layout(f.left.roundToInt(), f.top.roundToInt(), f.right.roundToInt(), f.bottom.roundToInt())

            tile.updateScale(mapScale)
            // The pivot is in the tile's own coordinates. It points at the view centre shifted by
            // the map translation, so every tile rotates about the same map point and the tiles
            // stay aligned.
            tile.pivotX = width / 2 - tile.x + mapTranslation.x
            tile.pivotY = height / 2 - tile.y + mapTranslation.y
            tile.rotation = mapRotation.radiansToDegrees()
        }
    }

    fun clearTiles() {
        tiles.clear()
        removeAllViews()
    }

    fun updateTilesForRect(field: Rect) {
        // tile view as logical design (restore at 0 degree map image)
        val minTileIndex = floorTileIndex(Point(field.left, field.top))
        // Counting tiles from the size alone can fall one short when the rectangle straddles a
        // tile edge. The two checks below add that missing tile.
        val numberOfTiles = ceilTileIndex(Point(field.width(), field.height()))

        // check offset
        if (field.right >= (minTileIndex.x + numberOfTiles.x) * TILE_SIZE)
            // For example, left 1000 and right 1100 give a start index of 1 and a width count of
            // 1. Since 1100 ≥ 1024, the count becomes 2, so tiles 1 and 2 cover the rectangle.
            numberOfTiles.x += 1
        if (field.bottom >= (minTileIndex.y + numberOfTiles.y) * TILE_SIZE)
            numberOfTiles.y += 1

        // to see what parts of this area are dirty.
        for (ty in 0 until numberOfTiles.y) {
            val tileY = minTileIndex.y + ty
            for (tx in 0 until numberOfTiles.x) {
                val tileX = minTileIndex.x + tx
                val tile = getOrCreateTile(Point(tileX, tileY))
                // Every tile touched by the rectangle receives the whole rectangle, not only its
                // own part.
                tile.updateArea(field)
            }
        }

        invalidate()
    }
}
