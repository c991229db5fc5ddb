package app.device

import android.bluetooth.BluetoothDevice

/** Receiver of asynchronous BLE scan callbacks. */
interface ScanListener {
    /** A BLE device matching the service filter was found. */
    fun onDeviceFound(device: BluetoothDevice)

    /** The scan could not be started or aborted with an error. */
    fun onScanFailed()
}
