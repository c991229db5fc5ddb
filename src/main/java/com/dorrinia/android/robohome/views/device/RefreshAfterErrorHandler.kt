/*
 * Error callback that dismisses the progress dialog and calls the activity's resetDevice. Unlike
 * RefreshAfterSuccessHandler, it does not call refreshDevice.
 */
package com.dorrinia.android.robohome.views.device

import app.ui.ProgressDialog

class RefreshAfterErrorHandler(
        private val dialog: ProgressDialog,
        private val activity: DeviceActivity
) : (Throwable) -> Unit {

    override fun invoke(err: Throwable) {
        dialog.dismiss()
        activity.apply {
            resetDevice()
        }
    }
}
