/*
 * Names the two phases ReconnectScheduler moves between: connect retries and reboot polling.
 */
package app.device

enum class ReconnectState{ PREPARING, REBOOTING }
