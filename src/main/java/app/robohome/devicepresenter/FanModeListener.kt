package app.robohome.devicepresenter

import app.model.SweepDirection

/**
 * The sweep-direction widget (VacuumSweepDirectionWidget).
 */
interface FanModeListener {
    /** The direction options opened, so the other setting panels close. */
    fun onSweepSettingRequested()

    fun onSweepDirectionSelected(direction: SweepDirection)
}
