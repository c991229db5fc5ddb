package protocol

import app.model.DeviceData
import app.model.EventType

/**
 * SWEEP_TIME: how long the current run has cleaned, in minutes.
 */
class SweepTime(val time: Float) : DeviceData(EventType.SWEEP_TIME)
