package app.map

/**
 * A line segment in map coordinates: a virtual wall or a smart door. id keeps its default of 0
 * for segments made in the app.
 */
data class PhysicalPosition(val id: Int = 0, var start: MapPoint, var end: MapPoint) {
    fun startX(): Float = start.x

    fun startY(): Float = start.y

    fun endX(): Float = end.x

    fun endY(): Float = end.y
}
