package app.robohome.devicepresenter

/**
 * Taps on the bottom operation bar (VacuumOperationWidget).
 */
interface OperationDelegate {
    /** The clean button: start, pause or resume, by the device state. */
    fun onCleanRequested()

    /** The back-home button: return to the dock, or pause or resume the return. */
    fun onBackHomeRequested()

    /** The more button: opens or closes the more-function panel. */
    fun toggleMoreFunction()
}
