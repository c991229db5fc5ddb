package com.dorrinia.android.robohome.views.device

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.view.View
import android.widget.EditText

import activity.BaseActivity
import guide.GuideCallback
import java.util.ArrayList

import com.tesla.android.vacuum.goog.R

import com.dorrinia.android.common_models.moshi.DeviceMoshi
import com.dorrinia.android.common_models.utils.ComparisonResult
import com.dorrinia.android.robohome.views.controls.map_view.DrawingListener
import com.dorrinia.android.robohome.views.controls.map_view.MapView
import com.dorrinia.android.robohome.views.controls.map_view.MapViewListener
import com.dorrinia.android.robohome.views.controls.map_view.MapViewMode

import app.map.DockPose
import app.alexa.ConfigRegistry as ConfigManager
import manager.UpdateManager
import app.model.DeviceState
import app.robohome.devicepresenter.ControlMode
import presenter.ControlPresenter
import app.robohome.devicepresenter.DeviceStateListener
import presenter.DeviceViewModel
import presenter.EditMode
import app.robohome.devicepresenter.FanModeListener
import app.robohome.devicepresenter.FeatureStateListener
import app.robohome.devicepresenter.ImageControlDelegate
import app.robohome.devicepresenter.ManualControlDelegate
import app.robohome.devicepresenter.ModeSelectListener
import app.robohome.devicepresenter.MopModeListener
import app.robohome.devicepresenter.MoreFuncDelegate
import app.robohome.devicepresenter.MoreFunctionListener
import presenter.NetworkHolder
import app.robohome.devicepresenter.OperationConfirmListener
import app.robohome.devicepresenter.OperationDelegate
import app.ui.LoadingMapDialog
import app.ui.ProgressDialog
import app.ui.TitleBarListener
import app.feedback.AppUtils
import app.version.VersionComparator
import io.reactivex.rxkotlin.subscribeBy

/**
 * Device screen that shows operation, state, mapping, and editing widgets.
 */
public final class DeviceActivity : BaseActivity(),
    TitleBarListener,
    NetworkHolder,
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
    ControlPresenter.ManualControlListener,
    ModeSelectListener,
    OperationConfirmListener,
    GuideCallback {
    private lateinit var widgetVacuumOperation: VacuumOperationWidget
    private lateinit var widgetDeviceState: DeviceStateWidget
    private lateinit var widgetDeviceDisinfection: DeviceDisinfectionWidget
    private lateinit var widgetVacuumSweepDirection: VacuumSweepDirectionWidget
    private lateinit var widgetSdpOperation: SDPOperationWidget
    private lateinit var widgetOperationConfirm: DeviceOperationConfirmWidget
    private lateinit var widgetVacuumManualControl: VacuumManualControlWidget
    private lateinit var widgetVacuumFeatureState: VacuumFeatureStateWidget
    private lateinit var mapView: MapView
    private lateinit var widgetVacuumInfo: VacuumInformationWidget
    private lateinit var widgetVacuumImageControlPanel: VacuumImageControlPanel
    private lateinit var widgetVacuumMopMode: VacuumMopModeWidget
    private lateinit var viewModel: DeviceViewModel
    private var waitingDialog: ProgressDialog? = null
    private var controlPresenter: ControlPresenter? = null
    private var progressDialog: LoadingMapDialog? = null
    private var mapDisposable: io.reactivex.disposables.Disposable? = null
    private var loadProgressTicks: Int = 0
    private var loadDisposable: io.reactivex.disposables.Disposable? = null
    private var mapRedrawEnabled: Boolean = false
    private val mapDisposables: io.reactivex.disposables.CompositeDisposable = io.reactivex.disposables.CompositeDisposable()
    private var editMode: EditMode = EditMode.NONE

    companion object

    public override fun onClearMapRequested() {
        controlPresenter?.dismiss()
        // Permission is checked before connectivity, so a random-try session gets the permission
        // message even when the device is offline.
        val noPermission = viewModel.getDeviceReference()?.get()?.getDevice()?.getRandomTry() == true
        if (noPermission) {
            AppUtils.showMessageDialog(this, R.string.activity_random_try_warning_no_operate_permission)
            return
        }
        // CONNECTING counts as offline, so clearing is refused until the connection is fully up.
        val isOffline = viewModel.getStateSubject().value == DeviceState.OFFLINE ||
                viewModel.getStateSubject().value == DeviceState.CONNECTING
        if (isOffline) {
            AppUtils.showMessageDialog(this, R.string.warning_device_is_offline)
            return
        }
        if (!viewModel.isFirmwareAllowed()) {
            // A missing device reference also gives the owner message, because only an explicit
            // false selects the user wording.
            val showOwnerWarning = viewModel.getDeviceReference()?.get()?.getIsRentArgs() != false
            val messageId = if (showOwnerWarning) R.string.warning_firmware_update_owner else R.string.warning_firmware_update_user
            AppUtils.showMessageDialog(this, messageId)
            return
        }
        val value = viewModel.getDeviceReference()?.get()?.getStateSubject()?.value
        // Position of the state in the shared device-state mapping, -1 when unknown
        when (if (value == null) -1 else WhenMappings.stateMapping[value.ordinal]) {
            // Mapping positions 3 and 4 refuse with an update-in-progress message; every other
            // position, including -1 for an unknown state, goes on to the confirmation dialog.
            3 -> {
                AppUtils.showMessageDialog(this, R.string.activity_device_warning_voice_updating_forbid_operating)
                return
            }
            4 -> {
                AppUtils.showMessageDialog(this, R.string.activity_device_warning_firmware_updating_forbid_operating)
                return
            }
            else -> {
                AppUtils.showOkCancelDialog(
                    this,
                    R.string.activity_device_setting_warning_confirm_clear_map,
                    { dialogInterface, which -> onClearMapConfirmed(this, dialogInterface, which) },
                    { dialogInterface, which -> onDialogIgnore2(dialogInterface, which) })
            }
        }
    }

    public override fun onLoadMapRequested(index: Int) {
        controlPresenter?.dismiss()
        if (!viewModel.isMapLoadFirmwareAllowed()) {
            // Same null rule as clearing: only an explicit false picks the user message, so a
            // missing reference shows the owner text.
            val isUser = viewModel.getDeviceReference()?.get()?.getIsRentArgs() == false
            val messageId = if (isUser) R.string.warning_firmware_update_user else R.string.warning_firmware_update_owner
            AppUtils.showMessageDialog(this, messageId)
            return
        }
        // Here the firmware check runs before the random-try check, the reverse of the clear-map
        // order, so a random-try device on old firmware sees the firmware message.
        val device = viewModel.getDeviceReference()?.get()?.getDevice()
        if (device?.getRandomTry() == true) {
            AppUtils.showMessageDialog(this, R.string.activity_random_try_warning_no_operate_permission)
            return
        }
        val value = viewModel.getDeviceReference()?.get()?.getStateSubject()?.value
        // Position of the state in the shared device-state mapping, -1 when unknown
        when (if (value == null) -1 else WhenMappings.stateMapping[value.ordinal]) {
            // Only these mapping positions allow loading; -1 (unknown state) and all others fall
            // to the wrong-status message.
            7, 8, 9, 10, 20, 21, 22, 23, 24, 25, 26, 28 -> {
                val currentFirmwareVersion = viewModel.getDeviceReference()?.get()?.getDeviceStore()?.getCurrentFirmwareVersion()
                val requiredFirmwareVersion = ConfigManager.getInstance().getRequiredFirmwareVersion()
                // A missing current or minimum version is compared as an empty string rather than
                // skipping the check.
                val result = VersionComparator.compare(currentFirmwareVersion ?: "", requiredFirmwareVersion ?: "")
                // Loading proceeds only when the comparator reports SAME or DESCENDING for current
                // against required; any other result shows the firmware-required message.
                if (result == ComparisonResult.SAME || result == ComparisonResult.DESCENDING) {
                    AppUtils.showOkCancelDialog(
                        this,
                        R.string.fragment_load_map_warning_load_map_confirm,
                        { dialogInterface, which -> selectRegion(this, index, dialogInterface, which) },
                        { dialogInterface, which -> onDialogIgnore3(dialogInterface, which) })
                } else {
                    AppUtils.showMessageDialog(this, R.string.fragment_load_map_warning_firmware_require)
                }
            }
            else -> {
                AppUtils.showMessageDialog(this, R.string.fragment_load_map_warning_wrong_device_status_unable_load_map)
                return
            }
        }
    }

    @SuppressLint("InflateParams")
    public override fun onEditModeChanged() {
        // The mode is read once, so every branch below tests the same value.
        val mode = editMode
        if (mode == EditMode.SWEEP_AREA) {
            widgetVacuumImageControlPanel.applyControlMode(ControlMode.REGION_NON_CHOSEN, MapViewMode.SWEEP, editMode)
            widgetOperationConfirm.setButtonOkText(R.string.activity_device_button_save)
            mapView.setRegionEditMode(MapViewMode.SWEEP)
            return
        }
        if (mode == EditMode.FORBIDDEN_AREA) {
            showRenameRegionDialog()
            return
        }
        if (mode == EditMode.SMART_PARTITION) {
            val state = viewModel.getStateSubject().value
            // Smart partition editing is allowed only while the device is idle, charging or
            // battery full.
            val allow = state == DeviceState.IDLE ||
                    state == DeviceState.CHARGING ||
                    state == DeviceState.BATTERY_FULL
            if (!allow) {
                AppUtils.showMessageDialog(this, R.string.activity_device_warning_edit_smart_partition_not_allowed)
                return
            }
            // The panel may not be built yet; in that case the request is dropped with no message.
            if (!::widgetVacuumImageControlPanel.isInitialized) {
                return
            }
            // Nothing happens unless the panel is already in SMART_PARTITION mode, so the panel
            // has to switch first.
            if (widgetVacuumImageControlPanel.getControlMode() != ControlMode.SMART_PARTITION) {
                return
            }
            if (::widgetOperationConfirm.isInitialized) {
                widgetOperationConfirm.setButtonCancelText(android.R.string.cancel)
            }
            // Any earlier waiting dialog is dismissed before the field is replaced, so at most one
            // stays on screen.
            waitingDialog?.dismiss()
            val dialog = ProgressDialog.Builder(this).create()
            waitingDialog = dialog
            // The device is prepared before the smart-door stream is subscribed, so the
            // subscription sees the prepared state.
            viewModel.getDeviceReference()?.get()?.prepareSmartPartition()
            val smartDoors = viewModel.getSmartDoors().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            // The same dialog goes to both handlers, so either the load path or the error path can
            // close it.
            val disposable = smartDoors.subscribeBy(
                SmartPartitionMapLoadHandler(dialog, this),
                SmartPartitionMapErrorHandler(dialog, this))
            // Holding the subscription in the shared container lets it be disposed together with
            // the other map subscriptions.
            mapDisposables.add(disposable)
        }
    }

    public override fun onMopInstalledChanged(installed: Boolean) {
        widgetVacuumFeatureState.updateState(installed)
        widgetVacuumMopMode.setMopInstalled(installed)
    }

    private fun onCancelClicked(dialogInterface: DialogInterface, which: Int) {
        dialogInterface.cancel()
    }

    private fun onInputNameCancel(owner: DeviceActivity, text: EditText, dialog: DialogInterface) {
        AppUtils.showKeyboardDelayed(owner, text)
    }

    private fun onInputNameOk(owner: DeviceActivity, text: EditText, dialog: DialogInterface) {
        AppUtils.hideKeyboard(owner, text)
    }

    private fun sendSweepPendingRegions() {
        viewModel.setSweepPendingRegions(mapView.getSweepPendingRegions())
    }

    private fun onDeviceLoaded(device: DeviceMoshi) {
    }

    /**
     * Only the loading dialog is dismissed; the error itself is not shown or rethrown here.
     */
    private fun onLoadError(owner: DeviceActivity, e: Throwable) {
        owner.progressDialog?.dismiss()
    }

    private fun retryAfterError(it: Throwable): io.reactivex.ObservableSource<*> {
        return io.reactivex.Observable.just(-1L)
    }

    private fun decodeMapData(owner: DeviceActivity, it: ByteArray): io.reactivex.SingleSource<*> {
        return owner.viewModel.parseMapData(it)
    }

    private fun applyDockPose(owner: DeviceActivity, dockPose: DockPose) {
        owner.mapView.setDockPose(dockPose)
    }

    /**
     * Empty handlers stand in for dialog buttons that need a listener but take no action.
     */
    private fun onDialogIgnore1(dialogInterface: DialogInterface, which: Int) {
    }

    private fun onDialogIgnore10(dialogInterface: DialogInterface, which: Int) {
    }

    private fun onDialogIgnore11(dialogInterface: DialogInterface, which: Int) {
    }

    private fun onDialogIgnore2(dialogInterface: DialogInterface, which: Int) {
    }

    private fun onDialogIgnore3(dialogInterface: DialogInterface, which: Int) {
    }

    private fun onDialogIgnore4(dialogInterface: DialogInterface, which: Int) {
    }

    private fun onDialogIgnore5(dialogInterface: DialogInterface, which: Int) {
    }

    private fun onDialogIgnore6(dialogInterface: DialogInterface, which: Int) {
    }

    private fun onDialogIgnore7(dialogInterface: DialogInterface, which: Int) {
    }

    private fun onDialogIgnore8(dialogInterface: DialogInterface, which: Int) {
    }

    private fun onDialogIgnore9(dialogInterface: DialogInterface, which: Int) {
    }

    private fun onExitConfirmed(owner: DeviceActivity, dialog: DialogInterface, which: Int) {
        owner.finish()
    }

    private fun onUpdateConfirmed(dialogInterface: DialogInterface, which: Int) {
        UpdateManager.getInstance().startUpdate()
    }

    private fun applyRegions(owner: DeviceActivity, regions: List<MapDataPoint>) {
        owner.mapView.setPendingRegionList(regions)
    }

    private fun onRestartConfirmed(owner: DeviceActivity, dialog: DialogInterface, which: Int) {
        // Restarting resets every widget through resetWidgets instead of rebuilding the screen.
        resetWidgets(owner)
    }

    private fun isSweepBelowLimit(owner: DeviceActivity, tick: Long): Boolean {
        // Only the loadProgressTicks field is read, never the tick argument; the result stays true
        // for counts 0 through 32 and turns false from 33 on.
        return owner.loadProgressTicks < 33
    }

    private fun applySweepRegions(owner: DeviceActivity, areas: ArrayList<MapDataPoint>) {
        owner.mapView.setPendingRegions(areas)
    }

    private fun applyRegionIndex(owner: DeviceActivity, index: Int) {
        owner.mapView.setSmartSweepIndex(index)
    }

    private fun onClearMapConfirmed(owner: DeviceActivity, dialog: DialogInterface?, which: Int) {
        owner.viewModel.clearMap()
    }

    private fun applyWalls(owner: DeviceActivity, walls: ArrayList<MapDataPoint>) {
        owner.mapView.setVirtualWalls(walls)
    }

    private fun onInputNameShowCancel(owner: DeviceActivity, text: EditText, dialog: DialogInterface) {
        AppUtils.showKeyboardDelayed(owner, text)
    }

    private fun onInputNameShowOk(owner: DeviceActivity, text: EditText, dialog: DialogInterface) {
        AppUtils.hideKeyboard(owner, text)
    }
}
