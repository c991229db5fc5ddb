/*
 * Lets the implementer move forward or back from the Wi-Fi step.
 */
package app.addnewdevice

interface WifiStepListener {
    fun onWifiStepNext()
    fun onWifiStepBack()
}
