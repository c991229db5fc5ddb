/*
 * Collects what is known about a Bluetooth device awaiting configuration; only the BluetoothDevice
 * is required, and every other field starts null and can be filled in later.
 */
package app.device

import android.bluetooth.BluetoothDevice
import java.util.UUID

data class PendingConfigDevice(
    val bluetooth: BluetoothDevice,
    var manufacturerId: Int? = null,
    var modelId: Int? = null,
    var manufacturerName: String? = null,
    var modelName: String? = null,
    var hardwareVersion: String? = null,
    var softwareVersion: String? = null,
    private var serialNumber: String? = null,
    var deviceId: UUID? = null,
    var deviceName: String? = null
)
