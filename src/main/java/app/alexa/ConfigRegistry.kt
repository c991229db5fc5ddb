package app.alexa

/**
 * The lowest (or highest) robot firmware each feature needs. Callers compare the robot's version
 * with these and treat null as "no bound". This build carries no bounds, so every value is null
 * and no feature is held back by the firmware version.
 */
class ConfigRegistry private constructor() {

    // Schedules
    val minimumFirmwareVersion: String? = null
    val maximumFirmwareVersion: String? = null

    // Sweep tasks with a water box
    val minFirmwareVersion: String? = null

    // Voice packs
    fun getMinVersion(): String? = null
    fun getMaxVersion(): String? = null

    // Loading a saved map
    fun getRequiredFirmwareVersion(): String? = null

    // Firmware update
    fun preferredVersion(): String? = null

    // Consumables
    val minimumFirmware: String? = null
    val recommendedFirmware: String? = null
    val stableFirmware: String? = null
    val betaFirmware: String? = null
    val alphaFirmware: String? = null

    // Wi-Fi setup: what the robot's provisioning service understands
    val requiredWifiVersion: String? = null
    val requiredWifiVersionAllowWifiScan: String? = null
    val requiredWifiVersionSendUserLocale: String? = null
    val requiredWifiVersionSendDeviceType: String? = null
    val requiredWifiVersionSendTimeZone: String? = null

    companion object {
        @JvmField
        val instance: ConfigRegistry = ConfigRegistry()

        fun getInstance(): ConfigRegistry = instance
    }
}
