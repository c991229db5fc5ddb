package app.map

/**
 * The target of a spot clean, in map coordinates (metres).
 */
data class MapSpot(val x: Float, val y: Float, val z: Float = 0f)
