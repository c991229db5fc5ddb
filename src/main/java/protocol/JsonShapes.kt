package protocol

import app.map.MapPoint
import app.map.PhysicalPosition
import org.json.JSONArray

// The JSON shapes several reports share, the same ones the app sends: a point is [x, y], a
// segment [[sx, sy], [ex, ey]], and a choice of areas [{"id": int, "number": int}].

internal fun JSONArray.toMapPoint(): MapPoint = MapPoint(getDouble(0).toFloat(), getDouble(1).toFloat())

internal fun JSONArray.toMapPoints(): List<MapPoint> = (0 until length()).map { getJSONArray(it).toMapPoint() }

internal fun JSONArray.toSegments(): List<PhysicalPosition> = (0 until length()).map {
    val pair = getJSONArray(it)
    PhysicalPosition(start = pair.getJSONArray(0).toMapPoint(), end = pair.getJSONArray(1).toMapPoint())
}

/**
 * Area id to number of passes.
 */
internal fun JSONArray.toAreaCounts(): Map<Int, Int> = (0 until length()).associate {
    val area = getJSONObject(it)
    area.getInt("id") to area.optInt("number", 1)
}
