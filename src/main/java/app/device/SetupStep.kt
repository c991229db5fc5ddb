package app.device

/**
 * Private at top level, so these steps are visible only inside this file.
 */
private enum class SetupStep {
  NONE,
  FETCHING_BASIC_DATA,
  WAITING_SET_WIFI,
  WRITING_WIFI_AUTH_INFO,
  WAITING_CONNECT_RESULT
}
