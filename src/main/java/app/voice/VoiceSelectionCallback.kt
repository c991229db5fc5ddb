/*
 * Module-internal callback reporting the id of the selected voice.
 */
package app.voice

internal interface VoiceSelectionCallback {
    fun onVoiceSelected(voiceId: String)
}
