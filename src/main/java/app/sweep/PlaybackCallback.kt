/*
 * Declares three listener hooks, one taking an integer seek position.
 */
package app.sweep

interface PlaybackCallback {
    fun onPlay()
    fun onStop2()
    fun onSeek(position: Int)
}
