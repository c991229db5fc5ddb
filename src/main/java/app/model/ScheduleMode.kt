package app.model

/**
 * What a schedule does, as its "task" string: the same action names the robot's tasks carry
 * (DeviceTask), a full sweep, a sweep of chosen regions or a smart sweep of chosen rooms.
 */
enum class ScheduleMode(val value: String) {
    SWEEP("SweepAction"),
    REGION("SweepRegionAction"),
    SMART("SmartSweepAction")
}
