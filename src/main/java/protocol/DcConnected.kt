package protocol

import app.model.DeviceData
import app.model.EventType

/**
 * DC_IS_CONNECTED: the robot sits on its powered dock.
 */
class DcConnected(val connected: Boolean) : DeviceData(EventType.DC_IS_CONNECTED)
