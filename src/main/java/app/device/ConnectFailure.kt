/*
 * Names the two failure reasons that MqttConnectException carries for a failed connect.
 */
package app.device

enum class ConnectFailure {
  UNABLE_TO_CONNECT_BROKER,
  INVALID_REFRESH_TOKEN
}
