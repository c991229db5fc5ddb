/*
 * Success callback that prepares smart-partition cleaning. It puts the map into SMART_PARTITION
 * mode with a cleared smart area and smart-sweep gestures, with area properties and clean order
 * hidden. It then sets the panel to the same mode and labels the confirm buttons.
 */
package com.dorrinia.android.robohome.views.device

import com.dorrinia.android.robohome.views.controls.map_view.MapGestureMode
import com.tesla.android.vacuum.goog.R
import app.robohome.devicepresenter.ControlMode
import app.ui.ProgressDialog

class RegionCleanSetupHandler(
        private val dialog: ProgressDialog,
        private val activity: DeviceActivity
) : () -> Unit {

    override fun invoke() {
        dialog.dismiss()
        activity.mapView.apply {
            setVacuumImageControlMode(ControlMode.SMART_PARTITION)
            clearSmartArea()
            setMapGestureMode(MapGestureMode.SMART_SWEEP)
            setShowSmartAreaProperties(false)
            setShowSmartAreaCleanOrder(false)
        }
        activity.widgetVacuumImageControlPanel
                .apply {
                    applyControlMode(
                            ControlMode.SMART_PARTITION
                    )
                }
        activity.widgetOperationConfirm.apply {
            setButtonOkText(R.string.activity_device_button_start_clean)
        }
        activity.widgetOperationConfirm.apply {
            // android.R.string.cancel is the platform's built-in cancel string, not one of the
            // app's own resources.
            setButtonCancelText(android.R.string.cancel)
        }
    }
}
