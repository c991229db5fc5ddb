/*
 * Receives subscription outcomes, incoming MQTT messages and delivery confirmations from an
 * MqttClient.
 */
package app.mqtt

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttMessage

interface MqttCallback {
    fun onSubscribeResult(bSuccess: Boolean)
    fun onMessage(message: MqttMessage)
    fun onDelivered(token: IMqttDeliveryToken)
}
