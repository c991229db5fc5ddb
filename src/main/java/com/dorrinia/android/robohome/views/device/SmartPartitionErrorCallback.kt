/*
 * Failure callback for fetching smart partition map data: it dismisses the progress dialog, then
 * shows a fixed warning toast without using the throwable's details.
 */
package com.dorrinia.android.robohome.views.device

import app.feedback.AppUtils
import app.ui.ProgressDialog
import com.tesla.android.vacuum.goog.R

internal class SmartPartitionErrorCallback(
    private val dialog: ProgressDialog,
    private val activity: DeviceActivity
) : (Throwable) -> Unit {

    override fun invoke(throwable: Throwable) {
        dialog.dismiss()

        AppUtils.showToast(
            activity, R.string.activity_device_warning_failed_to_get_smart_partition_map_data
        )
    }
}
