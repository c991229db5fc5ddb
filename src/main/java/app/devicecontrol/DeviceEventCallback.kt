/*
 * Callback interface with one method that hands a DeviceEvent to its implementer.
 */
package app.devicecontrol

import app.device.DeviceEvent

interface DeviceEventCallback {
    fun onEventReceived(deviceEvent: DeviceEvent)
}
