package protocol

import app.model.DeviceData
import app.model.EventType

/**
 * BOARD_TEMPERATURE in degrees Celsius.
 */
class BoardTemperature(val temperature: Double) : DeviceData(EventType.BOARD_TEMPERATURE)
