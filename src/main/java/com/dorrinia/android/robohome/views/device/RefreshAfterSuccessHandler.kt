/*
 * Success callback that dismisses the progress dialog, then calls the activity's resetDevice and
 * after it refreshDevice.
 */
package com.dorrinia.android.robohome.views.device

import app.ui.ProgressDialog

class RefreshAfterSuccessHandler(
        private val dialog: ProgressDialog,
        private val activity: DeviceActivity
) : () -> Unit {

    override fun invoke() {
        dialog.dismiss()
        activity.apply {
            resetDevice()
            refreshDevice()
        }
    }
}
