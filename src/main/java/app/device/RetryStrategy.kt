package app.device

/**
 * A timer-driven policy that keeps a device's connection alive (ReconnectScheduler,
 * ConnectionRetryer, ConnectionWatchdog). The controller starts it, stops it, and resets its count
 * whenever the robot is heard from.
 */
interface RetryStrategy {
    fun start()

    fun stop()

    fun resetRetries()
}
