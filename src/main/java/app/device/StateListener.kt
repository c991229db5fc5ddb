package app.device

/**
 * Listener for start, connect and disconnect events.
 */
interface StateListener {
    /**
     * All three callbacks are abstract; implementers must handle start, connect and disconnect.
     */
    fun onStarted()

    fun onConnect()

    fun onDisconnect()

    fun onConnectionLost()
}
