package com.dorrinia.android.robohome.views.device

import android.view.View
import android.widget.ImageView
import app.feedback.AppUtils
import app.robohome.devicepresenter.ControlMode
import app.robohome.devicepresenter.DeviceStateListener
import devicepresenter.DeviceViewModel
import devicepresenter.EditMode
import app.robohome.devicepresenter.FanModeListener
import app.robohome.devicepresenter.ImageControlDelegate
import app.robohome.devicepresenter.ManualControlController
import app.robohome.devicepresenter.ManualControlDelegate
import app.robohome.devicepresenter.ModeSelectListener
import app.robohome.devicepresenter.MoreFuncDelegate
import app.robohome.devicepresenter.MoreFunctionListener
import app.robohome.devicepresenter.MopModeListener
import app.robohome.devicepresenter.OperationConfirmListener
import app.robohome.devicepresenter.OperationDelegate
import app.robohome.devicepresenter.FeatureStateListener
import app.robohome.devicepresenter.VacuumOperationListener
import app.ui.TitleBarListener
import activity.BaseActivity
import com.dorrinia.android.robohome.views.controls.CenterToolbar
import com.dorrinia.android.robohome.views.controls.map_view.DrawingListener
import com.dorrinia.android.robohome.views.controls.map_view.MapGestureMode
import com.dorrinia.android.robohome.views.controls.map_view.MapView
import com.dorrinia.android.robohome.views.controls.map_view.MapViewListener
import com.dorrinia.android.robohome.views.controls.map_view.MapViewMode
import com.dorrinia.android.robohome.views.controls.map_view.VirtualWallEditMode
import com.tesla.android.vacuum.goog.R
import guide.GuideCallback
import app.model.DeviceState

class DeviceActivity : BaseActivity(), TitleBarListener, VacuumOperationListener, OperationDelegate, FanModeListener, FeatureStateListener, MoreFunctionListener, MapViewListener,
        MoreFuncDelegate, DeviceStateListener, ManualControlDelegate, ImageControlDelegate, DrawingListener, View.OnClickListener, MopModeListener,
        ManualControlController.ManualControlListener, OperationConfirmListener, ModeSelectListener, GuideCallback {
	
	/**
	 * 当前正在编辑的地图编辑类型
	 */
	private var editMode = EditMode.NONE
	
	private lateinit var viewModel: DeviceViewModel
	
	private lateinit var toolbar: CenterToolbar
	private lateinit var widgetVacuumOperation: VacuumOperationWidget
	private lateinit var widgetDeviceState: DeviceStateWidget
	private lateinit var widgetFanMode: VacuumFanModeWidget
	private lateinit var widgetSweepDirection: VacuumSweepDirectionWidget
	private lateinit var imageLoadMap: ImageView
	private lateinit var widgetOperationConfirm: DeviceOperationConfirmWidget
	private lateinit var manualControlWidget: VacuumManualControlWidget
	private lateinit var widgetVacuumFeatureState: VacuumFeatureStateWidget
	private lateinit var mapView: MapView
	private lateinit var widgetVacuumInfo: VacuumInformationWidget
	private lateinit var widgetVacuumImageControlPanel: VacuumImageControlPanel
	private lateinit var widgetVacuumMopMode: VacuumMopModeWidget
	
	/**
	 * 确认当前编辑操作，完成后恢复到默认状态并显示普通用户界面
	 *
	 * @see resetToNormalMode
	 */
	override fun confirmOperation() {
		// A radical tracking session blocks every edit: it returns before any mode handling, so
		// the map and edit mode stay unchanged.
		if (viewModel.isRadicalTracking()) {
			AppUtils.showMessage(this, R.string.activity_random_try_warning_no_operate_permission)
			return
		}
		when (editMode) {
			EditMode.SPOT -> {
				// With no spot target chosen, the user is warned and the method returns, so the
				// spot edit stays open.
				mapView.spotTargetLocation?.let { viewModel.sendLocation(it) } ?: run {
					AppUtils.showMessage(this, R.string.activity_device_warning_choose_point_to_start_spot_clean)
					return
				}
			}
			EditMode.VIRTUAL_WALL -> {
				// If saving fails, the method returns and the virtual wall edit stays open.
				if (!saveVirtualWalls()) return
			}
			EditMode.FORBIDDEN_AREA -> {
				// If validation fails, the forbidden areas remain in edit and nothing is reset.
				if (!validateAndSaveForbiddenAreas()) return
			}
			EditMode.SWEEP_AREA -> {
				// The confirm button's label selects the action. "Save" stores the regions and
				// keeps the edit open; any other label sends the pending regions and falls through
				// to the reset below.
				if (widgetOperationConfirm.buttonOkText ==
					resources.getString(R.string.activity_device_button_save)
				) {
					saveMapRegions()
					return
				}
				sendSweepPendingRegions()
			}
			EditMode.DRAW_PATH -> {
				// Only the add and picture sub-modes submit tracks. Any other drawing sub-mode
				// goes straight to the reset.
				if (widgetVacuumImageControlPanel.getControlMode() == ControlMode.DRAWING_SWEEP_ADD) {
					mapView.clearDrawingTrack()
					widgetVacuumImageControlPanel.applyControlMode(ControlMode.DRAWING_SWEEP)
					mapView.setDrawingEditEnabled(false)
					submitDrawingTracks()
				} else if (widgetVacuumImageControlPanel.getControlMode() == ControlMode.DRAWING_SWEEP_PICTURE) {
					uploadMapImage(mapView.drawingTrackBitmap)
					widgetVacuumImageControlPanel.applyControlMode(ControlMode.DRAWING_SWEEP)
					mapView.setDrawingEditEnabled(false)
					submitDrawingTracks()
					mapView.setIsDrawingWithPicture(false)
					return
				}
			}
			EditMode.SMART_PARTITION -> {
				onSaveClicked()
				mapView.setShowSmartAreaCleanOrder(false)
				// The edit and label sub-modes step back to the partition view and stay there;
				// only the plain partition mode closes the edit.
				if (widgetVacuumImageControlPanel.getControlMode() == ControlMode.SMART_PARTITION_EDIT || widgetVacuumImageControlPanel.getControlMode() == ControlMode.SMART_PARTITION_AREA_LABEL) {
					widgetVacuumImageControlPanel.applyControlMode(ControlMode.SMART_PARTITION)
					return
				}
			}
			else -> {}
		}
		updateOperationWidgetVisibility(false)
		mapView.clearSpotTarget()
		// 智能划区模式下，设备正在清扫或暂停时清除划区
		widgetVacuumImageControlPanel.let {
			// This must run before the panel mode is set to NONE below, or this check could never
			// match.
			if (it.getControlMode() == ControlMode.SMART_PARTITION) {
				// A missing container or state leaves the smart area on the map.
				val state = viewModel.containerRef?.get()?.stateSubject?.value
				if (state == DeviceState.SWEEPING || state == DeviceState.SWEEPING_PAUSED) {
					mapView.clearSmartArea()
				}
			}
		}
		mapView.resetSmartArea()
		widgetVacuumImageControlPanel.applyControlMode(ControlMode.NONE)
		editMode = EditMode.NONE
		// 显示普通用户界面
		mapView.mapGestureMode = MapGestureMode.NORMAL
		mapView.virtualWallEditMode = VirtualWallEditMode.NONE
		mapView.regionEditMode = MapViewMode.NONE
		// Unlike resetToNormalMode, this keeps virtual walls and clears regions instead of
		// resetting them.
		mapView.clearRegions()
		mapView.setLayersVisible(true)
		widgetDeviceState.visibility = View.VISIBLE
		widgetVacuumImageControlPanel.visibility = View.GONE
		widgetFanMode.visibility = View.VISIBLE
		widgetSweepDirection.visibility = View.VISIBLE
		widgetVacuumMopMode.visibility = if (viewModel.isWaterBoxSupported()) View.VISIBLE else View.GONE
		widgetVacuumInfo.visibility = View.VISIBLE
		widgetVacuumFeatureState.refreshVisibility()
		imageLoadMap.visibility = View.VISIBLE
		// Falls back to the default name when the container or device is gone.
		toolbar.title = viewModel.containerRef?.get()?.device?.name ?: getString(R.string.activity_device_center_default_device_name)
		widgetVacuumOperation.refreshButtonState()
	}
	
	override fun onMapHidden() {
		// Can be called before the map view is assigned, and reading an unset lateinit property
		// throws.
		if (!::mapView.isInitialized) return
		when (editMode) {
			EditMode.FORBIDDEN_AREA, EditMode.SWEEP_AREA -> mapView.clearRegionSelection()
			else -> {}
		}
	}
	
	/**
	 * 返回到正常状态：清理编辑界面和地图编辑状态，并显示普通用户界面
	 *
	 * @see confirmOperation 执行操作并完成相应动作
	 */
	override fun resetToNormalMode() {
		showManualControl(false)
		// Edit mode is cleared first so the state widget receives NONE.
		editMode = EditMode.NONE
		widgetDeviceState.setManualControl(editMode)
		widgetVacuumImageControlPanel.applyControlMode(ControlMode.NONE)
		mapView.clearSpotTarget()
		// Here a null state clears nothing. Smart sweep states only refresh the map when the panel
		// is in NONE mode.
		when (viewModel.containerRef?.get()?.stateSubject?.value) {
			DeviceState.SWEEPING, DeviceState.SWEEPING_PAUSED -> mapView.clearSmartArea()
			DeviceState.SMART_SWEEP, DeviceState.SMART_SWEEP_PAUSE -> {
				if (widgetVacuumImageControlPanel.getControlMode() == ControlMode.NONE) {
					viewModel.notifyMapChanged()
				}
			}
			else -> {}
		}
		mapView.resetSmartArea()
		mapView.mapGestureMode = MapGestureMode.NORMAL
		mapView.virtualWallEditMode = VirtualWallEditMode.NONE
		mapView.clearVirtualWalls()
		mapView.regionEditMode = MapViewMode.NONE
		mapView.resetRegions()
		mapView.setLayersVisible(true)
		mapView.setDrawingTrackEnabled(false)
		mapView.enableDrawingTrack()
		mapView.setDrawingTrackState(true)
		widgetDeviceState.visibility = View.VISIBLE
		widgetVacuumImageControlPanel.visibility = View.GONE
		widgetFanMode.visibility = View.VISIBLE
		widgetSweepDirection.visibility = View.VISIBLE
		widgetVacuumMopMode.visibility = if (viewModel.isWaterBoxSupported()) View.VISIBLE else View.GONE
		widgetVacuumInfo.visibility = View.VISIBLE
		widgetVacuumFeatureState.refreshVisibility()
		imageLoadMap.visibility = View.VISIBLE
		toolbar.title = viewModel.containerRef?.get()?.device?.name ?: getString(R.string.activity_device_center_default_device_name)
	}
}
