package protocol

import app.map.MapPoint
import app.model.DeviceData
import app.model.EventType
import org.json.JSONObject

/**
 * ROBOTRACK: one page of the path the robot has driven in the current run, {"start": index of the
 * first point, "offset": the run the track belongs to (a new one restarts the track), "points":
 * [[x, y], ...]}. ROBO_TRACK n asks for the page starting at n.
 */
class RobotTrack(val points: List<MapPoint>, val start: Int, val offset: Int) : DeviceData(EventType.ROBOTRACK) {
    companion object {
        fun parse(obj: JSONObject): RobotTrack? =
            RobotTrack(obj.getJSONArray("points").toMapPoints(), obj.getInt("start"), obj.getInt("offset"))
    }
}
