/*
 * Enumerates eight named error codes for device connection and setup failures.
 */
package app.device

enum class ConnectErrorCode {

    INVALID_DEVICE,

    UNABLE_TO_CONNECT_WIFI,

    INVALID_WIFI_AUTH_INFO,

    DEVICE_DATA_LOSS,

    INVALID_DEVICE_METADATA,

    API_REQUEST_FAILED,

    REQUIRE_RELOGIN,

    BIND_TIMEOUT

}
