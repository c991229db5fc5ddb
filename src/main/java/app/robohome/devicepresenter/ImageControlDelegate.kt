package app.robohome.devicepresenter

/**
 * The buttons of the map-edit panel (VacuumImageControlPanel). Which of them show depends on the
 * panel's ControlMode.
 */
interface ImageControlDelegate {
    fun onAddClicked()

    fun onDeleteClicked()

    fun onEditClicked()

    fun onNameClicked()

    fun onUploadPictureClicked()

    fun onAreaChooseClicked()

    fun onFanModeClicked()

    fun onMopModeClicked()

    fun onRecalcClicked()
}
