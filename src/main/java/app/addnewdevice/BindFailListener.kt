package app.addnewdevice

/**
 * Retry action for bind failures.
 */
interface BindFailListener {
    /**
     * Sent when BindFailFragment's retry button is tapped by the user.
     */
    fun onBindFailRetry()
}
