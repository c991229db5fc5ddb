/*
 * Enumerates three playback states: playing, stopped and paused, in that ordinal order.
 */
package app.sweep

enum class PlaybackState {
    Playing, Stopped, Paused
}
