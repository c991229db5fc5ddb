package app.robohome.devicepresenter

/**
 * The edit the device screen is in (the screen's editMode). NONE is the normal screen; each other
 * value is one of the more-panel jobs that take over the map.
 */
enum class ManualControlMode {
    NONE,
    SPOT,
    VIRTUAL_WALL,
    FORBIDDEN_AREA,
    SWEEP_AREA,
    DRAW_PATH,
    SMART_PARTITION,
    MANUAL_CONTROL
}
