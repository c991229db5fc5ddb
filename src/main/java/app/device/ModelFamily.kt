/*
 * Lists the cleaning-device families, each tagged with a string equal to its name.
 */
package app.device

enum class ModelFamily(private val cleaningType: String) {
    VACUUM("VACUUM"),
    SDP("SDP"),
    ZEUS("ZEUS");

    companion object ModelFamilyFactory
}
