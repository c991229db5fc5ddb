/*
 * Maps the action type strings a device reports, such as "SweepFollowWallAction", to task
 * constants. Matching is exact and case-sensitive, and any unknown string gives null rather than
 * an exception.
 */
package com.dorrinia.android.common_models.moshi

import androidx.annotation.Keep

@Keep
enum class DeviceTask(val rawValue: String) {
    MOVE("MoveAction"),
    ROTATE("RotateAction"),
    BACK_HOME("BackHomeAction"),
    SWEEP("SweepAction"),
    SWEEP_SPOT("SweepSpotAction"),
    SWEEP_REGION("SweepRegionAction"),
    SWEEP_TRACK("SweepFollowPathAction"),
    SMART_SWEEP("SmartSweepAction"),
    EDGE_SWEEP("SweepFollowWallAction");

    companion object {

        @JvmStatic
        fun parse(s: String) = fromRawValue(s)

        /**
         * Unlike DeviceTaskStatus, the input is not lowercased, so "sweepaction" gives null.
         */
        fun fromRawValue(value: String) = when (value) {
            MOVE.rawValue -> MOVE
            ROTATE.rawValue -> ROTATE
            BACK_HOME.rawValue -> BACK_HOME
            SWEEP.rawValue -> SWEEP
            SWEEP_SPOT.rawValue -> SWEEP_SPOT
            SWEEP_REGION.rawValue -> SWEEP_REGION
            SWEEP_TRACK.rawValue -> SWEEP_TRACK
            SMART_SWEEP.rawValue -> SMART_SWEEP
            EDGE_SWEEP.rawValue -> EDGE_SWEEP
            else -> null
        }
    }
}
