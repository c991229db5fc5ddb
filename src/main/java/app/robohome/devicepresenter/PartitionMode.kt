package app.robohome.devicepresenter

/**
 * Which options the smart-area config widget shows for the selected room: its fan modes or its
 * mop modes.
 */
enum class PartitionMode {
    FAN_MODE,
    MOP_MODE
}
