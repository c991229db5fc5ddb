/*
 * Result callback for saving a forbidden area. It dismisses the progress dialog for either result
 * and shows a warning only when the save reports false.
 */
package com.dorrinia.android.robohome.views.device

import com.tesla.android.vacuum.goog.R
import app.feedback.AppUtils
import app.ui.ProgressDialog

class ForbidAreaSaveHandler(
        private val dialog: ProgressDialog,
        private val activity: DeviceActivity
) : (Boolean) -> Unit {

    override fun invoke(result: Boolean) {
        dialog.dismiss()
        if (!result) {
            AppUtils.showWarning(activity, R.string.activity_device_warning_forbid_area_save_fail)
        }
    }
}
