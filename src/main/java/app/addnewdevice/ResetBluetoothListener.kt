package app.addnewdevice

/**
 * Reset action for Bluetooth instructions.
 */
interface ResetBluetoothListener {
    /**
     * Sent when ResetBluetoothFragment's button is tapped by the user.
     */
    fun onResetConfirm()
}
