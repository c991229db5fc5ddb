package com.dorrinia.android.robohome.views.device

import android.content.DialogInterface
import android.view.View
import android.widget.ImageView
import activity.BaseActivity
import app.config.AppConfig.FeatureFlags
import app.feedback.AppUtils
import app.model.DeviceState
import app.model.FanMode
import app.model.SweepDirection
import app.robohome.devicepresenter.ControlMode
import app.robohome.devicepresenter.DeviceStateListener
import presenter.DeviceViewModel
import presenter.EditMode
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
import app.alexa.AppConfigUtil.AreaUnitConfigHolder
import app.ui.ProgressDialog
import app.ui.TitleBarListener
import com.dorrinia.android.robohome.views.controls.CenterToolbar
import com.dorrinia.android.robohome.views.controls.map_view.DrawingListener
import com.dorrinia.android.robohome.views.controls.map_view.MapView
import com.dorrinia.android.robohome.views.controls.map_view.MapViewListener
import com.dorrinia.android.robohome.views.guide.GuideWidget
import com.tesla.android.vacuum.goog.R
import guide.GuideCallback
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import java.lang.ref.WeakReference

/**
 * Device screen that routes map drawing, sweep direction, fan mode and smart partition actions to
 * the view model, with a warning whenever the device state forbids the action.
 */
class DeviceActivity : BaseActivity(), TitleBarListener, VacuumOperationListener, OperationDelegate,
    FanModeListener, FeatureStateListener, MoreFunctionListener, MapViewListener, MoreFuncDelegate,
    DeviceStateListener, ManualControlDelegate, ImageControlDelegate, DrawingListener,
    View.OnClickListener, MopModeListener, ManualControlController.ManualControlListener,
    OperationConfirmListener, ModeSelectListener, GuideCallback {

    private lateinit var toolbar: CenterToolbar
    private lateinit var widgetVacuumInfo: VacuumInformationWidget
    private lateinit var widgetDeviceState: DeviceStateWidget
    private lateinit var widgetFanMode: VacuumFanModeWidget
    private lateinit var widgetSweepDirection: VacuumSweepDirectionWidget
    private lateinit var widgetVacuumMopMode: VacuumMopModeWidget
    private lateinit var widgetVacuumFeatureState: VacuumFeatureStateWidget
    private lateinit var mapView: MapView
    private lateinit var widgetOperationConfirm: DeviceOperationConfirmWidget
    private lateinit var widgetVacuumSmartPartitionAreaConfig: VacuumSmartPartitionAreaConfigWidget
    private lateinit var imageLoadMap: ImageView
    private lateinit var guideWidget: GuideWidget
    private lateinit var widgetVacuumImageControlPanel: VacuumImageControlPanel
    private lateinit var viewModel: DeviceViewModel

    private var dialog: ProgressDialog? = null
    private val disposables = CompositeDisposable()
    /**
     * Starts as NONE; startSmartPartition switches it to SMART_PARTITION, and the value is passed
     * on with each region edit change.
     */
    private var editMode: EditMode = EditMode.NONE

    override fun onSweepDirectionSelected(direction: SweepDirection) {
        // Read-only access is rejected before any device state is examined.
        if (viewModel.isReadOnly()) {
            AppUtils.showWarning(this, R.string.activity_random_try_warning_no_operate_permission)
            return
        }

        when {
            // Branches are checked in order and the first match wins, so spot cleaning outranks
            // the update and firmware checks. An offline device with unsupported firmware gets the
            // firmware message, not the offline one.
            viewModel.deviceStateHolder.state == DeviceState.SWEEP_SPOT ||
                viewModel.deviceStateHolder.state == DeviceState.SWEEP_SPOT_PAUSED -> {
                AppUtils.showWarning(this, R.string.activity_device_warning_unable_set_sweep_direction_at_spot_clean)
            }

            viewModel.deviceStateHolder.state == DeviceState.SPEECH_UPDATING -> {
                AppUtils.showWarning(this, R.string.activity_device_warning_voice_updating_forbid_operating)
            }

            viewModel.deviceStateHolder.state == DeviceState.FIRMWARE_UPDATING -> {
                AppUtils.showWarning(this, R.string.activity_device_warning_firmware_updating_forbid_operating)
            }

            !viewModel.isFirmwareSupported() -> {
                // A cleared or missing controller reference counts as not the owner, so the plain
                // warning is shown without the upgrade option.
                val isOwner = viewModel.controllerRef?.get()?.isDefaultDevice() ?: false
                if (isOwner) {
                    AppUtils.showDialogWithButtons(
                        this,
                        R.string.activity_device_warning_drawing_sweep_firmware_require_for_owner,
                        R.string.button_upgrade, R.string.button_cancel,
                        DialogInterface.OnClickListener { di, which ->
                            openFirmwareUpdateRetry(this@DeviceActivity, di, which)
                        },
                        DialogInterface.OnClickListener { di, which ->
                            onFirmwareDialogCancel(di, which)
                        }
                    )
                } else {
                    AppUtils.showWarning(this, R.string.activity_device_warning_drawing_sweep_firmware_require_for_user)
                }
            }

            viewModel.deviceStateHolder.state == DeviceState.OFFLINE ||
                viewModel.deviceStateHolder.state == DeviceState.CONNECTING -> {
                AppUtils.showWarning(this, R.string.warning_device_is_offline)
            }

            else -> {
                // The widget is updated right after the request is handed over, without waiting
                // for any reply from the device.
                viewModel.setDirection(direction)
                widgetSweepDirection.setSweepDirection(direction)
            }
        }
    }

    override fun onSmartAreaFanModeSelected(mode: FanMode) {
        mapView.setSelectedAreaFanMode(mode)
        widgetVacuumImageControlPanel.setSmartAreaFanMode(mode)
        widgetVacuumSmartPartitionAreaConfig.setVisibility(View.GONE)
        widgetOperationConfirm.setVisibility(View.VISIBLE)
    }

    override fun startSmartPartition() {
        val isEurope = FeatureFlags.getLazyInstance().isStandardModel

        // On this branch the guide is shown and every firmware, state and enabled check below is
        // skipped. The map size check and the setup after it still run.
        if (isEurope && !AreaUnitConfigHolder.getLazyInstance().smartPartitionGuideShown) {
            guideWidget.setDelegate(WeakReference(this))
            guideWidget.showSmartPartitionGuide()
            guideWidget.setVisibility(View.VISIBLE)
        } else {
            when {
                !viewModel.isSmartPartitionSupported() -> {
                    AppUtils.showWarning(this, R.string.activity_sweep_partition_warning_smart_partition_firmware_require)
                    return
                }

                viewModel.deviceStateHolder.state == DeviceState.FIRMWARE_UPDATING -> {
                    AppUtils.showWarning(this, R.string.activity_device_warning_firmware_updating_forbid_operating)
                    return
                }

                viewModel.deviceStateHolder.state == DeviceState.SPEECH_UPDATING -> {
                    AppUtils.showWarning(this, R.string.activity_device_warning_voice_updating_forbid_operating)
                    return
                }

                viewModel.deviceStateHolder.state == DeviceState.OFFLINE ||
                    viewModel.deviceStateHolder.state == DeviceState.CONNECTING -> {
                    AppUtils.showWarning(this, R.string.warning_device_is_offline)
                    return
                }

                // This blocks only when both hold. In smart partition mode with permission
                // granted, the remaining checks continue.
                viewModel.isSmartPartitionMode() && !viewModel.isSmartPartitionAllowed() -> {
                    AppUtils.showWarning(this, R.string.activity_device_warning_current_state_disabled_smart_partition)
                    return
                }

                !viewModel.isSmartPartitionEnabled() -> {
                    AppUtils.showWarning(this, R.string.activity_device_warning_smart_partition_is_disabled)
                    return
                }
            }
        }

        // The comparison is true when the map reference, the map data or its size is null, or when
        // either dimension is zero. It continues only when a map with both sides nonzero exists.
        if (viewModel.mapDataRef?.get()?.mapSize?.let { it.x == 0 || it.y == 0 } != false) {
            AppUtils.showWarning(this, R.string.activity_device_warning_smart_partition_no_map)
            return
        }

        toggleMoreFunction()
        updateOperationWidgetVisibility(true)
        editMode = EditMode.SMART_PARTITION

        widgetVacuumImageControlPanel.setVisibility(View.VISIBLE)
        widgetVacuumImageControlPanel.applyControlMode(ControlMode.SMART_PARTITION)

        widgetOperationConfirm.setButtonOkText(R.string.activity_device_button_start_clean)
        widgetOperationConfirm.setButtonCancelText(android.R.string.cancel)

        widgetFanMode.setVisibility(View.GONE)
        widgetSweepDirection.setVisibility(View.GONE)
        widgetVacuumMopMode.setVisibility(View.GONE)
        widgetVacuumInfo.setVisibility(View.GONE)
        widgetDeviceState.setVisibility(View.GONE)
        widgetVacuumFeatureState.setVisibility(View.GONE)
        imageLoadMap.setVisibility(View.GONE)

        toolbar.setTitle(R.string.activity_device_title_smart_partition)

        mapView.showSmartAreaLayers()

        // Any earlier dialog is dismissed. The new one is not stored in the field; the two
        // callbacks below receive it.
        dialog?.dismiss()
        val progressDialog = ProgressDialog.Builder(this).create()

        // Results are moved to the main thread because both callbacks act on views. Adding the
        // subscription to disposables ties its lifetime to the activity's container.
        disposables.add(
            viewModel.getDyeingMapData().observeOn(AndroidSchedulers.mainThread()).subscribeBy(
                SmartPartitionErrorCallback(progressDialog, this@DeviceActivity),
                ShowSmartPartitionCallback(progressDialog, this@DeviceActivity)
            )
        )

        // This is called right after subscribing, without waiting for the map data to arrive.
        loadSmartPartitionProperties()
    }

    override fun onTrackEditEnabledChanged(enabled: Boolean) {
        // The current region edit mode and editMode are forwarded so the panel can tell which edit
        // flow is active.
        widgetVacuumImageControlPanel.applyControlMode(
            if (enabled) ControlMode.REGION_CHOSEN else ControlMode.REGION_NON_CHOSEN,
            mapView.regionEditMode,
            editMode
        )
    }

    override fun onMapDrawCommand(type: Int, x: Double, y: Double, isStart: Boolean) {
        // Random-try devices are refused before the connection is checked.
        if (viewModel.controllerRef?.get()?.device?.isRandomTry() == true) {
            AppUtils.showWarning(this, R.string.activity_random_try_warning_no_operate_permission)
            return
        }

        val connectionController = viewModel.controllerRef?.get()
        // With no controller this check passes. It warns only when the robot is disconnected and
        // no migration is pending.
        if (connectionController != null &&
            !connectionController.isRobotConnected &&
            !connectionController.isMigrationNeeded
        ) {
            AppUtils.showWarning(this, R.string.warning_mqtt_connection_error)
            return
        }

        // An unknown (null) state drops the command with no warning.
        when (viewModel.deviceStateHolder.state ?: return) {
            DeviceState.OFFLINE, DeviceState.CONNECTING -> {
                AppUtils.showWarning(this, R.string.activity_device_warning_device_offline_operation_not_execute)
            }

            DeviceState.SPEECH_UPDATING -> {
                AppUtils.showWarning(this, R.string.activity_device_voice_warning_operate_denied)
            }

            DeviceState.FIRMWARE_UPDATING -> {
                AppUtils.showWarning(this, R.string.activity_device_warning_firmware_updating_forbid_operating)
            }

            else -> {
                // type selects which drawing command is sent to the robot
                val controller = viewModel.controllerRef?.get()
                // Types other than 0 to 3 are ignored, and a null controller silently drops the
                // command.
                when (type) {
                    0 -> controller?.sendPoint(x, y)
                    1 -> controller?.sendLine(x, y, isStart)
                    2 -> controller?.sendRegion(x, y, isStart)
                    3 -> controller?.sendTrack(x, y)
                }
            }
        }
    }
}
