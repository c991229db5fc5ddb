package protocol

import app.model.DeviceData
import app.model.EventType

/**
 * BATTERY_PERCENTAGE: 0 to 100.
 */
class BatteryPercentage(val percentage: Int) : DeviceData(EventType.BATTERY_PERCENTAGE)
