/*
 * Immutable event record naming a device and carrying a message; equality compares all three
 * fields.
 */
package app.device

data class DeviceEventSubject(
    private val deviceId: String,
    val deviceName: String,
    val msg: String,
) {
    override fun toString(): String = "DeviceEventSubject(deviceId=$deviceId, deviceName=$deviceName, msg=$msg)"
}
