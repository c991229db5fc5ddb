package com.dorrinia.android.robohome.views.device

import android.content.Intent
import android.view.View
import activity.BaseActivity
import activity.TransientStore
import app.alexa.MapShareRenderer
import app.alexa.UnitConverter
import app.feedback.AppUtils
import app.map.MapData
import app.model.DeviceState
import app.model.RegionModel
import app.model.RegionType
import app.robohome.devicepresenter.DeviceStateListener
import app.robohome.devicepresenter.DeviceViewModel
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
import app.ui.TitleBarPart
import com.dorrinia.android.robohome.views.controls.map_view.DrawingListener
import com.dorrinia.android.robohome.views.controls.map_view.MapViewListener
import com.dorrinia.android.robohome.views.settings.DeviceSettingActivity
import com.dorrinia.android.robohome.views.share.ShareActivity
import com.tesla.android.vacuum.goog.R
import guide.GuideCallback

/**
 * Device screen. It routes title bar actions to the settings and share screens and decides what
 * the operation button does from the current device state.
 */
class DeviceActivity : BaseActivity(), TitleBarListener,
    VacuumOperationListener, OperationDelegate, FanModeListener,
    FeatureStateListener, MoreFunctionListener, MapViewListener,
    MoreFuncDelegate, DeviceStateListener, ManualControlDelegate, ImageControlDelegate,
    DrawingListener, View.OnClickListener, MopModeListener,
    ManualControlController.ManualControlListener, OperationConfirmListener, ModeSelectListener,
    GuideCallback {

    private lateinit var viewModel: DeviceViewModel
    private var drawProgressFlag = 0

    //Title part
    override fun onTitleBarAction(element: TitleBarPart) {
        when {
            element === TitleBarPart.BACK -> finish()
            element === TitleBarPart.RIGHT_BUTTON_TWO ->
                viewModel.getDeviceRef()?.get()?.getDevice()?.id?.let {
                    Intent(this, DeviceSettingActivity::class.java).apply {
                        putExtra("INTENT.INTENT_DEVICE_ID", viewModel.getDeviceRef()?.get()?.getDevice()?.id)
                        // Request code 1 marks the settings screen's result.
                        startActivityForResult(
                            this,
                            1
                        )
                    }
                }

            element === TitleBarPart.RIGHT_BUTTON_ONE -> {
                val dynamicMap = viewModel.getMapDataRef()?.get()
                viewModel.getDeviceRef()?.get()?.getDevice()?.id?.let {
                    if (dynamicMap == null) {
                        // This return leaves onTitleBarAction itself, because let is inline, so
                        // nothing is shared while no map data is loaded.
                        return
                    }
                    val deviceStore = viewModel.getDeviceRef()?.get()?.getDeviceStore()
                    val stateSubject = viewModel.getDeviceRef()?.get()?.getStateSubject()
                    var virtualMap: MapData? = null
                    // The dyeing map is drawn only in sweep mode, and never during spot, region or
                    // drawing sweeps (running or paused) or manual moves.
                    if (viewModel.isSweepMode()) {
                        val state = stateSubject?.value
                        if (state != DeviceState.SWEEP_SPOT &&
                            state != DeviceState.SWEEP_SPOT_PAUSED &&
                            state != DeviceState.REGION_SWEEP &&
                            state != DeviceState.REGION_SWEEP_PAUSED &&
                            state != DeviceState.DRAWING_SWEEP &&
                            state != DeviceState.DRAWING_SWEEP_PAUSED &&
                            state != DeviceState.MANUAL_MOVE
                        ) {
                            virtualMap = deviceStore?.getDyeingMapData()
                        }
                    }
                    // The smart sweep area is shown for a smart sweep, running or paused, only in
                    // sweep mode, but for a plain sweep, running or paused, in any mode.
                    val smartSweepArea =
                        if (viewModel.isSweepMode() && (stateSubject?.value == DeviceState.SMART_SWEEP ||
                                    stateSubject?.value == DeviceState.SMART_SWEEP_PAUSE)
                        ) {
                            deviceStore?.getSmartSweeping()
                        } else if (stateSubject?.value == DeviceState.SWEEPING ||
                            stateSubject?.value == DeviceState.SWEEPING_PAUSED

                        ) {
                            deviceStore?.getSmartSweeping()
                        } else {
                            null
                        }

                    val regions = deviceStore?.getRegions()
                    val forbiddenRegionList = ArrayList<RegionModel>()
                    regions?.forEach { region ->
                        if (region.type == RegionType.FORBIDDEN || region.type == RegionType.MOP_FORBIDDEN) {
                            forbiddenRegionList.add(region)
                        }
                    }
                    // During a region sweep, running or paused, every region is drawn. Otherwise
                    // only forbidden and mop-forbidden regions are drawn, and an empty list is
                    // passed when there are none.
                    val pausedRegionList =
                        if (stateSubject?.value == DeviceState.REGION_SWEEP_PAUSED ||
                            stateSubject?.value == DeviceState.REGION_SWEEP
                        ) {
                            regions
                        } else {
                            forbiddenRegionList
                        }
                    val bitmap = MapShareRenderer.renderShareBitmap(
                        context = this,
                        map = dynamicMap,
                        virtualMap = virtualMap,
                        dock = deviceStore?.getDock(),
                        virtualWalls = deviceStore?.getVirtualWall(),
                        regions = pausedRegionList,
                        robotTracks = deviceStore?.getRobotrackCache()?.getTracks(),
                        isWatermark = false,
                        smartSweepArea = smartSweepArea,
                        isDrawingMapVisible = (virtualMap != null)
                    )
                    // When rendering fails, a warning is shown and the share screen is not opened.
                    if (bitmap == null) {
                        AppUtils.showWarning(this, R.string.activity_device_warning_unable_to_share)
                        return
                    }
                    // The bitmap goes through TransientStore rather than an intent extra, so the
                    // "SHARE_BITMAP" key must match where it is read.
                    TransientStore.put("SHARE_BITMAP", bitmap)
                    Intent(this, ShareActivity::class.java).apply {
                        putExtra("INTENT.INTENT_DEVICE_ID", viewModel.getDeviceRef()?.get()?.getDevice()?.id)
                        putExtra(
                            "AREA",
                            UnitConverter.convertArea(
                                viewModel.getAreaSubject()?.value ?: 0
                            ).toString()
                        )
                        // With no duration value, the extra is the text "null".
                        putExtra(
                            "DURATION", viewModel.getDurationSubject()?.value.toString()
                        )
                        startActivity(this)
                    }
                }
            }
        }
    }

    /**
     * Checks run in order: operating permission, then connection, then device state. The first one
     * that fails shows its warning and stops.
     */
    override fun onOperationClicked() {
        // Operating may be forbidden for this device
        val device = viewModel.getDeviceRef()?.get()?.getDevice();
        if (device != null && device.isOperateForbidden) {
            AppUtils.showWarning(this, R.string.activity_random_try_warning_no_operate_permission)
            return
        }

        val controller = viewModel.getDeviceRef()?.get()
        // A disconnected robot blocks the operation only when no migration is needed. A device
        // that needs migration is let through to the state checks.
        if (controller != null && !controller.isRobotConnected() && !controller.isMigrationNeeded()) {
            AppUtils.showWarning(this, R.string.warning_mqtt_connection_error)
            return
        }

        // With no state known yet, the click does nothing.
        val state = viewModel.getStateSubject().value ?: return
        when (state) {
            DeviceState.OFFLINE, DeviceState.CONNECTING ->
                AppUtils.showWarning(
                    this,
                    R.string.activity_device_warning_device_offline_operation_not_execute
                )

            DeviceState.SPEECH_UPDATING ->
                AppUtils.showWarning(this, R.string.activity_device_voice_warning_operate_denied)

            DeviceState.FIRMWARE_UPDATING ->
                AppUtils.showWarning(this, R.string.activity_device_warning_firmware_updating_forbid_operating)

            DeviceState.RECOVER_LOCALIZATION ->
                AppUtils.showWarning(this, R.string.activity_device_warning_back_to_charge_disabled)

            // Any state not listed above toggles cleaning.
            DeviceState.BACK_HOME -> viewModel.backHome()
            DeviceState.BACK_HOME_PAUSED -> viewModel.resumeBackHome()
            else -> viewModel.toggleCleaning()
        }
    }

}
