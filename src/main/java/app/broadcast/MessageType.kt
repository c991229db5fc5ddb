/*
 * Two kinds of message: from devices, and broadcasts.
 */
package app.broadcast

enum class MessageType {
    DeviceMessage,
    BroadcastMessage
}
