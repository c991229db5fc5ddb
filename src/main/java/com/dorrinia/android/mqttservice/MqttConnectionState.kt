package com.dorrinia.android.mqttservice

/**
 * Connection state of an MQTT client (MqttClientImpl, MqttServiceClient).
 */
enum class MqttConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED
}
