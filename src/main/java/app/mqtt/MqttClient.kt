/*
 * Declares subscribe, unsubscribe and publish on MQTT topics, defaulting to QoS 0 and unretained
 * messages; publish may return null.
 */
package app.mqtt

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken

interface MqttClient {
    fun subscribe(topic: String, qos: Int = 0, callback: MqttCallback)
    fun unsubscribe(topic: String)
    fun publish(
        topic: String,
        payload: String,
        qos: Int = 0,
        retained: Boolean = false,
        callback: MqttCallback
    ): IMqttDeliveryToken?
}
