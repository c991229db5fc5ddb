package protocol

import app.model.DeviceData
import app.model.DeviceState
import app.model.EventType

/**
 * ROBOT_STATUS (and the answer to HELLO): the robot's state as one int. The table below is the
 * whole code list; the link states (OFFLINE, CONNECTING, ONLINE, UNKNOWN) are the app's own and
 * have no code.
 */
class RobotStatus(val state: DeviceState) : DeviceData(EventType.ROBOT_STATUS) {
    fun value(): Int = CODES.getValue(state)

    companion object {
        private val CODES = mapOf(
            DeviceState.IDLE to 0,
            DeviceState.SWEEPING to 1,
            DeviceState.SWEEPING_PAUSED to 2,
            DeviceState.SWEEP_SPOT to 3,
            DeviceState.SWEEP_SPOT_PAUSED to 4,
            DeviceState.REGION_SWEEP to 5,
            DeviceState.REGION_SWEEP_PAUSED to 6,
            DeviceState.SMART_SWEEP to 7,
            DeviceState.SMART_SWEEP_PAUSE to 8,
            DeviceState.DRAWING_SWEEP to 9,
            DeviceState.DRAWING_SWEEP_PAUSED to 10,
            DeviceState.AUTO_EXPLORING to 11,
            DeviceState.AUTO_EXPLORING_PAUSED to 12,
            DeviceState.EDGE_SWEEPING to 13,
            DeviceState.EDGE_SWEEPING_PAUSED to 14,
            DeviceState.BACK_HOME to 15,
            DeviceState.BACK_HOME_PAUSED to 16,
            DeviceState.BACK_TO_CHARGE to 17,
            DeviceState.CHARGING_FOR_SWEEP to 18,
            DeviceState.CHARGING to 19,
            DeviceState.BATTERY_FULL to 20,
            DeviceState.MANUAL_MOVE to 21,
            DeviceState.RECOVER_LOCALIZATION to 22,
            DeviceState.FIRMWARE_UPDATING to 23,
            DeviceState.SPEECH_UPDATING to 24
        )

        /**
         * Unknown codes give null.
         */
        fun parse(value: Int): RobotStatus? =
            CODES.entries.firstOrNull { it.value == value }?.let { RobotStatus(it.key) }
    }
}
