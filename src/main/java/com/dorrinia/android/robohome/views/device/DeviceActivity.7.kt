package com.dorrinia.android.robohome.views.device

import android.view.View
import android.widget.ImageView
import activity.BaseActivity
import app.robohome.devicepresenter.ControlMode
import app.robohome.devicepresenter.DeviceStateListener
import devicepresenter.DeviceViewModel
import devicepresenter.EditMode
import app.robohome.devicepresenter.FanModeListener
import app.robohome.devicepresenter.FeatureStateListener
import app.robohome.devicepresenter.ImageControlDelegate
import app.robohome.devicepresenter.ManualControlController
import app.robohome.devicepresenter.ManualControlDelegate
import app.robohome.devicepresenter.ModeSelectListener
import app.robohome.devicepresenter.MopModeListener
import app.robohome.devicepresenter.MoreFuncDelegate
import app.robohome.devicepresenter.MoreFunctionListener
import app.robohome.devicepresenter.OperationConfirmListener
import app.robohome.devicepresenter.OperationDelegate
import app.robohome.devicepresenter.VacuumOperationListener
import app.ui.TitleBarListener
import com.dorrinia.android.robohome.views.controls.CenterToolbar
import com.dorrinia.android.robohome.views.controls.map_view.DrawingListener
import com.dorrinia.android.robohome.views.controls.map_view.MapGestureMode
import com.dorrinia.android.robohome.views.controls.map_view.MapView
import com.dorrinia.android.robohome.views.controls.map_view.MapViewListener
import com.dorrinia.android.robohome.views.controls.map_view.MapViewMode
import com.dorrinia.android.robohome.views.controls.map_view.RedrawMode
import com.dorrinia.android.robohome.views.controls.map_view.VirtualWallEditMode
import com.tesla.android.vacuum.goog.R
import guide.GuideCallback
import app.model.DeviceState

/**
 * Device screen; its widgets and map view report back through the listener interfaces it
 * implements.
 */
class DeviceActivity : BaseActivity(),
    TitleBarListener, VacuumOperationListener, OperationDelegate, FanModeListener,
    FeatureStateListener, MoreFunctionListener, MapViewListener, MoreFuncDelegate,
    DeviceStateListener, ManualControlDelegate, ImageControlDelegate, DrawingListener,
    View.OnClickListener, MopModeListener,
    ManualControlController.ManualControlListener, OperationConfirmListener,
    ModeSelectListener, GuideCallback {

    private lateinit var mapView: MapView

    private lateinit var widgetVacuumOperation: VacuumOperationWidget
    private lateinit var widgetDeviceState: DeviceStateWidget
    private lateinit var widgetFanMode: VacuumFanModeWidget
    private lateinit var widgetSweepDirection: VacuumSweepDirectionWidget
    private lateinit var widgetVacuumInfo: VacuumInformationWidget
    private lateinit var imageLoadMap: ImageView
    private lateinit var widgetOperationConfirm: DeviceOperationConfirmWidget
    private lateinit var widgetVacuumFeatureState: VacuumFeatureStateWidget
    private lateinit var widgetVacuumImageControlPanel: VacuumImageControlPanel
    private lateinit var widgetVacuumMopMode: VacuumMopModeWidget
    private lateinit var toolbar: CenterToolbar
    private lateinit var viewModel: DeviceViewModel

    /**
     * NONE outside any edit; reset to NONE when the screen returns to its normal view.
     */
    private var editMode: EditMode = EditMode.NONE

    // Steps back from the current image control mode and brings the map,
    // the widgets and the toolbar into the state that fits the new mode.
    override fun onVacuumControlModeChanged() {
        // Read once before any applyControlMode call, so the branch is chosen by the mode on
        // entry, not by the mode set inside a branch.
        val controlMode = widgetVacuumImageControlPanel.controlMode
        if (controlMode == ControlMode.SMART_PARTITION_EDIT) {
            // Cleared before the door layer is made visible again below.
            mapView.clearSmartDoorLayer()
            widgetVacuumImageControlPanel.applyControlMode(ControlMode.SMART_PARTITION)
            mapView.mapGestureMode = MapGestureMode.SMART_SWEEP
            mapView.smartAreaVisible = false
            mapView.vacuumImageControlMode = ControlMode.SMART_PARTITION
            mapView.smartDoorVisible = true
            widgetOperationConfirm.setButtonOkText(R.string.activity_device_button_start_clean)
            widgetOperationConfirm.setButtonCancelText(android.R.string.cancel)
        } else if (controlMode == ControlMode.DRAWING_SWEEP_ADD ||
            controlMode == ControlMode.DRAWING_SWEEP_PICTURE
        ) {
            widgetVacuumImageControlPanel.applyControlMode(ControlMode.DRAWING_SWEEP)
            mapView.drawingTrackState = false
            widgetOperationConfirm.setButtonOkText(android.R.string.ok)
        } else if (controlMode == ControlMode.SMART_PARTITION_AREA_CHOOSE ||
            controlMode == ControlMode.SMART_PARTITION_AREA_LABEL
        ) {
            mapView.smartAreaVisible = false
            mapView.mapGestureMode = MapGestureMode.SMART_SWEEP
            mapView.vacuumImageControlMode = ControlMode.SMART_PARTITION
            widgetVacuumImageControlPanel.applyControlMode(ControlMode.SMART_PARTITION)
            widgetOperationConfirm.setButtonOkText(R.string.activity_device_button_start_clean)
            widgetOperationConfirm.setButtonCancelText(android.R.string.cancel)

            // Returns here when the container, its store or its map data is null; the panel mode,
            // gestures and button texts above are already switched, and only the smart area redraw
            // is skipped.
            val mapData = viewModel.containerRef?.get()?.deviceStore?.mapData ?: return
            mapView.showSmartArea(mapData.bounds, RedrawMode.Normal)
        } else if (mapView.regionEditMode == MapViewMode.SWEEP &&
            (controlMode == ControlMode.REGION_CHOSEN || controlMode == ControlMode.REGION_NON_CHOSEN)
        ) {
            mapView.clearRegions()
            mapView.resetRegions()

            widgetVacuumImageControlPanel.applyControlMode(
                ControlMode.REGION_NON_CHOSEN,
                MapViewMode.SHOW,
                editMode
            )
            mapView.mapGestureMode = MapGestureMode.REGION_SWEEP
            mapView.regionEditMode = MapViewMode.SHOW
            widgetOperationConfirm.setButtonOkText(R.string.activity_device_button_start_clean)
        } else {
            if (editMode == EditMode.SMART_PARTITION) {
                val state = viewModel.containerRef?.get()?.stateSubject?.value

                // While a spot, region, drawing or manual move run is active or paused, the smart
                // area layer is hidden; in any other state it is redrawn from the stored map data.
                if (state == DeviceState.SWEEP_SPOT || state == DeviceState.SWEEP_SPOT_PAUSED
                    || state == DeviceState.REGION_SWEEP || state == DeviceState.REGION_SWEEP_PAUSED
                    || state == DeviceState.DRAWING_SWEEP || state == DeviceState.DRAWING_SWEEP_PAUSED
                    || state == DeviceState.MANUAL_MOVE
                ) {
                    mapView.hideSmartAreaLayer()
                } else {
                    // With no map data this returns at once, so none of the reset below runs: edit
                    // mode, widgets, gestures and toolbar keep their current state.
                    val mapData = viewModel.containerRef?.get()?.deviceStore?.mapData ?: return
                    mapView.showSmartArea(mapData.bounds, RedrawMode.Normal)
                }
            }

            updateOperationWidgetVisibility(false)

            mapView.clearSpotTarget()
            editMode = EditMode.NONE
            widgetVacuumImageControlPanel.applyControlMode(ControlMode.NONE)

            // Read again after the edit mode reset; a null container gives a null state, which
            // matches neither branch.
            val state = viewModel.containerRef?.get()?.stateSubject?.value
            if (state == DeviceState.SWEEPING_PAUSED || state == DeviceState.SWEEPING) {
                mapView.clearSmartArea()
            } else if (state == DeviceState.SMART_SWEEP_PAUSE || state == DeviceState.SMART_SWEEP) {
                // Reads the panel mode after applyControlMode(NONE) above, so the map is refreshed
                // only if the panel actually took NONE.
                if (widgetVacuumImageControlPanel.controlMode == ControlMode.NONE) {
                    viewModel.notifyMapChanged()
                }
            }

            mapView.resetSmartArea()
            mapView.setShowSmartAreaCleanOrder(false)
            mapView.mapGestureMode = MapGestureMode.NORMAL
            mapView.virtualWallEditMode = VirtualWallEditMode.NONE
            mapView.clearVirtualWalls()
            mapView.regionEditMode = MapViewMode.NONE
            mapView.resetRegions()
            mapView.setLayersVisible(true)
            mapView.drawingTrackEnabled = false
            mapView.enableDrawingTrack()
            mapView.drawingTrackState = true

            widgetDeviceState.visibility = View.VISIBLE
            widgetVacuumImageControlPanel.visibility = View.GONE
            widgetFanMode.visibility = View.VISIBLE
            widgetSweepDirection.visibility = View.VISIBLE
            // Mop mode is only offered when the water box is supported.
            widgetVacuumMopMode.visibility = if (viewModel.isWaterBoxSupported) View.VISIBLE else View.GONE
            widgetVacuumInfo.visibility = View.VISIBLE
            widgetVacuumFeatureState.refreshVisibility()
            imageLoadMap.visibility = View.VISIBLE

            // Falls back to the default name when the container, device or name is null.
            val name = viewModel.containerRef?.get()?.device?.name
                ?: getString(R.string.activity_device_center_default_device_name)
            toolbar.title = name

            widgetVacuumOperation.refreshButtonState()
            widgetOperationConfirm.setButtonCancelText(android.R.string.cancel)
        }
    }
}
