/*
 * Host-activity callback, invoked by VoiceChangeFragment once its result dialog is confirmed.
 */
package app.voice

interface VoiceChangeConfirmListener {
    fun onConfirmed()
}
