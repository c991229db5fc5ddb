/*
 * Success callback for smart partition: it dismisses the progress dialog, then loads the stored
 * dyeing map data into the activity's map view and switches the view to smart partition control.
 */
package com.dorrinia.android.robohome.views.device

import app.feedback.AppUtils
import app.ui.ProgressDialog
import app.robohome.devicepresenter.ControlMode
import com.tesla.android.vacuum.goog.R

internal class ShowSmartPartitionCallback(
    private val dialog: ProgressDialog,
    private val activity: DeviceActivity
) : () -> Unit {

    override fun invoke() {
        dialog.dismiss()

        // The safe-call chain yields null if any link is missing, whether the container reference,
        // the collected object, the store or the data itself, and all of these cases lead to the
        // internal error toast.
        val mapData = activity.viewModel
            .getContainerRef()
            ?.get()
            ?.getDeviceStore()
            ?.dyeingMapData

        if (mapData == null) {
            AppUtils.showToast(activity, R.string.warning_internal_error)

            return
        }

        val mapView = activity.mapView

        // The map data is loaded before the control mode is switched, so the smart partition mode
        // starts on the current map.
        mapView.loadMapData(mapData.current())
        mapView.setVacuumImageControlMode(ControlMode.SMART_PARTITION)
    }
}
