/*
 * Receives an MqttClient connection's success, or its failure with an authentication flag.
 */
package app.mqtt

interface ConnectionListener {
    fun onConnected(client: MqttClient)
    fun onConnectResult(bAuthFailed: Boolean, client: MqttClient)
}
