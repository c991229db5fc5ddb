package app.device

/**
 * The steps of WifiProvisioner, in the order it goes through them.
 */
internal enum class SetupStep {
  NONE,
  FETCHING_BASIC_DATA,
  WAITING_SET_WIFI,
  WRITING_WIFI_AUTH_INFO,
  WAITING_CONNECT_RESULT
}
