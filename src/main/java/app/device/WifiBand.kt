package app.device

/**
 * Wi-Fi radio band.
 */
enum class WifiBand {
    /**
     * Chosen by WifiScanner.getBand from frequency; UNKNOWN covers anything outside both ranges.
     */
    TYPE_2_4_G,
    TYPE_5_G,
    UNKNOWN,
}
