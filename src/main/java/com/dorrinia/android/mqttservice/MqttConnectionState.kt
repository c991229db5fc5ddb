package com.dorrinia.android.mqttservice

/**
 * Where an MQTT client's link to its broker stands. A client only starts a connect from
 * DISCONNECTED, and goes back there on failure, on a lost connection or on disconnect.
 */
enum class MqttConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED
}
