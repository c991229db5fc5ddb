package app.robohome.devicepresenter

/**
 * The jobs of the more-function panel (VacuumMoreFuncWidget); MoreFuncCell says which cell starts
 * which.
 */
interface MoreFuncDelegate {
    fun startSpotClean()

    fun startVirtualWallEdit()

    fun startForbiddenAreaEdit()

    fun startRegionSweep()

    fun startDrawingSweep()

    fun startSmartPartition()

    fun startManualControl()

    /** Auto-explore: asks for confirmation first. */
    fun showConfirmDialog()

    /** Edge sweep: starts it when the firmware supports it, else offers the firmware update. */
    fun checkFirmwareUpdate()
}
