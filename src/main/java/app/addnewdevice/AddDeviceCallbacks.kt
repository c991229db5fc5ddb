package app.addnewdevice

import app.device.ConnectErrorCode

/**
 * Callbacks of the add-new-device flow.
 */
interface AddDeviceCallbacks {
    fun onScanDone()

    fun onBindFailed(error: ConnectErrorCode)

    fun onWifiListReady(wifiList: List<String>)
}
