package app.robohome.devicepresenter

import app.model.MopMode

/**
 * The mop-mode widget (VacuumMopModeWidget).
 */
interface MopModeListener {
    /** The mop options opened, so the other setting panels close. */
    fun onMopModeSettingsOpened()

    fun onMopModeSelected(mode: MopMode)
}
