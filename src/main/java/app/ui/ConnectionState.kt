/*
 * Names three connection states: online, connecting and offline.
 */
package app.ui

enum class ConnectionState {
    ONLINE, CONNECTING, OFFLINE
}
