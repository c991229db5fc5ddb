/*
 * Reports a ready ServiceClient and connection-state changes to its implementer.
 */
package app.mqtt

import app.model.DeviceData as ServiceClient

interface ServiceListener {
    fun onClientReady(client: ServiceClient)
    fun onStateChanged(connected: Boolean, caller: MqttCallback)
}
