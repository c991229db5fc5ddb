/*
 * Result callback for loading smart area properties. On true it moves the panel and map into
 * area-choose mode with smart-area gestures and shows the area properties. It also labels the
 * confirm button "save" and records SMART_PARTITION as the activity's editMode. On false it only
 * shows a warning.
 */
package com.dorrinia.android.robohome.views.device

import com.dorrinia.android.robohome.views.controls.map_view.MapGestureMode
import com.tesla.android.vacuum.goog.R
import app.robohome.devicepresenter.ControlMode
import app.robohome.devicepresenter.ManualControlMode
import app.feedback.AppUtils
import app.ui.ProgressDialog

class SmartAreaPropertiesLoadHandler(
        private val dialog: ProgressDialog,
        private val activity: DeviceActivity
) : (Boolean) -> Unit {

    override fun invoke(result: Boolean) {
        dialog.dismiss()
        if (result) {
            activity.widgetVacuumImageControlPanel
                    .apply {
                        applyControlMode(
                                ControlMode.SMART_PARTITION_AREA_CHOOSE
                        )
                    }
            activity.mapView
                    .apply {
                        setMapGestureMode(MapGestureMode.SMART_AREA)
                    }
            activity.widgetOperationConfirm
                    .setButtonOkText(
                            R.string.activity_device_button_save
                    )
            activity.mapView
                    .apply {
                        setShowSmartAreaProperties(true)
                        // The smart area is cleared and then reset, in that order, before the
                        // map's mode is switched to area-choose.
                        clearSmartArea()
                        resetSmartArea()
                        setVacuumImageControlMode(ControlMode.SMART_PARTITION_AREA_CHOOSE)
                        // This assignment changes the activity rather than the map, even though it
                        // sits in the map's apply block. RegionCleanSaveHandler later passes this
                        // editMode to the panel.
                        activity.editMode = ManualControlMode.SMART_PARTITION
                    }
        } else {
            AppUtils.showWarning(activity, R.string.activity_device_warning_failed_to_fetch_smart_area_properties)
        }
    }
}
