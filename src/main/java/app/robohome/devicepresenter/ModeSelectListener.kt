package app.robohome.devicepresenter

/**
 * The operation bar of SDP models (SDPOperationWidget).
 */
interface ModeSelectListener {
    fun onBackHomeRequested()

    fun onSpotMoveRequested()

    /** The steering wheel moved; the same contract as ManualControlDelegate.onSteering. */
    fun onDirection(direction: Int, x: Double, y: Double, isStart: Boolean)
}
