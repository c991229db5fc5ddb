package com.dorrinia.android.robohome.views.device

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import activity.BaseActivity
import app.alexa.AppConfigUtil
import com.dorrinia.android.robohome.views.controls.CenterToolbar
import com.dorrinia.android.robohome.views.controls.map_view.MapCommonMenuDelegate
import com.dorrinia.android.robohome.views.controls.map_view.MapGestureMode
import com.dorrinia.android.robohome.views.controls.map_view.MapView
import com.dorrinia.android.robohome.views.controls.map_view.MapViewListener
import com.dorrinia.android.robohome.views.guide.GuideWidget
import com.tesla.android.vacuum.goog.R
import app.config.AppConfig
import app.robohome.devicepresenter.DeviceStateListener
import devicepresenter.EditMode
import app.robohome.devicepresenter.FanModeListener
import app.robohome.devicepresenter.FeatureStateListener
import app.device.LifecycleListener
import app.robohome.devicepresenter.MapEditPresenter
import app.robohome.devicepresenter.ManualControlController
import app.robohome.devicepresenter.ManualControlDelegate
import app.robohome.devicepresenter.ModeSelectListener
import app.robohome.devicepresenter.MoreFuncDelegate
import app.robohome.devicepresenter.MoreFunctionListener
import app.robohome.devicepresenter.MopModeListener
import app.robohome.devicepresenter.OperationConfirmListener
import app.robohome.devicepresenter.OperationDelegate
import devicepresenter.SmartPartitionFanMode
import app.robohome.devicepresenter.VacuumOperationListener
import app.feedback.AppUtils
import guide.GuideCallback
import app.model.CleaningMode2
import app.model.DeviceState
import app.model.MopMode
import app.ui.ProgressDialog
import app.ui.TitleBarListener
import java.lang.ref.WeakReference
import io.reactivex.rxkotlin.subscribeBy

class DeviceActivity : BaseActivity(), TitleBarListener, VacuumOperationListener,
        OperationDelegate,
        FanModeListener, FeatureStateListener, MoreFunctionListener, MapViewListener,
        MoreFuncDelegate, DeviceStateListener, ManualControlDelegate,
        LifecycleListener, MapCommonMenuDelegate, View.OnClickListener, MopModeListener,
        ManualControlController.ManualControlListener, OperationConfirmListener, ModeSelectListener,
        GuideCallback {

    override fun onStop() {
        super.onStop()
        viewModel.stopRadicalWatch()
        pendingDisposable?.let {
            disposables.remove(it)
        }
    }

    override fun onMopModeChanged(mopMode: MopMode) {
        widgetVacuumMopMode.setMopMode(mopMode)
        val bitmap: Bitmap
        // Each mop mode maps to its own image; any other value falls back to the normal image.
        bitmap = when {
            mopMode == MopMode.NONE -> BitmapFactory.decodeResource(resources, R.mipmap.activity_device_mop_mode_none)
            mopMode == MopMode.NORMAL -> BitmapFactory.decodeResource(resources,
                    R.mipmap.activity_device_mop_mode_normal)
            mopMode == MopMode.SLOW -> BitmapFactory.decodeResource(resources,
                    R.mipmap.activity_device_mop_mode_slow)
            mopMode == MopMode.FAST -> BitmapFactory.decodeResource(resources,
                    R.mipmap.activity_device_mop_mode_fast)
            mopMode == MopMode.MAX -> BitmapFactory.decodeResource(resources,
                    R.mipmap.activity_device_mop_mode_max)
            else -> BitmapFactory.decodeResource(resources, R.mipmap.activity_device_mop_mode_normal)
        }

        // The same bitmap goes to the control panel and the map so both show the same mop icon.
        widgetVacuumImageControlPanel.setMopMode(bitmap)
        mapView.setMopMode(bitmap)
    }

    override fun onCleanModeChanged(mode: CleaningMode2) {
        // The feature state tracks MOP mode only when water box one is enabled.
        if (viewModel.isWaterBoxOneEnabled()) {
            this.widgetVacuumFeatureState.updateState(mode == CleaningMode2.MOP)
        }
        // With no status value yet, the state widget is given ONLINE.
        val state = viewModel.deviceStatus.value?.let { it } ?: DeviceState.ONLINE
        widgetDeviceState.setModeAndState(mode, state)

        // When the device is not busy the mop-forbidden overlay is always shown; when busy it is
        // shown only in MOP mode.
        val showMopForbidden = if (viewModel.isBusyFlag()) {
            viewModel.isBusyFlag() && mode == CleaningMode2.MOP
        } else {
            true
        }
        mapView.setShowMopForbidden(showMopForbidden)
    }

    private lateinit var mapView: MapView
    private lateinit var toolbar: CenterToolbar
    private lateinit var guideWidget: GuideWidget
    private lateinit var widgetDeviceState: DeviceStateWidget
    private lateinit var widgetFanMode: VacuumFanModeWidget
    private lateinit var widgetVacuumSmartPartitionAreaConfig: VacuumSmartPartitionAreaConfigWidget
    private lateinit var widgetSweepDirection: VacuumSweepDirectionWidget
    private lateinit var imageLoadMap: ImageView
    private lateinit var widgetOperationConfirm: DeviceOperationConfirmWidget
    private lateinit var widgetVacuumFeatureState: VacuumFeatureStateWidget
    private lateinit var viewModel: MapEditPresenter
    private lateinit var widgetVacuumInfo: VacuumInformationWidget
    private lateinit var widgetVacuumImageControlPanel: VacuumImageControlPanel
    private lateinit var widgetVacuumMopMode: VacuumMopModeWidget
    private var pendingDisposable: io.reactivex.disposables.Disposable? = null
    private val disposables = io.reactivex.disposables.CompositeDisposable()
    private var dialog: ProgressDialog? = null
    private var editMode = EditMode.NONE

    override fun showSmartPartitionFanMode() {
        if (!(viewModel.deviceStatus.value == DeviceState.IDLE
                        || viewModel.deviceStatus.value == DeviceState.CHARGING
                        || viewModel.deviceStatus.value == DeviceState.BATTERY_FULL)) {
            // 只允许IDLE、CHARGING和BATTERY_FULL状态进入，其他状态不允许进入
            AppUtils.showWarning(this@DeviceActivity, R.string.activity_device_warning_edit_smart_partition_not_allowed)
            return
        } else {
            // These widgets are lateinit, and reading one before assignment throws, so each access
            // here is guarded.
            if (this::widgetVacuumSmartPartitionAreaConfig.isInitialized) {
                widgetVacuumSmartPartitionAreaConfig.setVisibility(View.VISIBLE)

                widgetVacuumSmartPartitionAreaConfig.applyPartitionMode(SmartPartitionFanMode.FAN_MODE)
            }
            // The confirm widget is hidden while the partition widget is shown, so the two are not
            // visible together.
            if (this::widgetOperationConfirm.isInitialized) {
                widgetOperationConfirm.setVisibility(View.GONE)
            }
        }
    }

    override fun onMopModeSelected(mode: MopMode) {
        // The radical-tracking check comes first, so its warning wins over any device-state
        // warning.
        if (viewModel.isRadicalTracking()) {
            AppUtils.showWarning(this, R.string.activity_random_try_warning_no_operate_permission)
            return
        }
        val state = viewModel.deviceStatus.value
        if (state == DeviceState.FIRMWARE_UPDATING) {
            AppUtils.showWarning(this@DeviceActivity, R.string.activity_device_warning_firmware_updating_forbid_operating)
            return
        }
        if (state == DeviceState.SPEECH_UPDATING) {
            AppUtils.showWarning(this@DeviceActivity, R.string.activity_device_warning_voice_updating_forbid_operating)
            return
        }
        // CONNECTING is reported with the same offline warning as OFFLINE.
        if (state == DeviceState.OFFLINE || state == DeviceState.CONNECTING) {
            AppUtils.showWarning(this@DeviceActivity, R.string.warning_device_is_offline)
            return
        }
        // The widget is updated before the mode is passed to the presenter.
        widgetVacuumMopMode.setMopMode(mode)
        viewModel.setCleanMode(mode)
    }

    override fun startSpotClean2() {
        // The state, busy and pose checks run only for non-standard models or when the area unit
        // config is unsupported; otherwise the spot guide is shown and spot editing starts without
        // those checks.
        if (!AppConfig.FeatureFlags.instance().isStandardModel
                || AppConfigUtil.AreaUnitConfigHolder.instance().spotGuideShown) {
            val state = viewModel.deviceStatus.value
            if (state == DeviceState.FIRMWARE_UPDATING) {
                AppUtils.showWarning(this@DeviceActivity, R.string.activity_device_warning_firmware_updating_forbid_operating)
                return
            }
            if (state == DeviceState.SPEECH_UPDATING) {
                AppUtils.showWarning(this@DeviceActivity, R.string.activity_device_warning_voice_updating_forbid_operating)
                return
            }
            if (state == DeviceState.OFFLINE) {
                AppUtils.showWarning(this@DeviceActivity, R.string.warning_device_is_offline)
                return
            }
            if (state == DeviceState.CONNECTING) {
                AppUtils.showWarning(this@DeviceActivity, R.string.warning_device_is_offline)
                return
            }
            // A busy device may still start spot cleaning while the pending flag is set; busy
            // without pending is refused.
            if (viewModel.isBusyFlag()) {
                if (!viewModel.isPendingFlag()) {
                    AppUtils.showWarning(this@DeviceActivity, R.string.activity_device_warning_spot_clean_disabled)
                    return
                }
            }
            val robotPose = viewModel.getRobotPoseRef()
            val robotPoint = robotPose?.get()?.getPosition()
            // A pose with either coordinate at zero is treated the same as having no pose, so spot
            // cleaning is refused with the no-map warning.
            if (robotPoint == null || robotPoint.x == 0 || robotPoint.y == 0) {
                AppUtils.showWarning(this@DeviceActivity, R.string.activity_device_warning_sweep_spot_no_map)
                return
            }
        } else {
            // The guide holds this activity only through a WeakReference, so it does not keep the
            // activity alive.
            guideWidget.setDelegate(WeakReference<GuideCallback>(this))
            guideWidget.showSpotGuide()
            guideWidget.visibility = View.VISIBLE
        }
        toggleMoreFunction()

        updateOperationWidgetVisibility(true)
        widgetOperationConfirm.setButtonOkText(R.string.activity_device_button_start_clean)

        toolbar.setTitle(R.string.activity_device_title_edit_spot_clean)

        editMode = EditMode.SPOT

        mapView.setMapGestureMode(MapGestureMode.SPOT)

        // Status and setting widgets are hidden while editing the spot so they do not cover the
        // map.
        widgetFanMode.visibility = View.GONE
        widgetSweepDirection.visibility = View.GONE
        widgetVacuumMopMode.visibility = View.GONE
        widgetVacuumInfo.visibility = View.GONE
        widgetDeviceState.visibility = View.GONE
        widgetVacuumFeatureState.visibility = View.GONE
        imageLoadMap.visibility = View.GONE
    }

    override fun onEditSmartPartition() {
        val container = viewModel.getContainerRef()

        if (!viewModel.isSmartPartitionSupported()) {

                    // The comparison with true makes a null container or device count as not
                    // default, so the user wording of the warning is shown.
                    val isDefaultDevice = container?.get()?.isDefaultDevice() == true

                    AppUtils.showWarning(this@DeviceActivity, if (isDefaultDevice)
                        R.string.activity_device_warning_drawing_sweep_firmware_require_for_owner else
                        R.string.activity_device_warning_drawing_sweep_firmware_require_for_user)

                    return

        } else {
            // The same entry states apply as in showSmartPartitionFanMode.
            if (!(viewModel.deviceStatus.value == DeviceState.IDLE
                            || viewModel.deviceStatus.value == DeviceState.CHARGING
                            || viewModel.deviceStatus.value == DeviceState.BATTERY_FULL)) {
                // 只允许IDLE、CHARGING和BATTERY_FULL状态进入，其他状态不允许进入
                AppUtils.showWarning(this@DeviceActivity, R.string.activity_device_warning_edit_smart_partition_not_allowed)
                return
            } else {
                if (this::widgetOperationConfirm.isInitialized) {
                    widgetOperationConfirm.setButtonCancelText(android.R.string.cancel)
                }
                // Any earlier dialog is dismissed before the field is replaced, so it is not left
                // on screen with no reference.
                this.dialog?.dismiss()
                // The dialog is created before the fetch is built, so both handlers receive this
                // same non-null instance.
                this.dialog = ProgressDialog.Builder(this@DeviceActivity).create()
                val single = viewModel.getSmartPartitionAreas()
                val disposable = single.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeBy(FetchSmartAreaFailureHandler(this.dialog!!, this),
                        SmartAreaPropertiesLoadHandler(this.dialog!!, this))
                disposables.add(disposable)

            }
        }
    }

}
