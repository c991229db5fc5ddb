package protocol

import app.model.DeviceData
import app.model.EventType

/**
 * SWEEP_AREA: how much the current run has cleaned, in square metres.
 */
class SweepArea(val area: Float) : DeviceData(EventType.SWEEP_AREA)
