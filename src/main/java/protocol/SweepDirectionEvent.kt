/*
 * Wraps the robot's sweep direction number in an event; parse returns null when no SweepDirection
 * has that value.
 */
package protocol

import app.model.DeviceData
import app.model.EventType
import app.model.SweepDirection

/**
 * SWEEP_DIRECTION: the SweepDirection value the robot uses.
 */
class SweepDirectionEvent(val direction: SweepDirection) : DeviceData(EventType.SWEEP_DIRECTION) {
    companion object {
        fun parse(value: Int): SweepDirectionEvent? =
            SweepDirection.values().firstOrNull { it.value() == value }?.let { SweepDirectionEvent(it) }
    }
}
