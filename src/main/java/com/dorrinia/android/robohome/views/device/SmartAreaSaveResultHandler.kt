/*
 * Result callback for a smart-area save that passes a true result to the injected onSuccess and
 * handles a false result itself.
 */
package com.dorrinia.android.robohome.views.device

import com.tesla.android.vacuum.goog.R
import app.robohome.devicepresenter.ControlMode
import app.feedback.AppUtils
import app.ui.ProgressDialog

class SmartAreaSaveResultHandler(
        private val onSuccess: () -> Unit,
        private val dialog: ProgressDialog,
        private val activity: DeviceActivity
) : (Boolean) -> Unit {

    override fun invoke(result: Boolean) {
        when {
            result -> {
                // The dialog is not dismissed on this path, so closing it is left to onSuccess.
                onSuccess()
            }
            else -> {
                // On false the dialog closes and the map drops back to SMART_PARTITION mode before
                // the warning.
                dialog.dismiss()
                activity.mapView
                        .setVacuumImageControlMode(ControlMode.SMART_PARTITION)
                AppUtils.showWarning(activity, R.string.activity_device_warning_failed_to_save_smart_area_properties)
            }
        }
    }
}
