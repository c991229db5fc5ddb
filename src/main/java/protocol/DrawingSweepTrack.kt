package protocol

import app.map.MapPoint
import app.model.DeviceData
import app.model.EventType
import org.json.JSONObject

/**
 * DRAWING_SWEEP_TRACK: the paths of the drawing the robot follows, {"id": int, "track":
 * [[[x, y], ...], ...]}. Sent after START_DRAWING_SWEEP and on GET_SWEEP_DRAWING id.
 */
class DrawingSweepTrack(val id: Int, val tracks: List<List<MapPoint>>) : DeviceData(EventType.DRAWING_SWEEP_TRACK) {
    companion object {
        fun parse(obj: JSONObject): DrawingSweepTrack? {
            val track = obj.getJSONArray("track")
            return DrawingSweepTrack(obj.getInt("id"), (0 until track.length()).map { track.getJSONArray(it).toMapPoints() })
        }
    }
}
