package app.robohome.devicepresenter

/**
 * The feature-state icons (VacuumFeatureStateWidget): a tap shows what the icons stand for.
 */
interface MoreFunctionListener {
    fun showFeatureStateMessage(message: String)
}
