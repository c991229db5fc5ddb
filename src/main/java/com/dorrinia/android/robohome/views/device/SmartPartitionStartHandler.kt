/*
 * Success callback that starts smart partitioning from the device store's dyeingMapData. After
 * closing the dialog it sets the panel to SMART_PARTITION. With no map data it warns of an
 * internal error; otherwise it resets the smart area, loads the current map data and puts the map
 * in the same mode.
 */
package com.dorrinia.android.robohome.views.device

import com.tesla.android.vacuum.goog.R
import app.robohome.devicepresenter.ControlMode
import app.feedback.AppUtils
import app.ui.ProgressDialog

class SmartPartitionStartHandler(
        private val dialog: ProgressDialog,
        private val activity: DeviceActivity
) : () -> Unit {

    override fun invoke() {
        dialog.dismiss()
        val deviceViewModel = activity.viewModel
        // Any missing link in the chain leaves the map data unset
        val mapData = deviceViewModel.containerRef?.get()?.deviceStore?.dyeingMapData
        // The panel mode is applied before the null check, so it changes even when the map data is
        // missing.
        activity.widgetVacuumImageControlPanel
                .apply {
                    applyControlMode(ControlMode.SMART_PARTITION)
                }
        if (mapData == null) {
            AppUtils.showWarning(activity, R.string.warning_internal_error)
        } else {
            activity.mapView
                    .apply {
                        resetSmartArea()
                        loadMapData(mapData.current())
                        setVacuumImageControlMode(ControlMode.SMART_PARTITION)
                    }
        }
    }
}
