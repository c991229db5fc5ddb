package protocol

import app.map.DockPose
import app.model.DeviceData
import app.model.EventType
import org.json.JSONObject

/**
 * DOCK_POSE: where the charging dock is, with the keys of POSE.
 */
class DockPoseEvent(val pose: DockPose) : DeviceData(EventType.DOCK_POSE) {
    companion object {
        /**
         * A missing key throws, which drops the report.
         */
        fun parse(obj: JSONObject): DockPoseEvent = DockPoseEvent(
            DockPose(
                obj.getDouble("x").toFloat(), obj.getDouble("y").toFloat(), obj.getDouble("z").toFloat(),
                obj.getDouble("yaw").toFloat(), obj.getDouble("roll").toFloat(), obj.getDouble("pitch").toFloat()
            )
        )
    }
}
