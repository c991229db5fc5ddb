package app.map

/**
 * Size of a map grid in cells: x columns by y rows.
 */
data class MapSize(val x: Int, val y: Int)
