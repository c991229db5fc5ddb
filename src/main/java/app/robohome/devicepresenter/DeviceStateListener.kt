package app.robohome.devicepresenter

/**
 * The OK and cancel bar shown while an edit takes over the map (DeviceOperationConfirmWidget).
 */
interface DeviceStateListener {
    /** OK: carry out the edit (start the spot clean, save the walls, ...). */
    fun confirmOperation()

    /** Cancel: step back from the edit. */
    fun cancelOperation()
}
