package app.addnewdevice

/**
 * Confirm action for bind success.
 */
interface BindSuccessListener {
    /**
     * Sent when BindSuccessFragment's confirm button is tapped by the user.
     */
    fun onBindSuccessConfirm()
}
