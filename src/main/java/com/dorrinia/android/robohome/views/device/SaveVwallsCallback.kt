/*
 * Completion callback for saving virtual walls: it always dismisses the progress dialog, and on
 * failure it shows a warning toast and clears the virtual walls from the activity's map view.
 */
package com.dorrinia.android.robohome.views.device

import app.feedback.AppUtils
import app.ui.ProgressDialog
import com.tesla.android.vacuum.goog.R

internal class SaveVwallsCallback(
    private val dialog: ProgressDialog,
    private val activity: DeviceActivity
) : (Boolean) -> Unit {

    override fun invoke(success: Boolean) {
        dialog.dismiss()

        if (!success) {
            AppUtils.showToast(activity, R.string.activity_device_warning_failed_to_save_vwalls)

            // On failure the walls are removed after the toast, so the map no longer shows walls
            // that were reported as not saved.
            activity.mapView.clearVirtualWalls()
        }
    }
}
