/*
 * Runs when the smart-partition calculation fails. It dismisses the progress dialog and resets the
 * map's smart area. It then puts both the control panel and the map back into SMART_PARTITION mode
 * before showing the warning.
 */
package com.dorrinia.android.robohome.views.device

import com.tesla.android.vacuum.goog.R
import app.robohome.devicepresenter.ControlMode
import app.feedback.AppUtils
import app.ui.ProgressDialog

class CalcSmartPartitionFailureHandler(
        private val dialog: ProgressDialog,
        private val activity: DeviceActivity
) : (Throwable) -> Unit {

    override fun invoke(err: Throwable) {
        dialog.dismiss()
        activity.mapView
                .apply {
                    resetSmartArea()
                }
        activity.widgetVacuumImageControlPanel
                .applyControlMode(
                        ControlMode.SMART_PARTITION
                )
        // The map gets the same mode as the panel, so the two views stay in step after the
        // failure.
        activity.mapView
                .apply {
                    setVacuumImageControlMode(ControlMode.SMART_PARTITION)
                }
        AppUtils.showWarning(activity, R.string.activity_device_warning_failed_to_calc_smart_partition)
    }
}
