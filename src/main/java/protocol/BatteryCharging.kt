package protocol

import app.model.DeviceData
import app.model.EventType

/**
 * BATTERY_IS_CHARGING.
 */
class BatteryCharging(val charging: Boolean) : DeviceData(EventType.BATTERY_IS_CHARGING)
