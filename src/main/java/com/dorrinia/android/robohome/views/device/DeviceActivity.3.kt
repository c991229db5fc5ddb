package com.dorrinia.android.robohome.views.device

import app.state.UserManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.RectF
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.api.ApiErrorCode
import activity.BaseActivity
import com.dorrinia.android.common_models.moshi.TrialDeviceStatusMoshi
import com.dorrinia.android.robohome.views.controls.CenterToolbar
import com.dorrinia.android.robohome.views.controls.map_view.DrawingListener
import com.dorrinia.android.robohome.views.controls.map_view.MapView
import com.dorrinia.android.robohome.views.controls.map_view.MapViewListener
import com.dorrinia.android.robohome.views.guide.GuideWidget
import com.dorrinia.android.robohome.views.settings.firmware_update.FirmwareUpdateActivity
import com.tesla.android.vacuum.goog.R
import databinding.DialogInputNameBinding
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
import app.feedback.AppUtils
import guide.GuideCallback
import java.lang.ref.WeakReference
import java.net.ConnectException
import app.map.PhysicalPosition as Door
import app.model.DeviceState
import app.model.RegionType
import io.reactivex.rxkotlin.subscribeBy
import app.ui.LoadingMapDialog
import app.ui.ProgressDialog
import app.ui.TitleBarListener
import app.alexa.ErrorMapper
import app.alexa.getErrorHandler
import utils.isValidName

class DeviceActivity : BaseActivity(), TitleBarListener, VacuumOperationListener, OperationDelegate,
        FanModeListener, FeatureStateListener, MoreFunctionListener, MapViewListener, MoreFuncDelegate,
        DeviceStateListener, ManualControlDelegate, ImageControlDelegate, DrawingListener,
        View.OnClickListener, MopModeListener, ManualControlController.ManualControlListener,
        OperationConfirmListener, ModeSelectListener, GuideCallback {

    companion object

    private lateinit var toolbar: CenterToolbar
    private lateinit var guideWidget: GuideWidget
    private lateinit var imageView: ImageView
    private lateinit var widgetVacuumOperation: VacuumOperationWidget
    private lateinit var widgetMoreFunction: VacuumMoreFuncWidget
    private lateinit var widgetFeatureState: VacuumFeatureStateWidget
    private lateinit var mapView: MapView
    private lateinit var widgetVacuumImageControlPanel: VacuumImageControlPanel
    private lateinit var viewModel: DeviceViewModel
    private var dialog: ProgressDialog? = null
    private var errorDialog: LoadingMapDialog? = null
    private var disposable: io.reactivex.disposables.Disposable? = null
    private var interactive: Boolean = false
    private val compositeDisposable = io.reactivex.disposables.CompositeDisposable()
    private var editMode: EditMode = EditMode.NONE
    private var firstLoad: Boolean = true

    private fun showDoorsOnMap(doors: List<Door>) {
        dialog?.dismiss()
        // Doors are skipped until the map is loaded and while smart partitions are being edited.
        // The progress dialog is dismissed in every case.
        if (viewModel.isMapLoaded()) {
            if (widgetVacuumImageControlPanel.controlMode != ControlMode.SMART_PARTITION_EDIT) {
                mapView.showDoors(doors)
            }
        }
    }

    private fun hideMoreFunction() {
        widgetMoreFunction.visibility = View.INVISIBLE
        // Hiding the panel resets the operation widget and refreshes the clean state, so the
        // buttons match the device again.
        widgetVacuumOperation.resetState()
        viewModel.refreshCleanState()
    }

    private fun showPartitionColors() {
        val partitions = viewModel.containerRef?.get()?.mapData?.partitionColors ?: return
        if (partitions.size == 0) {
            return
        }
        // Partitions are cleared before the mode and state checks. Every later return therefore
        // leaves the map with no partitions drawn. The empty-list return above runs first and
        // keeps whatever was already shown.
        mapView.clearPartitions()
        if (editMode == EditMode.NONE) {
            // Partition colours are shown only during SMART_SWEEP or SMART_SWEEP_PAUSE, and only
            // when no edit mode is active.
            if (viewModel.containerRef?.get()?.deviceState?.value != DeviceState.SMART_SWEEP_PAUSE
                    && viewModel.containerRef?.get()?.deviceState?.value != DeviceState.SMART_SWEEP) {
                return
            }
            // partition colours are not drawn while the partition editor is open
            if (widgetVacuumImageControlPanel.controlMode != ControlMode.SMART_PARTITION
                    && widgetVacuumImageControlPanel.controlMode != ControlMode.SMART_PARTITION_EDIT
                    && widgetVacuumImageControlPanel.controlMode != ControlMode.SMART_PARTITION_AREA_CHOOSE
                    && widgetVacuumImageControlPanel.controlMode != ControlMode.SMART_PARTITION_AREA_LABEL
                    && widgetVacuumImageControlPanel.controlMode != ControlMode.SMART_PARTITION_RECLAC) {
                mapView.showPartitions(partitions)
            }
        }
    }

    private fun showCleanField(field: RectF) {
        mapView.setCleanField(field)
        mapView.refreshMap()
    }

    private fun onFirmwareUpdateConfirmed(dialogInterface: DialogInterface, which: Int) {
        val intent = Intent(this, FirmwareUpdateActivity::class.java)
        // The extra key must match the one the firmware update screen reads. The device id is null
        // when the container reference has been cleared.
        intent.putExtra("INTENT.INTENT_DEVICE_ID", viewModel.containerRef?.get()?.device?.deviceId)
        startActivity(intent)
    }

    private fun onFirmwareOutdatedConfirmed(dialogInterface: DialogInterface, which: Int) {
        val intent = Intent(this, FirmwareUpdateActivity::class.java)
        intent.putExtra("INTENT.INTENT_DEVICE_ID", viewModel.containerRef?.get()?.device?.deviceId)
        startActivity(intent)
    }

    private fun onTrialStatusLoaded(status: TrialDeviceStatusMoshi) {
        // The enabled flag is read only when isTrial is true, and it must then be non-null because
        // the !! operator throws on null. An enabled, unexpired trial returns with no dialog.
        if (status.isTrial && status.enabled!! && !status.isExpired) {
            return
        }
        val userId: CharSequence? = UserManager.getInstance().userId
        // A missing user id shows a warning but keeps the activity open. Only the expired-trial
        // branch below calls finish().
        if (userId.isNullOrEmpty()) {
            AppUtils.showAlertDialog(this, R.string.activity_account_warning_delete_miss_user_id)
            return
        }
        AppUtils.showAlertDialog(this, R.string.activity_random_try_warning_trial_expired)
        finish()
    }

    private fun onTrialStatusFailed(error: Throwable) {
        timber.log.Timber.e("check trial device status failed")
        if (error is retrofit2.HttpException) {
            val apiError = ErrorMapper.map(error)
            // Specific codes are checked before the generic statusCode >= 500 fallback, so a known
            // server code keeps its own branch. Errors matching no branch, and other exception
            // types, are ignored without a dialog.
            if (apiError?.code == ApiErrorCode.SERVER_INTERNAL_ERROR
                    || apiError?.code == ApiErrorCode.SERVER_NOT_IMPLEMENTED
                    || apiError?.code == ApiErrorCode.SERVER_BAD_GETAWAY) {
                AppUtils.showAlertDialog(this, R.string.warning_server_error)
            } else if (apiError?.code == ApiErrorCode.NO_LOGIN_INFO
                    || apiError?.code == ApiErrorCode.INVALID_REFRESH_TOKEN
                    || apiError?.code == ApiErrorCode.INVALID_USER_ID) {
                onLoginExpired()
            } else if (apiError?.code == ApiErrorCode.FORBIDDEN) {
                AppUtils.showAlertDialog(this, R.string.warning_device_owner_revoked_access_permission)
                finish()
            } else if (apiError != null && apiError.statusCode >= 500) {
                AppUtils.showAlertDialog(this, R.string.warning_server_error)
            }
        } else if (error is ConnectException) {
            AppUtils.showAlertDialog(this, R.string.warning_network_timeout)
        }
    }

    private fun onFirmwareUpgradeConfirmed(dialogInterface: DialogInterface, which: Int) {
        val intent = Intent(this, FirmwareUpdateActivity::class.java)
        intent.putExtra("INTENT.INTENT_DEVICE_ID", viewModel.containerRef?.get()?.device?.deviceId)
        startActivity(intent)
    }

    private fun onRegionNameEntered(inputName: EditText, dialogInterface: DialogInterface, which: Int) {
        val name = inputName.text.toString()
        // The checks run in order: blank, then longer than 20 characters, then invalid characters.
        // A 21-character name gets the length warning even if it also has bad characters. Only a
        // name passing all three renames the selected region.
        if (name.isEmpty() || name.isBlank()) {
            AppUtils.showAlertDialog(this, R.string.activity_device_warning_region_name_empty)
        } else if (name.length > 20) {
            AppUtils.showAlertDialog(this, R.string.activity_device_warning_region_name_invalid)
        } else if (!isValidName(name)) {
            AppUtils.showAlertDialog(this, R.string.activity_device_warning_region_name_character_limit)
        } else {
            mapView.renameSelectedRegion(name)
        }
    }

    private fun onMapSelected(index: Int, dialogInterface: DialogInterface, which: Int) {
        // Any earlier loading dialog is dismissed and dropped first, so errorDialog refers only to
        // the newest one.
        if (errorDialog?.isShowing == true) {
            errorDialog?.dismiss()
            errorDialog = null
        }
        val message = resources.getString(R.string.activity_device_warning_loading_map)
        errorDialog = LoadingMapDialog.Builder(this).setMessage(message).setStyle(0).create()
        // The index must be within mapIds. A null entry skips the map switch, but the timeout and
        // progress reset below still run.
        val mapId = viewModel.mapIds[index]
        if (mapId != null) {
            viewModel.containerRef?.get()?.switchMap(mapId)
        }
        startMapLoadTimeout()
        resetSweepProgress()
        startProgressTimer()
    }

    private fun onDeviceRequestFailed(error: Throwable) {
        // This mirrors onTrialStatusFailed. The only difference is that FORBIDDEN leaves the
        // activity through onExitConfirmed when the dialog button is pressed.
        if (error is retrofit2.HttpException) {
            val apiError = ErrorMapper.map(error)
            if (apiError?.code == ApiErrorCode.SERVER_INTERNAL_ERROR
                    || apiError?.code == ApiErrorCode.SERVER_NOT_IMPLEMENTED
                    || apiError?.code == ApiErrorCode.SERVER_BAD_GETAWAY) {
                AppUtils.showAlertDialog(this, R.string.warning_server_error)
            } else if (apiError?.code == ApiErrorCode.INVALID_USER_ID
                    || apiError?.code == ApiErrorCode.INVALID_REFRESH_TOKEN
                    || apiError?.code == ApiErrorCode.NO_LOGIN_INFO) {
                onLoginExpired()
            } else if (apiError?.code == ApiErrorCode.FORBIDDEN) {
                AppUtils.showAlertDialog(this, R.string.warning_device_owner_revoked_access_permission) { dialogInterface, which ->
                    onExitConfirmed(this, dialogInterface, which)
                }
            } else if (apiError != null && apiError.statusCode >= 500) {
                AppUtils.showAlertDialog(this, R.string.warning_server_error)
            }
        } else if (error is ConnectException) {
            AppUtils.showAlertDialog(this, R.string.warning_network_timeout)
        }
    }

    private fun onFirmwareUpdateClicked(deviceId: String?, dialogInterface: DialogInterface, which: Int) {
        val intent = Intent(this, FirmwareUpdateActivity::class.java)
        intent.putExtra("INTENT.INTENT_DEVICE_ID", deviceId)
        startActivity(intent)
    }

    private fun requestReload() {
        // The loading state is set before reload, so it is visible while the reload runs.
        setLoading(true)
        viewModel.reload()
    }

    private fun resetSweepProgress() {
        val observable = io.reactivex.Observable.just(0).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        // The progress is set to 0 inside the subscription callback. The subscription is kept in
        // compositeDisposable with the activity's other subscriptions.
        compositeDisposable.add(observable.subscribeBy { setSweepProgress(this, 0) })
    }

    private fun saveMapRegions() {
        dialog?.dismiss()
        val progressDialog = ProgressDialog.Builder(this).create()
        val regionType = RegionType.SWEEP
        // All three lists are read with RegionType.SWEEP through differently named getters. They
        // must be passed in the order submitRegionEdits expects: restricted, spot, sweep.
        val restrictedRegions = mapView.getRegionsForType(regionType)
        val spotRegions = mapView.getRegionsOfType(regionType)
        val sweepRegions = mapView.getRegionsByType(regionType)
        val observable = viewModel.submitRegionEdits(restrictedRegions, spotRegions, sweepRegions).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        val errorHandler = getErrorHandler()
        // The progress dialog is dismissed only in the success callback. Failures go to the shared
        // error handler.
        val subscription = observable.subscribeBy(errorHandler) {
            progressDialog.dismiss()
        }
        compositeDisposable.add(subscription)
    }

    private fun showRenameRegionDialog() {
        val content = DialogInputNameBinding.inflate(layoutInflater)
        val inputName: EditText

        inputName = content.inputName
        inputName.requestFocus()
        var defaultInputName: String?

        defaultInputName = mapView.selectedRegionName
        if (defaultInputName == null) {
            // When the selected region has no name, SWEEP_AREA gets the default region name. Every
            // other edit mode gets the forbidden-area name.
            defaultInputName = if (editMode == EditMode.SWEEP_AREA)
                getString(R.string.activity_device_text_default_region_name)
            else
                getString(R.string.activity_device_text_default_forbid_name)
        }
        inputName.setText(defaultInputName, TextView.BufferType.NORMAL)
        // This puts the cursor after the prefilled text. For example, a 6-character default gives
        // selection 6.
        inputName.setSelection(defaultInputName.length)

        val weak = WeakReference(this)
        val that = this
        val builder = AlertDialog.Builder(this)
                .setTitle(R.string.activity_device_warning_title_change_region_name)
                .setView(content.root)
                .setPositiveButton(android.R.string.ok) { dialogInterface, i ->
                    onRegionNameConfirmed(inputName, weak, that, dialogInterface, i)
                }
                .setNegativeButton(android.R.string.cancel, { dialogInterface, int -> onCancelClicked(dialogInterface, int) })
                .create()

        builder.setOnShowListener(DialogInterface.OnShowListener { listenerDialog -> onInputNameCancel(that, inputName, listenerDialog) });
        builder.setOnDismissListener(DialogInterface.OnDismissListener { listenerDialog -> onInputNameOk(that, inputName, listenerDialog) });

        builder.show()
    }

}
