/*
 * Error callback for a failed vwalls save. It dismisses the dialog, shows a warning, and then
 * clears the map's virtual walls after the warning is shown.
 */
package com.dorrinia.android.robohome.views.device

import com.tesla.android.vacuum.goog.R
import app.feedback.AppUtils
import app.ui.ProgressDialog

class VwallsSaveFailureHandler(
        private val dialog: ProgressDialog,
        private val activity: DeviceActivity
) : (Throwable) -> Unit {

    override fun invoke(err: Throwable) {
        dialog.dismiss()
        activity.apply {
            AppUtils.showWarning(this, R.string.activity_device_warning_failed_to_save_vwalls)
            mapView.clearVirtualWalls()
        }
    }
}
