/*
 * Error callback for a failed smart-area save. It dismisses the dialog, returns the map to
 * SMART_PARTITION mode and shows the save-failure warning, the same steps as the false branch of
 * SmartAreaSaveResultHandler.
 */
package com.dorrinia.android.robohome.views.device

import com.tesla.android.vacuum.goog.R
import app.robohome.devicepresenter.ControlMode
import app.feedback.AppUtils
import app.ui.ProgressDialog

class SmartAreaSaveFailureHandler(
        private val dialog: ProgressDialog,
        private val activity: DeviceActivity
) : (Throwable) -> Unit {

    override fun invoke(err: Throwable) {
        dialog.dismiss()
        activity.mapView
                .setVacuumImageControlMode(ControlMode.SMART_PARTITION)
        AppUtils.showWarning(activity, R.string.activity_device_warning_failed_to_save_smart_area_properties)
    }
}
