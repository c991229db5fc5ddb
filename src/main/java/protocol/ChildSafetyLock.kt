package protocol

import app.model.DeviceData
import app.model.EventType

/**
 * CHILD_SAFETY_LOCK: the robot's buttons are locked (kid mode).
 */
class ChildSafetyLock(val enabled: Boolean) : DeviceData(EventType.CHILD_SAFETY_LOCK)
