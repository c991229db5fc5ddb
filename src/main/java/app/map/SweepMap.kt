package app.map

/**
 * One decoded map grid: origin is the map coordinate of the grid's first cell, size the grid in
 * cells, resolution the metres per cell on each axis, timestamp when it was decoded (ms). data
 * holds one byte per cell, row by row, the first row at origin.y.
 */
class SweepMap(
    val origin: MapPoint,
    val size: MapSize,
    val resolution: MapPoint,
    val timestamp: Long,
    val data: ByteArray
)
