/*
 * Wraps the robot's fan mode number in an event; parse returns null when no FanMode has that
 * value.
 */
package protocol

import app.model.DeviceData
import app.model.EventType
import app.model.FanMode

/**
 * SWEEP_FAN_MODE: the FanMode value the robot uses.
 */
class SweepFanModeEvent(val mode: FanMode) : DeviceData(EventType.SWEEP_FAN_MODE) {
    companion object {
        fun parse(value: Int): SweepFanModeEvent? =
            FanMode.values().firstOrNull { it.value() == value }?.let { SweepFanModeEvent(it) }
    }
}
