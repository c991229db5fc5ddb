package app.robohome.devicepresenter

/**
 * The manual-drive panel (VacuumManualControlWidget).
 */
interface ManualControlDelegate {
    /**
     * The steering wheel moved. direction: 0 forward, 1 turn left, 2 turn right, 3 backward; x and
     * y are the wheel's offset; isStart is false only for a pure turn (exactly -90 or 90 degrees).
     */
    fun onSteering(direction: Int, x: Double, y: Double, isStart: Boolean)

    fun onBackHomeRequested()

    /** Leaves manual control. */
    fun onBackClicked()
}
