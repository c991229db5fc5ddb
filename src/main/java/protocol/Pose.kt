package protocol

import app.map.DockPose
import app.model.DeviceData
import app.model.EventType

/**
 * POSE: where the robot is, {"x","y","z","yaw","roll","pitch"} (metres, radians).
 */
class Pose(val pose: DockPose) : DeviceData(EventType.POSE)
