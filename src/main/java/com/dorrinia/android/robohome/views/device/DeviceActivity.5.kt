package com.dorrinia.android.robohome.views.device

import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import activity.BaseActivity
import app.alexa.AppConfigUtil
import app.device.DeviceController
import app.feedback.AppUtils
import app.robohome.devicepresenter.ControlMode
import app.robohome.devicepresenter.DeviceStateListener
import devicepresenter.DeviceViewModel
import devicepresenter.EditMode
import app.robohome.devicepresenter.FanModeListener
import app.robohome.devicepresenter.FeatureStateListener
import app.robohome.devicepresenter.ImageControlDelegate
import app.robohome.devicepresenter.ManualControlController
import app.robohome.devicepresenter.ModeSelectListener
import app.robohome.devicepresenter.MoreFuncDelegate
import app.robohome.devicepresenter.MoreFunctionListener
import app.robohome.devicepresenter.MopModeListener
import app.robohome.devicepresenter.OperationConfirmListener
import app.robohome.devicepresenter.OperationDelegate
import app.robohome.devicepresenter.VacuumOperationListener
import app.robohome.devicepresenter.ManualControlDelegate
import app.ui.TitleBarListener
import com.dorrinia.android.robohome.views.controls.CenterToolbar
import com.dorrinia.android.robohome.views.controls.map_view.DrawingListener
import com.dorrinia.android.robohome.views.controls.map_view.GestureMode
import com.dorrinia.android.robohome.views.controls.map_view.MapView
import com.dorrinia.android.robohome.views.controls.map_view.MapViewListener
import com.dorrinia.android.robohome.views.guide.GuideWidget
import com.tesla.android.vacuum.goog.R
import guide.GuideCallback
import java.lang.ref.WeakReference
import app.model.DeviceState

class DeviceActivity : BaseActivity(),
    TitleBarListener,
    VacuumOperationListener,
    OperationDelegate,
    FanModeListener,
    FeatureStateListener,
    MoreFunctionListener,
    MapViewListener,
    MoreFuncDelegate,
    DeviceStateListener,
    ManualControlDelegate,
    ImageControlDelegate,
    DrawingListener,
    View.OnClickListener,
    MopModeListener,
    ManualControlController.ManualControlListener,
    OperationConfirmListener,
    ModeSelectListener,
    GuideCallback {

    companion object

    // ui controls
    private lateinit var toolbar: CenterToolbar
    private lateinit var guideWidget: GuideWidget
    private lateinit var widgetDeviceState: DeviceStateWidget
    private lateinit var widgetFanMode: VacuumFanModeWidget
    private lateinit var widgetSweepDirection: VacuumSweepDirectionWidget
    private lateinit var imageLoadMap: ImageView
    private lateinit var widgetOperationConfirm: DeviceOperationConfirmWidget
    private lateinit var widgetVacuumFeatureState: VacuumFeatureStateWidget
    private lateinit var mapView: MapView // map and map editor
    private lateinit var widgetVacuumInfo: VacuumInformationWidget
    private lateinit var widgetVacuumImageControlPanel: VacuumImageControlPanel
    private lateinit var widgetVacuumMopMode: VacuumMopModeWidget

    private lateinit var viewModel: DeviceViewModel
    /**
     * NONE means no map edit is in progress.
     */
    private var editMode: EditMode = EditMode.NONE


    /**
     * Enters spot-clean editing on the map. Each check returns with a message before any UI
     * changes, so a refused request leaves the screen as it was.
     */
    override fun startSpotClean() {
        if (viewModel.getDeviceInfo().getState() == DeviceState.FIRMWARE_UPDATING) {
            AppUtils.showMessage(this, R.string.activity_device_warning_firmware_updating_forbid_operating)
            return
        }

        if (viewModel.getDeviceInfo().getState() == DeviceState.SPEECH_UPDATING) {
            AppUtils.showMessage(this, R.string.activity_device_warning_voice_updating_forbid_operating)
            return
        }

        // CONNECTING is treated as offline, because no command can reach the robot until it is
        // connected.
        if (viewModel.getDeviceInfo().getState() == DeviceState.OFFLINE ||
            viewModel.getDeviceInfo().getState() == DeviceState.CONNECTING
        ) {
            AppUtils.showMessage(this, R.string.warning_device_is_offline)
            return
        }

        // Spot clean is refused only when sweeping is restricted and not currently allowed.
        if (viewModel.isSweepRestricted() && !viewModel.isSweepAllowed()) {
            AppUtils.showMessage(this, R.string.activity_device_warning_spot_clean_disabled)
            return
        }

        val mapOrigin = viewModel.getMapDataRef()?.get()?.getOrigin()
        // An origin with either coordinate at zero counts as no map, the same as a null origin, so
        // the map must have non-zero x and y before spot editing opens.
        if (mapOrigin == null || mapOrigin.x == 0 || mapOrigin.y == 0) {
            // there is no map
            AppUtils.showMessage(this, R.string.activity_device_warning_sweep_spot_no_map)
            return
        }

        updateOperationWidgetVisibility(true)
        widgetOperationConfirm.setButtonOkText(R.string.activity_device_button_start_clean)

        toolbar.setTitle(R.string.activity_device_title_edit_spot_clean)
        // editMode and the map gesture mode are both set to SPOT, so the map takes spot placement
        // gestures while the confirm widget is showing.
        editMode = EditMode.SPOT
        mapView.setMapGestureMode(GestureMode.SPOT)

        // Status and setting widgets are hidden while the spot is being placed.
        widgetFanMode.visibility = View.GONE
        widgetSweepDirection.visibility = View.GONE
        widgetVacuumMopMode.visibility = View.GONE
        widgetVacuumInfo.visibility = View.GONE
        widgetDeviceState.visibility = View.GONE
        widgetVacuumFeatureState.visibility = View.GONE
        imageLoadMap.visibility = View.GONE
    }

    /**
     * Enters drawing-sweep editing. Outside the guide branch, it applies the same state and map
     * checks as spot clean, plus a firmware check.
     */
    override fun startDrawingSweep() {
        // On a standard model with the config enabled, the guide is shown and none of the state,
        // permission or map checks below run; the method still goes on to open drawing edit mode.
        if (DeviceController.getInstance().isStandardModel() &&
            !AppConfigUtil.getInstance().drawGuideShown
        ) {
            // The guide holds the activity only through a WeakReference, so the widget does not
            // keep a finished activity reachable.
            guideWidget.setDelegate(WeakReference(this))
            guideWidget.showDrawGuide()
            guideWidget.visibility = View.VISIBLE
        } else {
            if (viewModel.getDeviceInfo().getState() == DeviceState.FIRMWARE_UPDATING) {
                AppUtils.showMessage(this, R.string.activity_device_warning_firmware_updating_forbid_operating)
                return
            }

            if (viewModel.getDeviceInfo().getState() == DeviceState.SPEECH_UPDATING) {
                AppUtils.showMessage(this, R.string.activity_device_warning_voice_updating_forbid_operating)
                return
            }

            // OFFLINE and CONNECTING show the same offline message.
            if (viewModel.getDeviceInfo().getState() == DeviceState.OFFLINE) {
                AppUtils.showMessage(this, R.string.warning_device_is_offline)
                return
            }

            if (viewModel.getDeviceInfo().getState() == DeviceState.CONNECTING) {
                AppUtils.showMessage(this, R.string.warning_device_is_offline)
                return
            }

            if (viewModel.isSweepRestricted() && !viewModel.isSweepAllowed()) {
                AppUtils.showMessage(this, R.string.activity_device_warning_drawing_sweep_disabled)
                return
            }

            val mapOrigin = viewModel.getMapDataRef()?.get()?.getOrigin()
            if (mapOrigin == null || mapOrigin.x == 0 || mapOrigin.y == 0) {
                AppUtils.showMessage(this, R.string.activity_device_warning_drawing_sweep_no_map)
                return
            }

            if (!viewModel.isDrawingBlocked()) {
                // A null device counts as not the owner, so the user message is shown.
                val isAdmin = viewModel.getDeviceRef()?.get()?.isDefaultDevice() ?: false
                val resId = if (isAdmin) {
                    R.string.activity_device_warning_drawing_sweep_firmware_require_for_owner
                } else {
                    R.string.activity_device_warning_drawing_sweep_firmware_require_for_user
                }
                AppUtils.showMessage(this, resId)
                return
            }
        }

        toggleMoreFunction()

        updateOperationWidgetVisibility(true)
        widgetOperationConfirm.setButtonOkText(R.string.activity_device_button_start_clean)

        toolbar.setTitle(R.string.activity_device_title_drawing_sweep)
        editMode = EditMode.DRAW_PATH
        widgetVacuumImageControlPanel.visibility = View.VISIBLE
        widgetVacuumImageControlPanel.applyControlMode(ControlMode.DRAWING_SWEEP)

        // Status and setting widgets are hidden while a path is drawn. The image control panel
        // stays visible.
        widgetFanMode.visibility = View.GONE
        widgetSweepDirection.visibility = View.GONE
        widgetVacuumMopMode.visibility = View.GONE
        widgetVacuumInfo.visibility = View.GONE
        widgetDeviceState.visibility = View.GONE
        widgetVacuumFeatureState.visibility = View.GONE
        imageLoadMap.visibility = View.GONE

        // Both edit and track drawing are turned on, so the drawn path can be edited and its track
        // is shown.
        mapView.setDrawingEditEnabled(true)
        mapView.setDrawingTrackEnabled(true)
        // This overrides the DRAWING_SWEEP mode applied above, so the panel ends in
        // DRAWING_SWEEP_ADD.
        if (this::widgetVacuumImageControlPanel.isInitialized) {
            widgetVacuumImageControlPanel.applyControlMode(ControlMode.DRAWING_SWEEP_ADD)
        }
    }

    /**
     * Handles the main operation button. A shared device with VIEW permission or a disconnected
     * robot is refused before the state is read.
     */
    override fun onOperationButtonClick() {
        if (viewModel.isSharedDevice()) {
            val device = viewModel.getDeviceRef()?.get()
            // Only the first permission entry is checked. If the device or its permission list is
            // null, permission is null and the action is not blocked here.
            val permission = device?.getDevice()?.getPermissions()?.get(0)
            if ("VIEW" == permission) {
                // current user has no operation permission
                AppUtils.showMessage(this, R.string.activity_random_try_warning_no_operate_permission)
                return
            }
        }

        val device = viewModel.getDeviceRef()?.get()
        // A null device skips this check. A device that needs migration is let through even when
        // the robot is not connected.
        if (device != null &&
            !device.isRobotConnected() &&
            !device.isMigrationNeeded()
        ) {
            AppUtils.showMessage(this, R.string.warning_mqtt_connection_error)
            return
        }

        // The one operation button acts by state: running tasks are stopped, idle, charging and
        // homing states (UNKNOWN included) send the robot home, and paused states call pauseTask.
        // States not listed do nothing.
        when (viewModel.getDeviceInfo().getState()) {
            DeviceState.SWEEPING,
            DeviceState.MANUAL_MOVE,
            DeviceState.SWEEP_SPOT,
            DeviceState.REGION_SWEEP,
            DeviceState.SMART_SWEEP,
            DeviceState.DRAWING_SWEEP,
            DeviceState.AUTO_EXPLORING,
            DeviceState.EDGE_SWEEPING -> {
                viewModel.stopTask()
            }

            DeviceState.BACK_HOME,
            DeviceState.BACK_HOME_PAUSED,
            DeviceState.IDLE,
            DeviceState.CHARGING,
            DeviceState.BATTERY_FULL,
            DeviceState.UNKNOWN -> {
                viewModel.goHome()
            }

            DeviceState.SWEEPING_PAUSED,
            DeviceState.SWEEP_SPOT_PAUSED,
            DeviceState.SMART_SWEEP_PAUSE,
            DeviceState.REGION_SWEEP_PAUSED,
            DeviceState.DRAWING_SWEEP_PAUSED,
            DeviceState.AUTO_EXPLORING_PAUSED,
            DeviceState.EDGE_SWEEPING_PAUSED -> {
                viewModel.pauseTask()
            }

            // Offline, charging-return, updating and relocalizing states only show a message and
            // send no command.
            DeviceState.OFFLINE,
            DeviceState.CONNECTING -> {
                AppUtils.showMessage(this, R.string.activity_device_warning_device_offline_operation_not_execute)
            }

            DeviceState.BACK_TO_CHARGE,
            DeviceState.CHARGING_FOR_SWEEP -> {
                AppUtils.showMessage(this, R.string.activity_device_warning_vacuum_is_backing_to_charge)
            }

            DeviceState.SPEECH_UPDATING -> {
                AppUtils.showMessage(this, R.string.activity_device_voice_warning_operate_denied)
            }

            DeviceState.FIRMWARE_UPDATING -> {
                AppUtils.showMessage(this, R.string.activity_device_warning_firmware_updating_forbid_operating)
            }

            DeviceState.RECOVER_LOCALIZATION -> {
                AppUtils.showMessage(this, R.string.activity_device_warning_sweep_disabled)
            }

            else -> {}
        }
    }

    override fun showConfirmDialog() {
        // Outside auto-exploring, the dialog is about firmware update. The owner can cancel or go
        // to the update, while any other user only gets a notice to dismiss.
        if (!viewModel.isAutoExploring()) {
            // A null device counts as not the owner.
            val isOwner = viewModel.getDeviceRef()?.get()?.isDefaultDevice() ?: false
            if (isOwner) {
                AlertDialog.Builder(this)
                    .setMessage(R.string.warning_firmware_update_owner)
                    .setNegativeButton(android.R.string.cancel) {
                            dialog, which ->
                        onFirmwareUpdateDialogCancel(dialog, which)
                    }
                    .setPositiveButton(android.R.string.ok) {
                            dialog, which ->
                        openFirmwareUpdate(this@DeviceActivity, dialog, which)
                    }
                    .show()
            } else {
                AlertDialog.Builder(this)
                    .setMessage(R.string.warning_firmware_update_user)
                    .setPositiveButton(android.R.string.ok) {
                            dialog, which ->
                        onFirmwareUpdateNoticeDismiss(dialog, which)
                    }
                    .show()
            }
        } else {
            AlertDialog.Builder(this)
                .setMessage(R.string.activity_device_dialog_confirm_auto_exploring)
                .setNegativeButton(android.R.string.cancel) {
                        dialog, which ->
                    onAutoExploringDialogCancel(dialog, which)
                }
                .setPositiveButton(android.R.string.ok) {
                        dialog, which ->
                    onRestartConfirmed(this@DeviceActivity, dialog, which)
                }
                .show()
        }
    }

}
