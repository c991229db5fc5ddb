package app.addnewdevice

/**
 * Confirm action for bind tips.
 */
interface BindTipListener {
    /**
     * Sent when BindTipFragment's confirm button is tapped by the user.
     */
    fun onBindTipConfirm()
}
