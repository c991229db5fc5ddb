/*
 * Receives the SSID of each Wi-Fi scan result, so names may repeat.
 */
package app.device

interface WifiScanListener {
    fun onWifiScanResults(ssidList: List<String>)
}
