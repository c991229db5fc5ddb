/*
 * Result callback for saving a cleaning region. It closes the dialog and cancels region editing,
 * then returns the panel and map to SHOW mode with region-sweep gestures. It labels the confirm
 * button "start clean" and warns only when the save returned false.
 */
package com.dorrinia.android.robohome.views.device

import com.dorrinia.android.robohome.views.controls.map_view.MapGestureMode
import com.dorrinia.android.robohome.views.controls.map_view.MapViewMode
import com.tesla.android.vacuum.goog.R
import app.robohome.devicepresenter.ControlMode
import app.feedback.AppUtils
import app.ui.ProgressDialog

class RegionCleanSaveHandler(
        private val dialog: ProgressDialog,
        private val activity: DeviceActivity
) : (Boolean) -> Unit {

    override fun invoke(result: Boolean) {
        dialog.dismiss()
        // The selection is cleared and the editor returns to show mode whether or not the save
        // succeeded; only the warning depends on the result.
        activity.mapView.cancelRegionEditing()
        // The panel is given REGION_NON_CHOSEN, SHOW and the activity's current editMode together.
        // Its resulting state therefore depends on whatever editMode the activity holds at this
        // moment.
        activity.widgetVacuumImageControlPanel
                .applyControlMode(
                        ControlMode.REGION_NON_CHOSEN,
                        MapViewMode.SHOW,
                        activity.editMode
                )
        activity.mapView
                .apply {
                    setMapGestureMode(MapGestureMode.REGION_SWEEP)
                    setRegionEditMode(MapViewMode.SHOW)
                }
        // The confirm button goes back to the "start clean" label, which
        // SmartAreaPropertiesLoadHandler and SmartPartitionMapLoadHandler change to "save".
        activity.widgetOperationConfirm
                .setButtonOkText(
                        R.string.activity_device_button_start_clean
                )
        if (!result) {
            AppUtils.showWarning(activity, R.string.activity_device_warning_region_clean_save_fail)
        }
    }
}
