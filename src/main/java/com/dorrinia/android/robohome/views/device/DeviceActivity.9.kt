package com.dorrinia.android.robohome.views.device

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import activity.BaseActivity
import com.dorrinia.android.robohome.views.controls.CenterToolbar
import com.dorrinia.android.robohome.views.controls.map_view.DrawingListener
import com.dorrinia.android.robohome.views.controls.map_view.MapView
import com.dorrinia.android.robohome.views.controls.map_view.MapViewListener
import com.dorrinia.android.robohome.views.controls.map_view.VirtualWallEditMode
import com.dorrinia.android.robohome.views.guide.GuideWidget
import com.tesla.android.vacuum.goog.R
import app.config.AppConfig
import app.robohome.devicepresenter.ControlMode
import app.robohome.devicepresenter.DeviceStateListener
import app.robohome.devicepresenter.FanModeListener
import app.robohome.devicepresenter.FeatureStateListener
import app.robohome.devicepresenter.ImageControlDelegate
import app.robohome.devicepresenter.ManualControlController
import app.robohome.devicepresenter.ManualControlDelegate
import app.robohome.devicepresenter.ManualControlMode
import app.robohome.devicepresenter.MapEditPresenter
import app.robohome.devicepresenter.ModeSelectListener
import app.robohome.devicepresenter.MopModeListener
import app.robohome.devicepresenter.MoreFuncDelegate
import app.robohome.devicepresenter.MoreFunctionListener
import app.robohome.devicepresenter.OperationConfirmListener
import app.robohome.devicepresenter.OperationDelegate
import app.robohome.devicepresenter.VacuumOperationListener
import app.feedback.AppUtils
import guide.GuideCallback
import java.lang.ref.WeakReference
import app.model.DeviceState
import app.model.FanMode
import app.model.MopMode
import app.model.RegionType
import app.alexa.AppConfigUtil
import app.ui.TitleBarListener

class DeviceActivity : BaseActivity(), TitleBarListener, VacuumOperationListener,
    OperationDelegate,
    FanModeListener, FeatureStateListener, MoreFunctionListener,
    MapViewListener, MoreFuncDelegate,
    DeviceStateListener, ManualControlDelegate, ImageControlDelegate, DrawingListener,
    View.OnClickListener, MopModeListener, ManualControlController.ManualControlListener, OperationConfirmListener,
    ModeSelectListener, GuideCallback {

    private lateinit var toolbar: CenterToolbar
    private lateinit var guideWidget: GuideWidget
    private lateinit var widgetVacuumOperation: VacuumOperationWidget
    private lateinit var widgetDeviceState: DeviceStateWidget
    private lateinit var widgetFanMode: VacuumFanModeWidget
    private lateinit var widgetSweepDirection: VacuumSweepDirectionWidget
    private lateinit var imageLoadMap: ImageView
    private lateinit var widgetOperationConfirm: DeviceOperationConfirmWidget

    private lateinit var widgetMoreFunction: VacuumMoreFuncWidget
    private lateinit var widgetVacuumFeatureState: VacuumFeatureStateWidget
    private lateinit var mapView: MapView
    private lateinit var widgetVacuumInfo: VacuumInformationWidget
    private lateinit var widgetVacuumImageControlPanel: VacuumImageControlPanel
    private lateinit var widgetVacuumMopMode: VacuumMopModeWidget
    private lateinit var widgetVacuumSmartPartitionAreaConfig: VacuumSmartPartitionAreaConfigWidget
    private lateinit var viewModel: MapEditPresenter
    private var editMode: ManualControlMode = ManualControlMode.NONE
    /**
     * Slides the view down by its own height, from Y offset 0 to 1 of itself; a 200px tall widget
     * ends 200px lower.
     */
    private var hideAnimation: TranslateAnimation =
        TranslateAnimation(
            Animation.RELATIVE_TO_SELF,
            0f, Animation.RELATIVE_TO_SELF,
            0f, Animation.RELATIVE_TO_SELF,
            0f, Animation.RELATIVE_TO_SELF,
            1f
        )

    override fun refreshEditMode() {
        // This can run before mapView is assigned; the isInitialized check returns early instead
        // of throwing UninitializedPropertyAccessException.
        if (!this@DeviceActivity::mapView.isInitialized) {
            return
        }
        if (editMode == ManualControlMode.VIRTUAL_WALL) {
            // Editing virtual walls again starts from a cleared virtual wall layer.
            mapView.clearVirtualWallLayer()
        } else if (editMode == ManualControlMode.FORBIDDEN_AREA) {
            var regionType = RegionType.SWEEP
            if (editMode == ManualControlMode.SWEEP_AREA) {
                regionType = RegionType.SWEEP
            } else {
                regionType = RegionType.FORBIDDEN
            }
            mapView.setRegionType(regionType)
            widgetVacuumImageControlPanel.applyControlMode(ControlMode.REGION_CHOSEN, editMode = editMode)
        } else if (editMode == ManualControlMode.SWEEP_AREA) {
            var regionType = RegionType.SWEEP
            if (editMode == ManualControlMode.SWEEP_AREA) {
                regionType = RegionType.SWEEP
            } else {
                regionType = RegionType.FORBIDDEN
            }
            mapView.setRegionType(regionType)
        } else if (editMode == ManualControlMode.SMART_PARTITION) {
            // Smart doors are cleared only while the panel is in SMART_PARTITION_EDIT; other
            // partition modes keep them.
            var currentMode = widgetVacuumImageControlPanel.controlMode
            if (currentMode == ControlMode.SMART_PARTITION_EDIT) {
                mapView.clearSmartDoors()
            }
        }
    }

    /**
     * 开始编辑虚拟墙
     */
    override fun startVirtualWallEdit() {
        val bCloudService = AppConfig.instance.isStandardModel
        // The state and map checks run only when the cloud service is off or edit-anywhere is
        // disabled. Otherwise the guide is shown and editing starts whatever the device state or
        // map.
        if (!bCloudService || AppConfigUtil.instance.virtualWallGuideShown) {
            if (viewModel.deviceState.value == DeviceState.FIRMWARE_UPDATING) {
                AppUtils.showMessage(this, R.string.activity_device_warning_firmware_updating_forbid_operating)
                return
            }
            if (viewModel.deviceState.value == DeviceState.SPEECH_UPDATING) {
                AppUtils.showMessage(this, R.string.activity_device_warning_voice_updating_forbid_operating)
                return
            }
            // 离线不能编辑虚拟墙
            if (viewModel.deviceState.value == DeviceState.OFFLINE) {
                AppUtils.showMessage(this, R.string.warning_device_is_offline)
                return
            }
            // 设备连接过程中不能编辑虚拟墙
            if (viewModel.deviceState.value == DeviceState.CONNECTING) {
                AppUtils.showMessage(this, R.string.warning_device_is_offline)
                return
            }
            if (viewModel.isEditing) {
                AppUtils.showMessage(this, R.string.activity_device_warning_editing_vwall_disabled)
                return
            }
            // mapRef is a weak reference, so the map can be gone and give null here; that case is
            // treated like an empty map.
            val mapData = viewModel.mapRef?.get()
            val mapSize = mapData?.mapSize
            // A map with zero width or zero height counts as no map, as does a missing size.
            if (mapSize == null || mapSize.x == 0 || mapSize.y == 0) {
                AppUtils.showMessage(this, R.string.activity_device_warning_edit_vwall_no_map)
                return
            }
        } else {
            // The guide gets only a weak reference to this activity, so it does not keep the
            // activity alive.
            guideWidget.setDelegate(WeakReference(this))
            guideWidget.showVWallGuide()
            guideWidget.visibility = View.VISIBLE
        }

        toggleMoreFunction()
        updateOperationWidgetVisibility(true)
        // editMode is set before the panel and map are switched, so later callbacks see the
        // virtual wall mode.
        editMode = ManualControlMode.VIRTUAL_WALL
        widgetVacuumImageControlPanel.visibility = View.VISIBLE
        widgetVacuumImageControlPanel.applyControlMode(ControlMode.VIRTUAL_WALL)
        widgetFanMode.visibility = View.GONE
        widgetSweepDirection.visibility = View.GONE
        widgetVacuumMopMode.visibility = View.GONE
        widgetVacuumInfo.visibility = View.GONE
        widgetDeviceState.visibility = View.GONE
        widgetVacuumFeatureState.visibility = View.GONE
        imageLoadMap.visibility = View.GONE
        toolbar.setTitle(R.string.activity_device_title_editing_vwall)
        mapView.setVirtualWallEditMode(VirtualWallEditMode.EDITING)
        if (editMode == ManualControlMode.VIRTUAL_WALL) {
            mapView.setVirtualWallEditMode(VirtualWallEditMode.REMOVE)
        }
    }

    override fun onFanModeSelected2(mode: FanMode) {
        val fanMode = mode
        widgetFanMode.fanMode = fanMode
        var bitmap: Bitmap
        // NORMAL and any mode not listed share the same icon. The one decoded bitmap goes to both
        // the panel and the map.
        if (fanMode == FanMode.NORMAL) {
            bitmap = BitmapFactory.decodeResource(resources, R.mipmap.activity_device_fan_mode_2)
        } else if (fanMode == FanMode.SILENCE) {
            bitmap = BitmapFactory.decodeResource(resources, R.mipmap.activity_device_fan_mode_1)
        } else if (fanMode == FanMode.HIGH) {
            bitmap = BitmapFactory.decodeResource(resources, R.mipmap.activity_device_fan_mode_3)
        } else if (fanMode == FanMode.FULL){
            bitmap = BitmapFactory.decodeResource(resources, R.mipmap.activity_device_fan_mode_4)
        } else {
            bitmap = BitmapFactory.decodeResource(resources, R.mipmap.activity_device_fan_mode_2)
        }
        widgetVacuumImageControlPanel.setSweepFanMode(bitmap)
        mapView.setSweepFanMode(bitmap)
    }

    override fun onOperationRequested() {
        // Random-try devices are refused before any connection or state check.
        if (viewModel.deviceRef?.get()?.device?.isRandomTry() == true) {
            AppUtils.showMessage(this, R.string.activity_random_try_warning_no_operate_permission)
            return
        }
        //判断mqtt是否可以连接
        val deviceController = viewModel.deviceRef?.get()
        // This blocks only when the controller exists and both the direct link and MQTT are down;
        // a null controller falls through to the state checks.
        if (deviceController != null && !deviceController.isConnected() && !deviceController.isMqttConnected()) {
            AppUtils.showMessage(this, R.string.warning_mqtt_connection_error)
            return
        }
        // With no known device state the request is dropped without any message.
        val currDeviceStatus =
            viewModel.deviceState.value ?: return
        // A single control toggles the trip home: while heading home it pauses, when paused it
        // resumes, and from any other allowed state it starts the trip.
        when (currDeviceStatus) {
            DeviceState.OFFLINE, DeviceState.CONNECTING -> {
                AppUtils.showMessage(this, R.string.activity_device_warning_device_offline_operation_not_execute)
            }
            DeviceState.SPEECH_UPDATING -> {
                AppUtils.showMessage(this, R.string.activity_device_voice_warning_operate_denied)
            }
            DeviceState.FIRMWARE_UPDATING -> {
                AppUtils.showMessage(this, R.string.activity_device_warning_firmware_updating_forbid_operating)
            }
            DeviceState.RECOVER_LOCALIZATION -> {
                AppUtils.showMessage(this, R.string.activity_device_warning_back_to_charge_disabled)
            }
            DeviceState.BACK_HOME -> viewModel.pauseBackHome()
            DeviceState.BACK_HOME_PAUSED -> viewModel.resumeBackHome()
            else -> viewModel.backHome()
        }
    }

    override fun hideMoreFunction() {
        // 选中的图标复原
        widgetVacuumMopMode.setSettingVisibility(false)
        widgetSweepDirection.setSettingVisibility(false)
        if (widgetMoreFunction.visibility == View.VISIBLE) {
            // The animation starts only if the panel is showing. INVISIBLE keeps its layout space,
            // unlike GONE.
            widgetMoreFunction.startAnimation(hideAnimation)
            widgetMoreFunction.visibility = View.INVISIBLE
        }
        widgetVacuumOperation.setMoreFuncImageResource(R.mipmap.activity_device_more_func)
    }

    override fun onDrawingEnabledChanged(enabled: Boolean) {
        if (enabled) {
            widgetVacuumImageControlPanel.applyControlMode(
                ControlMode.SMART_PARTITION_AREA_LABEL
            )
            // An area with no fan or mop mode of its own shows NORMAL in the panel.
            var fanMode = mapView.selectedAreaFanMode
            if(null == fanMode){
                fanMode = FanMode.NORMAL
            }
            var mopMode = mapView.selectedAreaMopMode
            if(null == mopMode){
                mopMode = MopMode.NORMAL
            }
            widgetVacuumImageControlPanel.setSmartAreaFanMode(fanMode)
            widgetVacuumImageControlPanel.setSmartAreaMopMode(mopMode)
        } else {
            widgetVacuumImageControlPanel.applyControlMode(ControlMode.SMART_PARTITION_AREA_CHOOSE)
        }
        // Whether drawing is on or off, the area config widget is hidden and the confirm bar is
        // shown.
        widgetVacuumSmartPartitionAreaConfig.visibility = View.GONE
        widgetOperationConfirm.visibility = View.VISIBLE
    }

    override fun onSmartPartitionRecalc() {
        // The recalculation mode is applied before onSaveClicked, so the save runs with the panel
        // already in that mode.
        widgetVacuumImageControlPanel.applyControlMode(
            ControlMode.SMART_PARTITION_RECLAC
        )
        onSaveClicked()
    }


}
