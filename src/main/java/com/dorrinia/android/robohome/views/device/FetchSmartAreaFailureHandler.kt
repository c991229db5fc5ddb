/*
 * Runs when fetching smart area properties fails: it dismisses the progress dialog and shows a
 * warning. It leaves the map and panel unchanged and does not read the throwable.
 */
package com.dorrinia.android.robohome.views.device

import com.tesla.android.vacuum.goog.R
import app.feedback.AppUtils
import app.ui.ProgressDialog

class FetchSmartAreaFailureHandler(
        private val dialog: ProgressDialog,
        private val activity: DeviceActivity
) : (Throwable) -> Unit {

    override fun invoke(err: Throwable) {
        dialog.dismiss()
        AppUtils.showWarning(activity, R.string.activity_device_warning_failed_to_fetch_smart_area_properties)
    }
}
