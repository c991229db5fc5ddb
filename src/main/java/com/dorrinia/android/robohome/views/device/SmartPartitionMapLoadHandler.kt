/*
 * Result callback for loading smart-partition map data. The map switches to SMART_PARTITION_EDIT
 * for either result. Only on true is the panel switched as well, with the smart area cleared then
 * reset, smart doors hidden and the confirm button labelled "save"; on false a warning is shown.
 */
package com.dorrinia.android.robohome.views.device

import com.tesla.android.vacuum.goog.R
import app.robohome.devicepresenter.ControlMode
import app.feedback.AppUtils
import app.ui.ProgressDialog

class SmartPartitionMapLoadHandler(
        private val dialog: ProgressDialog,
        private val activity: DeviceActivity
) : (Boolean) -> Unit {

    override fun invoke(result: Boolean) {
        dialog.dismiss()
        val mapView = activity.mapView
        // This runs before the result check, so the map's mode does not depend on the outcome.
        mapView.setVacuumImageControlMode(ControlMode.SMART_PARTITION_EDIT)
        if (result) {
            activity.widgetVacuumImageControlPanel
                    .applyControlMode(
                            ControlMode.SMART_PARTITION_EDIT
                    )
            mapView.clearSmartArea()
            mapView.resetSmartArea()
            mapView.setSmartDoorVisible(false)
            activity.widgetOperationConfirm
                    .setButtonOkText(
                            R.string.activity_device_button_save
                    )
        } else {
            AppUtils.showWarning(activity, R.string.activity_device_warning_failed_to_get_smart_partition_map_data)
        }
    }
}
