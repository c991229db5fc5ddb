package app.map

/**
 * A point on the map: map coordinates in metres, or logical map pixels (cells), depending on
 * where it is used.
 */
data class MapPoint(var x: Float = 0f, var y: Float = 0f)
