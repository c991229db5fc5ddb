package app.robohome.devicepresenter

import app.model.FanMode

/**
 * The fan-mode widget (VacuumFanModeWidget).
 */
interface FeatureStateListener {
    /** The fan options opened, so the other setting panels close. */
    fun onFanModeSettingShown()

    fun onFanModeSelected(mode: FanMode)
}
