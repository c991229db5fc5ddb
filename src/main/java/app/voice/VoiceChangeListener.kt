/*
 * Voice-change callbacks with empty defaults, so implementers override only what they need.
 */
package app.voice

import app.device.ConfigResult

interface VoiceChangeListener {
    fun onResult(result: ConfigResult) = Unit
    fun onVolumeChanged(volume: Int) {}
}
