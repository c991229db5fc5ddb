package app.addnewdevice

/**
 * Prereq completion action when Bluetooth and GPS are ready.
 */
interface BluetoothGpsListener {
    /**
     * Sent only after Bluetooth and a location provider are both enabled.
     */
    fun onBluetoothGpsReady()
}
