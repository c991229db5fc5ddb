package app.addnewdevice

/**
 * Callback for Wi-Fi list selection actions.
 */
interface SelectWifiListener {
    /**
     * ssid is empty when the last row or an unplaced view is tapped.
     */
    fun onWifiSelected(ssid: String)
}
