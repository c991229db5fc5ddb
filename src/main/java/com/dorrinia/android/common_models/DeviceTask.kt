/*
 * Lists the device task kinds, pairing each constant with the action name in rawValue; @Keep keeps
 * shrinkers from removing or renaming it.
 */
package com.dorrinia.android.common_models

import androidx.annotation.Keep

@Keep
enum class DeviceTask(val rawValue: String) {
    MOVE("MoveAction"),                 // 行走
    ROTATE("RotateAction"),             // 旋转方向
    BACK_HOME("BackHomeAction"),        // 回充
    SWEEP("SweepAction"),
    SWEEP_SPOT("SweepSpotAction"),
    SWEEP_REGION("SweepRegionAction"),
    SWEEP_TRACK("SweepFollowPathAction"),
    SMART_SWEEP("SmartSweepAction");    // 智能清扫

    companion object
}
