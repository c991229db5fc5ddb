package app.robohome.devicepresenter

import app.model.FanMode
import app.model.MopMode

/**
 * The fan and mop options of one smart-partition room (VacuumSmartPartitionAreaConfigWidget).
 * They set the selected room, not the robot, hence names apart from FeatureStateListener's and
 * MopModeListener's.
 */
interface OperationConfirmListener {
    fun onSmartAreaFanModeSelected(mode: FanMode)

    fun onSmartAreaMopModeSelected(mode: MopMode)
}
