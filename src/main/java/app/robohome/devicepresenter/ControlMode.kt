package app.robohome.devicepresenter

/**
 * What the map-edit panel under the map offers, and with it what a tap on the map does. The
 * device screen keeps the panel and the map view in the same mode.
 */
enum class ControlMode {
    NONE,
    VIRTUAL_WALL,
    REGION_NON_CHOSEN,
    REGION_CHOSEN,
    DRAWING_SWEEP,
    DRAWING_SWEEP_ADD,
    DRAWING_SWEEP_PICTURE,
    SMART_PARTITION,
    SMART_PARTITION_EDIT,
    SMART_PARTITION_AREA_CHOOSE,
    SMART_PARTITION_AREA_LABEL,
    SMART_PARTITION_RECLAC
}
