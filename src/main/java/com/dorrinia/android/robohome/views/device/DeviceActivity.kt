package com.dorrinia.android.robohome.views.device

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.animation.TranslateAnimation
import android.widget.EditText
import android.widget.ImageView
import app.alexa.getErrorHandler
import util.isValidName
import app.config.AppConfig
import app.device.ModelFamily
import app.feedback.AppUtils
import app.map.MapPoint
import app.model.DeviceState
import app.model.MapZone
import app.model.RegionModel
import app.model.RegionType
import app.model.SmartSweepRegion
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
import devicepresenter.NetworkHolder
import app.robohome.devicepresenter.OperationConfirmListener
import app.robohome.devicepresenter.OperationDelegate
import app.ui.LoadingMapDialog
import app.ui.ProgressDialog
import app.ui.TitleBarListener
import activity.BaseActivity
import com.dorrinia.android.robohome.views.controls.CenterToolbar
import com.dorrinia.android.robohome.views.controls.map_view.DrawingListener
import com.dorrinia.android.robohome.views.controls.map_view.MapView
import com.dorrinia.android.robohome.views.controls.map_view.MapViewListener
import com.dorrinia.android.robohome.views.device.manual_control.ManualControlActivity
import com.dorrinia.android.robohome.views.guide.GuideWidget
import com.tesla.android.vacuum.goog.R
import guide.GuideCallback
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

class DeviceActivity : BaseActivity(), TitleBarListener, NetworkHolder, OperationDelegate,
    FanModeListener, FeatureStateListener, MoreFunctionListener, MapViewListener, MoreFuncDelegate,
    DeviceStateListener, ManualControlDelegate, ImageControlDelegate, DrawingListener,
    View.OnClickListener, MopModeListener, ManualControlController.ManualControlListener, OperationConfirmListener,
    ModeSelectListener, GuideCallback {

    private var toolbar: CenterToolbar? = null

    private var guideWidget: GuideWidget? = null

    private var imageView: ImageView? = null

    private lateinit var widgetVacuumOperation: VacuumOperationWidget
    private var deviceStateWidget: DeviceStateWidget? = null
    private var deviceDisinfectionWidget: DeviceDisinfectionWidget? = null
    private var fanModeWidget: VacuumFanModeWidget? = null
    private var sweepDirectionWidget: VacuumSweepDirectionWidget? = null
    private var imageLoadMap: ImageView? = null
    private lateinit var widgetSdpOperation: SDPOperationWidget
    private lateinit var widgetOperationConfirm: DeviceOperationConfirmWidget
    private lateinit var widgetManualControlWidget: VacuumManualControlWidget
    private var moreFunctionWidget: VacuumMoreFuncWidget? = null
    private var featureStateWidget: VacuumFeatureStateWidget? = null
    private lateinit var mapView: MapView
    private var widgetVacuumInfo: VacuumInformationWidget? = null
    private lateinit var widgetVacuumImageControlPanel: VacuumImageControlPanel
    private var mopModeWidget: VacuumMopModeWidget? = null
    private var smartPartitionAreaConfigWidget: VacuumSmartPartitionAreaConfigWidget? = null
    private lateinit var viewModel: MapEditPresenter
    /**
     * Every subscription is added here, so one clear or dispose cancels them all.
     */
    private val disposables = CompositeDisposable()
    private var pendingDisposable: Disposable? = null
    private var editMode: ManualControlMode = ManualControlMode.NONE
    private var dialog: ProgressDialog? = null
    private var activePopup: ManualControlController? = null
    private var mapLoadTimeout: Disposable? = null
    private var loadProgressDisposable: Disposable? = null
    private var loadProgressTicks: Int = 0
    private var errorDialog: LoadingMapDialog? = null
    /**
     * Type 1 is Animation.RELATIVE_TO_SELF: this slides from one full own height below up into
     * place, and hideAnimation reverses it.
     */
    private var showAnimation: TranslateAnimation = TranslateAnimation(1, 0.0f, 1, 0.0f, 1, 1.0f, 1, 0.0f)
    private var hideAnimation: TranslateAnimation = TranslateAnimation(1, 0.0f, 1, 0.0f, 1, 0.0f, 1, 1.0f)
    private var disposable: Disposable? = null
    private var mapReady: Boolean = false
    private var animateOnShow: Boolean = true

    /**
     * Checks run in order: blank, over 20 characters, invalid characters, then duplicate name.
     * Only the first failure is shown, and a rejected name leaves the region unchanged.
     */
    private fun onRegionNameConfirmed(inputName: EditText, weak: WeakReference<DeviceActivity>, owner: DeviceActivity, di: DialogInterface, i1: Int) {
        val s1 = inputName.text.toString()
        // If the activity is gone, this returns before the dialog is dismissed.
        val activity = weak.get() ?: return
        // isBlank also covers the empty string.
        if (s1.isEmpty() || s1.isBlank()) {
            AppUtils.showAlertDialog(activity, R.string.activity_device_warning_region_name_empty)
        } else if (s1.length > 20) {
            AppUtils.showAlertDialog(activity, R.string.activity_device_warning_region_name_invalid)
        } else if (!isValidName(s1)) {
            AppUtils.showAlertDialog(activity, R.string.activity_device_warning_region_name_character_limit)
        } else if (owner.mapView.hasRegion(s1)) {
            AppUtils.showAlertDialog(activity, R.string.activity_device_warning_forbid_region_name_unique)
        } else {
            owner.mapView.setSelectedRegionName(s1)
        }
        // Dismissed whether or not the name was accepted.
        di.dismiss()
    }

    /**
     * The confirm widget and the operation widget for the model family are shown alternately,
     * never both at once.
     */
    private fun updateOperationWidgetVisibility(z1: Boolean) {
        widgetOperationConfirm.visibility = if (z1) View.VISIBLE else View.INVISIBLE
        if (!z1) {
            // Restores the default OK label on hide, so a custom label does not carry over to the
            // next use.
            widgetOperationConfirm.setButtonOkText(android.R.string.ok)
        }
        // VACUUM uses widgetVacuumOperation; every other value uses widgetSdpOperation.
        if (viewModel.getCoordinateUnit() == ModelFamily.VACUUM) {
            widgetVacuumOperation.visibility = if (z1) View.INVISIBLE else View.VISIBLE
        } else {
            widgetSdpOperation.visibility = if (z1) View.INVISIBLE else View.VISIBLE
        }
    }

    /**
     * When the separate activity is enabled, it is launched regardless of z1, even for false, and
     * the inline widget is left untouched.
     */
    private fun showManualControl(z1: Boolean) {
        if (AppConfig.getInstance().isManualControlActivityEnabled()) {
            val intent = Intent(this, ManualControlActivity::class.java)
            // The extra is null if any link from container to device is missing.
            intent.putExtra("INTENT.INTENT_DEVICE_ID", viewModel.getContainerRef()?.get()?.getDevice()?.deviceId)
            startActivity(intent)
            return
        }

        widgetManualControlWidget.visibility = if (z1) View.VISIBLE else View.INVISIBLE
        if (viewModel.getCoordinateUnit() == ModelFamily.VACUUM) {
            widgetVacuumOperation.visibility = if (z1) View.INVISIBLE else View.VISIBLE
        } else {
            widgetSdpOperation.visibility = if (z1) View.INVISIBLE else View.VISIBLE
        }
    }

    private fun startMapLoadTimeout() {
        // Cancels any earlier timeout, so only the latest 15 s timer can fire.
        mapLoadTimeout?.let { if (!it.isDisposed) it.dispose() }
        val activity = this
        mapLoadTimeout = Observable.timer(15, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onMapLoadTimeout(activity, it) },
                { onMapLoadError(activity, it) })
        disposables.add(mapLoadTimeout!!)
    }

    /**
     * Ticks every 90 ms on the computation scheduler, where the filter runs; only the dialog
     * update hops to the main thread. For example, 10 ticks (0.9 s) show 30%.
     */
    private fun startProgressTimer() {
        // Disposes any running ticker first, so restarting never lets two tickers advance the same
        // count.
        loadProgressDisposable?.let { if (!it.isDisposed) it.dispose() }
        val activity = this
        loadProgressDisposable = Observable.interval(90, TimeUnit.MILLISECONDS, Schedulers.computation())
            .filter { isSweepBelowLimit(activity, it) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onProgressTick(activity, it) },
                { onLoadError(activity, it) })
        disposables.add(loadProgressDisposable!!)
    }

    /**
     * A true radical flag turns a timeout into a silent reload instead of an alert. The flag is
     * cleared either way, so the next timeout alerts unless the flag is set again.
     */
    private fun onMapLoadTimeout(activity: DeviceActivity, l1: Long) {
        activity.errorDialog?.dismiss()
        if (!activity.viewModel.isRadicalFlag()) {
            AppUtils.showAlertDialog(activity, R.string.fragment_load_map_warning_failed_to_load_map)
        } else {
            activity.reloadDevice()
        }
        activity.viewModel.setRadicalFlag(false)
    }

    /**
     * A timer error only clears the dialog and the flag, with no alert.
     */
    private fun onMapLoadError(activity: DeviceActivity, e1: Throwable) {
        activity.errorDialog?.dismiss()
        activity.viewModel.setRadicalFlag(false)
    }

    // Each tick advances the shown loading progress by 3%.
    private fun onProgressTick(activity: DeviceActivity, l1: Long) {
        activity.loadProgressTicks++
        val i1 = activity.loadProgressTicks
        activity.errorDialog?.updateProgress(i1 * 3)
        activity.errorDialog?.setDescription(activity.resources.getString(R.string.activity_device_warning_loading_map) + "(" + (activity.loadProgressTicks * 3) + "%)")
    }

    private fun clearMapSelection(owner: DeviceActivity) {
        // In SMART_PARTITION_EDIT the map selection is kept.
        if (owner.widgetVacuumImageControlPanel.getControlMode() !== ControlMode.SMART_PARTITION_EDIT) {
            owner.mapView.resetAll(false)
        }
    }

    /**
     * Validates forbidden and mop-forbidden regions from two of the three map getters; the third
     * list is only handed to submitRegionEdits. Returns false without submitting when a check
     * fails, and true once the submit has started, not when it finishes.
     */
    private fun validateAndSaveForbiddenAreas(): Boolean {
        val list: ArrayList<RegionModel> = ArrayList()
        list.addAll(mapView.getRegionsForType(RegionType.FORBIDDEN))
        list.addAll(mapView.getRegionsForType(RegionType.MOP_FORBIDDEN))
        val list1: ArrayList<RegionModel> = ArrayList()
        list1.addAll(mapView.getRegionsOfType(RegionType.FORBIDDEN))
        list1.addAll(mapView.getRegionsOfType(RegionType.MOP_FORBIDDEN))
        val list2: ArrayList<RegionModel> = ArrayList()
        list2.addAll(mapView.getRegionsByType(RegionType.FORBIDDEN))
        list2.addAll(mapView.getRegionsByType(RegionType.MOP_FORBIDDEN))
        if (!viewModel.isWithinForbiddenAreaLimit(list) || !viewModel.isWithinForbiddenAreaLimit(list1)) {
            AppUtils.showAlertDialog(this, R.string.activity_device_warning_forbid_area_save_limit)
            return false
        }
        if (!viewModel.isClearOfDevice(list) || !viewModel.isClearOfDevice(list1)) {
            AppUtils.showAlertDialog(this, R.string.activity_device_warning_forbid_area_not_overlap_device)
            return false
        }
        // The previous progress dialog is dismissed before being replaced, so only one is tracked
        // in dialog.
        dialog?.dismiss()
        val progress = ProgressDialog.Builder(this).create()
        disposables.add(
            viewModel.submitRegionEdits(list, list1, list2).observeOn(AndroidSchedulers.mainThread()).subscribeBy(
                onError = getErrorHandler(),
                onNext = { progress.dismiss() }
            )
        )
        dialog = progress
        return true
    }

    private fun submitDrawingTracks() {
        // A null or empty track list returns before any dialog is shown.
        val tracks: ArrayList<List<MapPoint>> = mapView.getEditedDrawingTracks() ?: return
        if (tracks.isEmpty()) return
        dialog?.dismiss()
        val progress = ProgressDialog.Builder(this).create()
        dialog = progress
        disposables.add(
            viewModel.startDrawingTracks(tracks).observeOn(AndroidSchedulers.mainThread()).subscribeBy(
                onError = { progress.dismiss() },
                onComplete = { progress.dismiss() }
            )
        )
        // Runs right after subscribing, without waiting for the upload to finish.
        mapView.enableDrawingTrack()
    }

    /**
     * The progress dialog is opened before the mode is checked, so each branch is responsible for
     * dismissing it. In SMART_PARTITION_EDIT it is passed on to saveSmartPartitions through the
     * confirm callback.
     */
    private fun onSaveClicked() {
        dialog?.dismiss()
        val progress = ProgressDialog.Builder(this).create()
        dialog = progress
        if (widgetVacuumImageControlPanel.getControlMode() === ControlMode.SMART_PARTITION_RECLAC) {
            // Recalculating partitions is only allowed while the device is idle or docked.
            val i1: Int = if (viewModel.getDeviceStateSubject().getState() != DeviceState.IDLE) {
                if (viewModel.getDeviceStateSubject().getState() != DeviceState.CHARGING) {
                    if (viewModel.getDeviceStateSubject().getState() != DeviceState.BATTERY_FULL) 0 else 1
                } else 1
            } else 1
            // i1 is 1 only for IDLE, CHARGING or BATTERY_FULL.
            if (i1 == 0) {
                progress.dismiss()
                AppUtils.showAlertDialog(this, R.string.activity_device_warning_edit_smart_partition_not_allowed)
            } else {
                disposables.add(
                    viewModel.calcDyeingMap().observeOn(AndroidSchedulers.mainThread()).subscribeBy(
                        onError = { progress.dismiss() },
                        onComplete = { progress.dismiss() }
                    )
                )
            }
        } else if (widgetVacuumImageControlPanel.getControlMode() === ControlMode.SMART_PARTITION_EDIT) {
            val activity = this
            AppUtils.showConfirmDialog(this, R.string.activity_device_warning_save_partition_desc, DialogInterface.OnClickListener { di, i2 -> saveSmartPartitions(activity, progress, di, i2) })
        } else if (widgetVacuumImageControlPanel.getControlMode() === ControlMode.SMART_PARTITION_AREA_CHOOSE || widgetVacuumImageControlPanel.getControlMode() === ControlMode.SMART_PARTITION_AREA_LABEL) {
            // Dismisses the dialog both after a successful save and when there are no edited areas
            // to send.
            val setup: () -> Unit = { progress.dismiss() }
            val editedSmartAreaProperties: List<MapZone>? = mapView.getEditedSmartAreaProperties()
            if (editedSmartAreaProperties != null) {
                disposables.add(
                    viewModel.saveSmartPartitionAreas(editedSmartAreaProperties).observeOn(AndroidSchedulers.mainThread()).subscribeBy(
                        onError = { progress.dismiss() },
                        onSuccess = { setup() }
                    )
                )
            } else {
                setup.invoke()
            }
        } else if (widgetVacuumImageControlPanel.getControlMode() === ControlMode.SMART_PARTITION) {
            if (!viewModel.isFirmwareBelowCheck()) {
                progress.dismiss()
                AppUtils.showAlertDialog(this, R.string.fragment_schedule_setting_smart_sweep_support_firmware_warning)
            } else if (mapView.getSmartSweepSelectedCount() == 0) {
                viewModel.onSleep()
                progress.dismiss()
            } else {
                val smartSweep: ArrayList<SmartSweepRegion>? = mapView.getSmartSweep()
                if (smartSweep != null) {
                    viewModel.pushRegionsAndRetry(smartSweep)
                    progress.dismiss()
                }
            }
        }
    }

    companion object {
    }
}
