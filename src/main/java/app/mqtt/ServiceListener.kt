package app.mqtt

import app.service.ServiceClient

interface ServiceListener {
    fun onClientReady(client: ServiceClient?)
    fun onStateChanged(connected: Boolean, caller: MqttCallback?)
}
