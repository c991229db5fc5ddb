/*
 * Carries a ConnectFailure reason for a failed MQTT connect, with a fixed message.
 */
package app.device

class MqttConnectException(val reason: ConnectFailure) : Exception("Mqtt Connect Exception")
