package app.model

/**
 * What the robot is doing, as the device screens show it. OFFLINE, CONNECTING and ONLINE describe
 * the link; the rest are the robot's own states, each working state with its paused twin.
 */
enum class DeviceState {
    OFFLINE,
    CONNECTING,
    ONLINE,
    IDLE,
    CHARGING,
    BATTERY_FULL,
    CHARGING_FOR_SWEEP,
    BACK_TO_CHARGE,
    BACK_HOME,
    BACK_HOME_PAUSED,
    FIRMWARE_UPDATING,
    SPEECH_UPDATING,
    SWEEPING,
    SWEEPING_PAUSED,
    SWEEP_SPOT,
    SWEEP_SPOT_PAUSED,
    REGION_SWEEP,
    REGION_SWEEP_PAUSED,
    SMART_SWEEP,
    SMART_SWEEP_PAUSE,
    DRAWING_SWEEP,
    DRAWING_SWEEP_PAUSED,
    AUTO_EXPLORING,
    AUTO_EXPLORING_PAUSED,
    EDGE_SWEEPING,
    EDGE_SWEEPING_PAUSED,
    RECOVER_LOCALIZATION,
    MANUAL_MOVE,
    UNKNOWN
}
