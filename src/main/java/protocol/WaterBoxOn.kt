package protocol

import app.model.DeviceData
import app.model.EventType

/**
 * WATER_BOX_ON: the mop's water box is fitted.
 */
class WaterBoxOn(val on: Boolean) : DeviceData(EventType.WATER_BOX_ON)
