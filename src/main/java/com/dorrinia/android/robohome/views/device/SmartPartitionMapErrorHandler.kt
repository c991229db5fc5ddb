/*
 * Error callback for fetching smart-partition map data. It dismisses the dialog, switches the map
 * to SMART_PARTITION_EDIT mode and warns, the same map steps as the false path of
 * SmartPartitionMapLoadHandler.
 */
package com.dorrinia.android.robohome.views.device

import com.tesla.android.vacuum.goog.R
import app.robohome.devicepresenter.ControlMode
import app.feedback.AppUtils
import app.ui.ProgressDialog

class SmartPartitionMapErrorHandler(
        private val dialog: ProgressDialog,
        private val activity: DeviceActivity
) : (Throwable) -> Unit {

    override fun invoke(err: Throwable) {
        dialog.dismiss()
        val mapView = activity.mapView
        mapView.setVacuumImageControlMode(ControlMode.SMART_PARTITION_EDIT)
        AppUtils.showWarning(activity, R.string.activity_device_warning_failed_to_get_smart_partition_map_data)
    }
}
