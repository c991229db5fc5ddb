package app.sweep

/**
 * Receives play, stop and seek events; seek carries an integer position.
 */
interface PlaybackCallback {
    fun onPlay()
    fun onStop()
    fun onSeek(position: Int)
}
