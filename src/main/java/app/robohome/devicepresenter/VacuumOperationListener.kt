package app.robohome.devicepresenter

import app.model.CleaningMode2
import app.model.FanMode
import app.model.MopMode
import app.model.SweepDirection

/**
 * What the robot reports about its settings, from DeviceViewModel to the device screen.
 */
interface VacuumOperationListener {
    /** The robot's fan mode (SWEEP_FAN_MODE). */
    fun onFanModeChanged(mode: FanMode)

    fun onMopModeChanged(mopMode: MopMode)

    /** Whether the robot last swept or mopped (SWEEP_MOP_MODE). */
    fun onCleanModeChanged(mode: CleaningMode2)

    /** The mop (water box) was fitted or taken off (WATER_BOX_ON). */
    fun onMopInstalledChanged(installed: Boolean)

    fun showSweepDirection(direction: SweepDirection)
}
