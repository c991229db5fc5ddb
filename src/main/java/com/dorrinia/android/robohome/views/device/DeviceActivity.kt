/*
 * Runs the main screen for one cleaning robot. It ties a DeviceViewModel to a MapView and a set of
 * control widgets, and is the listener for most of them. Device data arrives through Rx
 * subscriptions and delegate callbacks from the view model (state, battery, map layers, regions,
 * doors, poses), and this class applies it to the widgets and map on the main thread. User actions
 * go the other way: each start... handler checks the device state, then switches the screen into
 * an edit mode kept in editMode and in the image control panel's ControlMode. confirmOperation,
 * cancelOperation or onBackClicked later commit or undo that mode and restore the normal layout.
 * Subscriptions share one CompositeDisposable that onDestroy clears, and onStart builds the map
 * layers and attaches widget delegates after onCreate has bound the views.
 */
package com.dorrinia.android.robohome.views.device

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.animation.TranslateAnimation
import android.widget.EditText
import android.widget.ImageView
import app.alexa.getErrorHandler
import app.alexa.isValidName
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
import app.robohome.devicepresenter.ModeSelectListener
import app.robohome.devicepresenter.MopModeListener
import app.robohome.devicepresenter.MoreFuncDelegate
import app.robohome.devicepresenter.MoreFunctionListener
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
import android.graphics.Bitmap
import android.graphics.RectF
import com.dorrinia.android.robohome.views.controls.map_view.MapGestureMode
import com.dorrinia.android.robohome.views.controls.map_view.RedrawMode
import app.robohome.devicepresenter.VacuumOperationListener
import io.reactivex.Single
import app.map.DockPose
import java.io.ByteArrayOutputStream
import app.state.UserManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.api.ApiErrorCode
import com.dorrinia.android.common_models.moshi.TrialDeviceStatusMoshi
import com.dorrinia.android.robohome.views.settings.firmware_update.FirmwareUpdateActivity
import app.binding.DialogInputNameBinding
import java.net.ConnectException
import app.alexa.ErrorMapper
import app.alexa.AppConfigUtil
import com.dorrinia.android.robohome.views.controls.map_view.MapViewMode
import app.device.DeviceController
import com.dorrinia.android.robohome.views.controls.map_view.VirtualWallEditMode
import android.view.animation.Animation
import app.config.AppConfig.FeatureFlags
import app.model.FanMode
import app.alexa.AppConfigUtil.AreaUnitConfigHolder
import android.graphics.BitmapFactory
import app.model.MopMode
import app.model.SweepDirection
import activity.TransientStore
import app.alexa.MapShareRenderer
import app.alexa.UnitConverter
import app.map.MapData
import app.robohome.devicepresenter.DeviceViewModel
import app.ui.TitleBarPart
import com.dorrinia.android.robohome.views.settings.DeviceSettingActivity
import com.dorrinia.android.robohome.views.share.ShareActivity
import android.app.Activity
import android.widget.Toast
import app.alexa.BitmapDecoder
import app.robohome.devicepresenter.PartitionMode
import android.graphics.Color
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import app.binding.DeviceActivityBinding
import app.model.CleaningMode2
import app.device.R5Model
import io.reactivex.rxkotlin.addTo
import app.device.shouldShowFirmwareUpdate
import android.annotation.SuppressLint
import com.dorrinia.android.common_models.moshi.DeviceMoshi
import com.dorrinia.android.common_models.utils.ComparisonResult
import app.alexa.ConfigRegistry
import app.version.VersionComparator
import app.map.PhysicalPosition

/**
 * Implements the listener and delegate interfaces of the widgets, map view, guide, toolbar and
 * view model; those objects get this activity through WeakReference or setDelegate calls made in
 * onCreate and onStart.
 */
class DeviceActivity : BaseActivity(), TitleBarListener, VacuumOperationListener, OperationDelegate,
    FanModeListener, FeatureStateListener, MoreFunctionListener, MapViewListener, MoreFuncDelegate,
    DeviceStateListener, ManualControlDelegate, ImageControlDelegate, DrawingListener,
    View.OnClickListener, MopModeListener, ManualControlController.ManualControlListener, OperationConfirmListener,
    ModeSelectListener, GuideCallback {

    private lateinit var toolbar: CenterToolbar

    private lateinit var guideWidget: GuideWidget

    private lateinit var imageMapBackground: ImageView

    private lateinit var widgetVacuumOperation: VacuumOperationWidget
    private lateinit var widgetDeviceState: DeviceStateWidget
    private lateinit var widgetDeviceDisinfection: DeviceDisinfectionWidget
    private lateinit var widgetFanMode: VacuumFanModeWidget
    private lateinit var widgetSweepDirection: VacuumSweepDirectionWidget
    private lateinit var imageLoadMap: ImageView
    private lateinit var widgetSdpOperation: SDPOperationWidget
    internal lateinit var widgetOperationConfirm: DeviceOperationConfirmWidget
    private lateinit var widgetManualControlWidget: VacuumManualControlWidget
    private lateinit var widgetMoreFunction: VacuumMoreFuncWidget
    private lateinit var widgetVacuumFeatureState: VacuumFeatureStateWidget
    internal lateinit var mapView: MapView
    private lateinit var widgetVacuumInfo: VacuumInformationWidget
    internal lateinit var widgetVacuumImageControlPanel: VacuumImageControlPanel
    private lateinit var widgetVacuumMopMode: VacuumMopModeWidget
    private lateinit var widgetVacuumSmartPartitionAreaConfig: VacuumSmartPartitionAreaConfigWidget
    internal lateinit var viewModel: DeviceViewModel
    /**
     * Holds nearly every Rx subscription of the screen; onDestroy clears it, which disposes all of
     * them. CompositeDisposable.remove also disposes what it removes, which onResume and onStop
     * use to replace or stop single subscriptions.
     */
    private val disposables = CompositeDisposable()
    /**
     * The 50 ms map animation pump; created in each onStart and removed, and so disposed, in
     * onStop.
     */
    private var pendingDisposable: Disposable? = null
    /**
     * The edit mode the screen is in; NONE stands for the normal layout. Most handlers branch on
     * it. The start... handlers set it, and confirmOperation, cancelOperation and onBackClicked
     * return it to NONE.
     */
    internal var editMode: ManualControlMode = ManualControlMode.NONE
    /**
     * Single slot for the current ProgressDialog: operations dismiss whatever is stored here
     * before creating a new one, so one tracked progress dialog replaces the last.
     */
    private var dialog: ProgressDialog? = null
    /**
     * Favorite-map popup built by ManualControlController; onClearMapRequested and
     * onLoadMapRequested dismiss it before they act.
     */
    private var activePopup: ManualControlController? = null
    /**
     * The 90-second live-map refresh timer of the latest sweeping state; each qualifying state
     * emission disposes it and stores a new one.
     */
    private var mapDisposable: Disposable? = null
    /**
     * 15-second guard started by onMapSelected; when it fires it closes the loading dialog and
     * either warns or reloads the device.
     */
    private var mapLoadTimeout: Disposable? = null
    /**
     * The 90 ms progress ticker that feeds loadProgressTicks while a map loads.
     */
    private var loadProgressDisposable: Disposable? = null
    /**
     * Number of 90 ms ticks counted since a map load began; shown as ticks × 3 percent and capped
     * at 33 ticks, which is 99%.
     */
    private var loadProgressTicks: Int = 0
    /**
     * Loading-map dialog shown during a map switch; the progress ticker writes its percentage and
     * the timeout or errors close it.
     */
    private var errorDialog: LoadingMapDialog? = null
    /**
     * Moves the view's Y from an offset of 1.0 to 0.0 in the coordinate type given by the integer
     * arguments; hideAnimation runs the reverse. onCreate gives both a 200 ms duration.
     */
    private var showAnimation: TranslateAnimation = TranslateAnimation(1, 0.0f, 1, 0.0f, 1, 1.0f, 1, 0.0f)
    private var hideAnimation: TranslateAnimation = TranslateAnimation(1, 0.0f, 1, 0.0f, 1, 0.0f, 1, 1.0f)
    private var disposable: Disposable? = null
    private var firmwareUpdateDisposable: Disposable? = null
    /**
     * Set on the first onStart that gets past the layer setup, so the widget delegates and the
     * family layout are applied once per activity instance.
     */
    private var mapReady: Boolean = false
    /**
     * Lets showViewport zoom the map only on its first call after each onResume.
     */
    private var animateOnShow: Boolean = true

    /**
     * Runs when OK is tapped in the region rename dialog. The checks run in order and the first
     * failure shows its warning: blank text, more than 20 characters, isValidName false, then a
     * name that mapView.hasRegion already reports. For example a 21-character name stops at the
     * length check, while a 20-character one passes it. Only a name that passes all four becomes
     * the selected region's name. The dialog is dismissed in every case except when the weak
     * reference is already cleared, where the method returns first.
     */
    private fun onRegionNameConfirmed(inputName: EditText, weak: WeakReference<DeviceActivity>, owner: DeviceActivity, di: DialogInterface, i1: Int) {
        val s1 = inputName.text.toString()
        val activity = weak.get() ?: return
        if (s1.isEmpty() || s1.isBlank()) {
            AppUtils.showAlertDialog(activity, R.string.activity_device_warning_region_name_empty)
        } else if (s1.length > 20) {
            AppUtils.showAlertDialog(activity, R.string.activity_device_warning_region_name_invalid)
        } else if (!s1.isValidName()) {
            AppUtils.showAlertDialog(activity, R.string.activity_device_warning_region_name_character_limit)
        } else if (owner.mapView.hasRegion(s1)) {
            AppUtils.showAlertDialog(activity, R.string.activity_device_warning_forbid_region_name_unique)
        } else {
            owner.mapView.setSelectedRegionName(s1)
        }
        di.dismiss()
    }

    /**
     * Swaps the confirm bar with the family's operation bar: true shows the confirm bar and hides
     * the vacuum or SDP bar, false does the reverse. Hiding also resets the OK label to the
     * platform "OK" string, so an edit mode that relabels the button must set its text after
     * calling this with true, as the start... handlers do.
     */
    private fun updateOperationWidgetVisibility(z1: Boolean) {
        widgetOperationConfirm.visibility = if (z1) View.VISIBLE else View.INVISIBLE
        if (!z1) {
            widgetOperationConfirm.setButtonOkText(android.R.string.ok)
        }
        // Any family other than VACUUM is handled as SDP here, and the same split is used in
        // showManualControl.
        if (viewModel.getCoordinateUnit() == ModelFamily.VACUUM) {
            widgetVacuumOperation.visibility = if (z1) View.INVISIBLE else View.VISIBLE
        } else {
            widgetSdpOperation.visibility = if (z1) View.INVISIBLE else View.VISIBLE
        }
    }

    /**
     * When the separate activity is enabled, it is launched for true and the inline widget is left
     * untouched.
     */
    private fun showManualControl(z1: Boolean) {
        if (z1 && AppConfig.getInstance().isManualControlActivityEnabled()) {
            val intent = Intent(this, ManualControlActivity::class.java)
            // The device id is sent under the same key as INTENT_DEVICE_ID in the companion
            // object; a missing container or device sends null.
            intent.putExtra("INTENT.INTENT_DEVICE_ID", viewModel.getContainerRef()?.get()?.getDevice()?.deviceId)
            startActivity(intent)
            return
        }

        // With false this line is reached even when the separate activity is enabled, so leaving
        // manual control always hides the inline widget and restores the operation bar.
        widgetManualControlWidget.visibility = if (z1) View.VISIBLE else View.INVISIBLE
        if (viewModel.getCoordinateUnit() == ModelFamily.VACUUM) {
            widgetVacuumOperation.visibility = if (z1) View.INVISIBLE else View.VISIBLE
        } else {
            widgetSdpOperation.visibility = if (z1) View.INVISIBLE else View.VISIBLE
        }
    }

    /**
     * Disposes a timeout still running from an earlier load, so only the newest load can fire. The
     * new timer is also put in disposables so onDestroy stops it.
     */
    private fun startMapLoadTimeout() {
        mapLoadTimeout?.let { if (!it.isDisposed) it.dispose() }
        val activity = this
        mapLoadTimeout = Observable.timer(15, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onMapLoadTimeout(activity, it) },
                { onMapLoadError(activity, it) })
        disposables.add(mapLoadTimeout!!)
    }

    /**
     * Ticks every 90 ms on the computation scheduler and hops to the main thread for the UI
     * update. The filter drops ticks once 33 have been counted, so the shown value stops at 99%
     * while the interval keeps running until it is disposed. Example: after 10 ticks, about 900
     * ms, the dialog reads 30%.
     */
    private fun startProgressTimer() {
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
     * Fires 15 s after a load starts. With the radical flag clear it warns that the map failed to
     * load; with the flag set it reloads the device through resetDevice instead. The flag is
     * cleared in both cases, so the next timeout starts from the warning branch.
     */
    private fun onMapLoadTimeout(activity: DeviceActivity, l1: Long) {
        activity.errorDialog?.dismiss()
        if (!activity.viewModel.isRadicalFlag()) {
            AppUtils.showAlertDialog(activity, R.string.fragment_load_map_warning_failed_to_load_map)
        } else {
            activity.resetDevice()
        }
        activity.viewModel.setRadicalFlag(false)
    }

    /**
     * A timer error closes the dialog and clears the flag without any warning.
     */
    private fun onMapLoadError(activity: DeviceActivity, e1: Throwable) {
        activity.errorDialog?.dismiss()
        activity.viewModel.setRadicalFlag(false)
    }

    // Each tick advances the shown loading progress by 3%.
    private fun onProgressTick(activity: DeviceActivity, l1: Long) {
        activity.loadProgressTicks++
        val i1 = activity.loadProgressTicks
        activity.errorDialog?.setProgress(i1 * 3)
        // The description repeats the percentage after the loading text; 12 ticks, for example,
        // give "(36%)".
        activity.errorDialog?.setDescription(activity.resources.getString(R.string.activity_device_warning_loading_map) + "(" + (activity.loadProgressTicks * 3) + "%)")
    }

    /**
     * Resets all map state with resetAll(false), except while the panel is in
     * SMART_PARTITION_EDIT, where the map is left as it is.
     */
    private fun clearMapSelection(owner: DeviceActivity) {
        if (owner.widgetVacuumImageControlPanel.getControlMode() !== ControlMode.SMART_PARTITION_EDIT) {
            owner.mapView.resetAll(false)
        }
    }

    /**
     * Gathers FORBIDDEN and MOP_FORBIDDEN regions through the three MapView getters and validates
     * the first two lists: the area limit first, then that no region overlaps the device. A failed
     * check warns and returns false, which makes confirmOperation keep the editor open. Otherwise
     * all three lists go to submitRegionEdits and true is returned at once, before any result; the
     * result only closes the progress dialog and, on error, goes to the shared error handler.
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
        dialog?.dismiss()
        val progress = ProgressDialog.Builder(this).create()
        val errorHandler = getErrorHandler()
        disposables.add(
            viewModel.submitRegionEdits(list, list1, list2).observeOn(AndroidSchedulers.mainThread()).subscribeBy(
                onError = {
                    progress.dismiss()
                    errorHandler(it)
                },
                onNext = { progress.dismiss() }
            )
        )
        dialog = progress
        return true
    }

    /**
     * Sends the edited tracks to start a drawing sweep. A null or empty track list returns before
     * any dialog is created; otherwise the progress dialog stays until the request completes or
     * fails.
     */
    private fun submitDrawingTracks() {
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
        // Runs right after subscribing, not when the request has finished.
        mapView.enableDrawingTrack()
    }

    /**
     * Commits the smart-partition work that matches the panel's ControlMode. A progress dialog is
     * created first and each branch dismisses it, either at once or when its request ends.
     */
    private fun onSaveClicked() {
        dialog?.dismiss()
        val progress = ProgressDialog.Builder(this).create()
        dialog = progress
        if (widgetVacuumImageControlPanel.getControlMode() === ControlMode.SMART_PARTITION_RECLAC) {
            // Recalculating partitions is only allowed while the device is idle or docked.
            val i1: Int = if (viewModel.deviceStateSubject.value != DeviceState.IDLE) {
                if (viewModel.deviceStateSubject.value != DeviceState.CHARGING) {
                    if (viewModel.deviceStateSubject.value != DeviceState.BATTERY_FULL) 0 else 1
                } else 1
            } else 1
            // i1 is 1 for IDLE, CHARGING or BATTERY_FULL and 0 otherwise; SWEEPING, for example,
            // gives 0 and shows the not-allowed warning instead of calling calcDyeingMap.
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
            // Saving edited partitions needs a confirmation: OK runs saveSmartPartitions with the
            // same progress dialog, Cancel only closes the dialog.
            AppUtils.showOkCancelDialog(this, R.string.activity_device_warning_save_partition_desc, DialogInterface.OnClickListener { di, i2 -> saveSmartPartitions(activity, progress, di, i2) },
                DialogInterface.OnClickListener { _, _ -> progress.dismiss() })
        } else if (widgetVacuumImageControlPanel.getControlMode() === ControlMode.SMART_PARTITION_AREA_CHOOSE || widgetVacuumImageControlPanel.getControlMode() === ControlMode.SMART_PARTITION_AREA_LABEL) {
            // setup only closes the progress dialog; it runs after a successful save or at once
            // when there are no edited area properties to send.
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
            // A smart sweep starts only when isFirmwareBelowCheck returns true; otherwise a
            // firmware warning shows. With no area selected onSleep is called, and with areas
            // selected the chosen regions go to pushRegionsAndRetry.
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


    /**
     * No walls from the map counts as nothing to save and returns true, so confirmOperation closes
     * the editor. A failed isDoorPathClear check warns and returns false to keep it open.
     * Otherwise the walls are sent and true is returned before the result arrives; a failure
     * closes the progress dialog and shows its own warning.
     */
    private fun saveVirtualWalls(): Boolean {
        val walls = mapView.getCurrentVirtualWalls() ?: return true
        if (!viewModel.isDoorPathClear(walls)) {
            AppUtils.showAlertDialog(this, R.string.activity_device_warning_virtual_wall_save_limit)
            return false
        }

        dialog?.dismiss()
        val progressDialog = ProgressDialog.Builder(this).create()
        dialog = progressDialog
        val disposable = viewModel
            .saveDoorsAndWait(walls)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    progressDialog.dismiss()
                    AppUtils.showAlertDialog(this, R.string.activity_device_warning_failed_to_save_virtual_walls)
                },
                onSuccess = {
                    progressDialog.dismiss()
                })
        disposables.add(disposable)
        return true
    }


    // Redraws the current map area; smart sweep states use the sweeping style unless a smart partition mode is active.
    private fun refreshMapMode(activity: DeviceActivity) {
        // Without dyeing map data in the device store there is nothing to redraw.
        val mapData = viewModel.containerRef?.get()?.deviceStore?.dyeingMapData ?:return
        // First branch: an idle sweep in the normal layout while the device is in a smart sweep
        // state draws the Sweeping style, unless a smart partition ControlMode is active. Second:
        // plain sweeping or its pause draws the Normal style. Otherwise the Normal style is drawn
        // only while isSweepIdle holds.
        when {
            viewModel.isSweepIdle() && activity.editMode == ManualControlMode.NONE &&
                (viewModel.containerRef?.get()?.stateSubject?.value== DeviceState.SMART_SWEEP_PAUSE || viewModel.containerRef?.get()?.stateSubject?.value== DeviceState.SMART_SWEEP) -> {
                val imageMode = activity.widgetVacuumImageControlPanel.getControlMode()
                if(imageMode != ControlMode.SMART_PARTITION && imageMode != ControlMode.SMART_PARTITION_EDIT
                    && imageMode != ControlMode.SMART_PARTITION_AREA_CHOOSE && imageMode != ControlMode.SMART_PARTITION_AREA_LABEL
                    && imageMode != ControlMode.SMART_PARTITION_RECLAC) {
                    activity.mapView.showSmartArea(mapData.bounds , RedrawMode.Sweeping)
                    activity.mapView.resetSmartArea()
                }
            }
            viewModel.containerRef?.get()?.stateSubject?.value== DeviceState.SWEEPING_PAUSED || viewModel.containerRef?.get()?.stateSubject?.value== DeviceState.SWEEPING -> {
                activity.mapView.showSmartArea(mapData.bounds, RedrawMode.Normal)
            }
            else -> {
                if(viewModel.isSweepIdle() && activity.editMode == ManualControlMode.SMART_PARTITION){
                    activity.mapView.showSmartArea(mapData.bounds,RedrawMode.Normal)
                }else if(viewModel.isSweepIdle()){
                    activity.mapView.showSmartArea(mapData.bounds,RedrawMode.Normal)
                }
            }
        }

    }


    /**
     * A null bitmap does nothing. Otherwise, on the computation scheduler, the bitmap is
     * JPEG-compressed at quality 100 into bytes and handed to the view model's parseMapData; only
     * the progress dialog reacts to the outcome.
     */
    private fun uploadMapImage(bitmap: Bitmap?) {
        if (bitmap == null) {
            return
        }
        dialog?.dismiss()
        val progressDialog = ProgressDialog.Builder(this).create()
        dialog = progressDialog
        val activity = this@DeviceActivity
        val disposable = Single.just(bitmap)
            .subscribeOn(Schedulers.computation())
            .map {
                val baos = ByteArrayOutputStream()
                it.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                baos.toByteArray()
            }
            .flatMap {
                decodeMapData(activity, it)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    progressDialog.dismiss()
                },
                onSuccess = {
                    progressDialog.dismiss()
                })

        disposables.add(disposable)
    }


    /**
     * Uses the same state test as refreshMapMode but scrolls to the given area instead of
     * redrawing the smart area. In the smart sweep case with a partition mode active nothing is
     * drawn; every other case uses the Normal style.
     */
    private fun showSweepArea(activity: DeviceActivity, area: RectF) {
        when {
            viewModel.isSweepIdle() && activity.editMode == ManualControlMode.NONE &&
                (viewModel.containerRef?.get()?.stateSubject?.value== DeviceState.SMART_SWEEP_PAUSE || viewModel.containerRef?.get()?.stateSubject?.value== DeviceState.SMART_SWEEP) -> {
                val imageMode = activity.widgetVacuumImageControlPanel.getControlMode()
                if(imageMode != ControlMode.SMART_PARTITION  && imageMode != ControlMode.SMART_PARTITION_EDIT
                    && imageMode != ControlMode.SMART_PARTITION_AREA_CHOOSE && imageMode != ControlMode.SMART_PARTITION_AREA_LABEL
                    && imageMode != ControlMode.SMART_PARTITION_RECLAC) {
                    activity.mapView.showScrollArea(area, RedrawMode.Sweeping)
                }
            }
            else -> {
                activity.mapView.showScrollArea(area, RedrawMode.Normal)
            }
        }
    }


    /**
     * Ignores poses until a map with non-zero width and height is known, then centers the map on
     * the pose.
     */
    private fun updateRobotPose(activity: DeviceActivity, pose: DockPose) {
        val mapData = activity.viewModel.robotPoseRef?.get() ?:return
        if (mapData.mapSize.x == 0 || mapData.mapSize.y == 0) {
            return
        }

        val mapPoint = MapPoint(pose.x, pose.y)
        activity.mapView.setCenter(mapPoint, true)
        // The rotation passed is -yaw + π/2: a yaw of 0 gives about 1.571, a yaw of π/2 gives 0.
        activity.mapView.setRobotRotation((-pose.yaw + Math.PI / 2).toFloat())
    }


    /**
     * Returns the panel and map to the plain SMART_PARTITION view after a partition save:
     * smart-sweep gestures, regions and clean order hidden, doors shown, and the confirm bar
     * relabelled start clean and cancel.
     */
    private fun enterSmartSweepMode() {
        val imageMode = ControlMode.SMART_PARTITION
        widgetVacuumImageControlPanel.applyControlMode(imageMode)
        mapView.setVacuumImageControlMode(imageMode)
        mapView.setMapGestureMode(MapGestureMode.SMART_SWEEP)
        mapView.setRegionsVisible(false)
        mapView.setShowSmartAreaCleanOrder(false)
        mapView.setSmartDoorVisible(true)
        widgetOperationConfirm.setButtonOkText(R.string.activity_device_button_start_clean)
        widgetOperationConfirm.setButtonCancelText(android.R.string.cancel)
    }


    /**
     * Called from OK in the save-partition dialog. The edited doors are read before the door layer
     * is cleared. With doors, updateDoorsAndWait runs first and startSmartSweep is chained only on
     * its completion; a failed door update reloads the device and warns. With no doors the screen
     * goes back to SMART_PARTITION at once. The progress dialog closes at the end of whichever
     * path runs.
     */
    private fun saveSmartPartitions(activity: DeviceActivity, dialog: ProgressDialog, dialogInterface: DialogInterface, v: Int) {
        val doors = mapView.getCurrentSmartDoors()
        mapView.clearSmartDoorLayer()
        if (doors != null) {
            val disposable = viewModel
                .updateDoorsAndWait(doors)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {
                        dialog.dismiss()
                        activity.resetDevice()
                        AppUtils.showAlertDialog(
                                activity,
                                R.string.activity_device_warning_failed_to_save_partitions)
                    },
                    onComplete = {
                        val disposable1 = activity.viewModel
                                .startSmartSweep()
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeBy(
                                    onError = {
                                        dialog.dismiss()
                                    },
                                    onComplete = {
                                        dialog.dismiss()
                                        activity.enterSmartSweepMode()
                                    })
                        activity.disposables.add(disposable1)
                    })
            disposables.add(disposable)
        } else {
            dialog.dismiss()
            activity.enterSmartSweepMode()
        }
    }


    /**
     * Starts the door update in the view model. A true result turns on smart-sweep gestures and
     * the clean-order overlay; false or an error shows the same fetch-failed warning.
     */
    private fun loadSmartPartitionProperties() {
        val disposable = viewModel
                        .startDoorsUpdate()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeBy(
                                onError = {
                                    AppUtils.showAlertDialog(
                                            this,
                                            R.string.activity_device_warning_failed_to_fetch_smart_area_properties)
                                },
                                onSuccess = { isSupported ->
                                    if (isSupported) {
                                        mapView.setMapGestureMode(MapGestureMode.SMART_SWEEP)
                                        mapView.setShowSmartAreaCleanOrder(true)
                                    } else {
                                        AppUtils.showAlertDialog(
                                                this,
                                                R.string.activity_device_warning_failed_to_fetch_smart_area_properties)
                                    }
                                })
                        disposables.add(disposable)
    }


    /**
     * Closes any progress dialog, then sets the doors only when a map is loaded and the door
     * editor is not open, so doors being edited stay as they are.
     */
    private fun showDoorsOnMap(doors: List<PhysicalPosition>) {
        dialog?.dismiss()
        if (viewModel.isMapLoaded()) {
            if (widgetVacuumImageControlPanel.getControlMode() != ControlMode.SMART_PARTITION_EDIT) {
                mapView.setSmartDoors(doors)
            }
        }
    }

    /**
     * Used after the auto-exploring confirmation: hides the more-function panel without animation
     * and refreshes the operation buttons and the clean state.
     */
    private fun resetWidgets() {
        widgetMoreFunction.visibility = View.INVISIBLE
        widgetVacuumOperation.refreshButtonState()
        viewModel.refreshCleanState()
    }

    /**
     * Clears the area priorities first, then restores them from the store only in the normal
     * layout while the device is in a smart sweep state and no partition ControlMode is active. A
     * missing or empty partition list returns before the clear, leaving the current priorities.
     */
    private fun showPartitionColors() {
        val partitions = viewModel.containerRef?.get()?.deviceStore?.smartSweeping ?: return
        if (partitions.size == 0) {
            return
        }
        mapView.setSmartAreaPriorities(HashMap())
        if (editMode == ManualControlMode.NONE) {
            if (viewModel.containerRef?.get()?.stateSubject?.value != DeviceState.SMART_SWEEP_PAUSE
                    && viewModel.containerRef?.get()?.stateSubject?.value != DeviceState.SMART_SWEEP) {
                return
            }
            // partition colours are not drawn while the partition editor is open
            if (widgetVacuumImageControlPanel.getControlMode() != ControlMode.SMART_PARTITION
                    && widgetVacuumImageControlPanel.getControlMode() != ControlMode.SMART_PARTITION_EDIT
                    && widgetVacuumImageControlPanel.getControlMode() != ControlMode.SMART_PARTITION_AREA_CHOOSE
                    && widgetVacuumImageControlPanel.getControlMode() != ControlMode.SMART_PARTITION_AREA_LABEL
                    && widgetVacuumImageControlPanel.getControlMode() != ControlMode.SMART_PARTITION_RECLAC) {
                mapView.setSmartAreaPriorities(partitions)
            }
        }
    }

    /**
     * Draws the area as the secondary area and forces a redraw of the map.
     */
    private fun showCleanField(field: RectF) {
        mapView.showSecondaryArea(field)
        mapView.invalidate()
    }

    /**
     * OK on the owner's firmware update prompt in showConfirmDialog: opens the firmware update
     * screen for the current device.
     */
    private fun onFirmwareUpdateConfirmed(dialogInterface: DialogInterface, which: Int) {
        val intent = Intent(this, FirmwareUpdateActivity::class.java)
        intent.putExtra("INTENT.INTENT_DEVICE_ID", viewModel.containerRef?.get()?.device?.deviceId)
        startActivity(intent)
    }

    /**
     * OK on the owner's firmware prompt in checkFirmwareUpdate; opens the same update screen.
     */
    private fun onFirmwareOutdatedConfirmed(dialogInterface: DialogInterface, which: Int) {
        val intent = Intent(this, FirmwareUpdateActivity::class.java)
        intent.putExtra("INTENT.INTENT_DEVICE_ID", viewModel.containerRef?.get()?.device?.deviceId)
        startActivity(intent)
    }

    /**
     * An active trial for a device user needs nothing. isTrial is compared with true, so a null
     * value is handled as not a trial. Otherwise, without a secondary user id the missing-id
     * warning shows and the screen stays; with one, the trial-expired warning shows and the
     * activity finishes.
     */
    private fun onTrialStatusLoaded(status: TrialDeviceStatusMoshi) {
        if (status.isTrial == true && status.isDeviceUser && !status.isExpired) {
            return
        }
        val userId: CharSequence? = UserManager.secondaryUser.userId
        if (userId.isNullOrEmpty()) {
            AppUtils.showAlertDialog(this, R.string.activity_account_warning_delete_miss_user_id)
            return
        }
        AppUtils.showAlertDialog(this, R.string.activity_random_try_warning_trial_expired)
        finish()
    }

    /**
     * Maps HTTP failures to warnings in order: the three server error codes, then the login codes,
     * then FORBIDDEN, which also finishes the activity at once, then any other status of 500 or
     * more. A ConnectException shows the network warning; every other error is only logged.
     */
    private fun onTrialStatusFailed(error: Throwable) {
        timber.log.Timber.e("check trial device status failed")
        if (error is retrofit2.HttpException) {
            val apiError = ErrorMapper.map(error)
            if (apiError?.code == ApiErrorCode.SERVER_INTERNAL_ERROR
                    || apiError?.code == ApiErrorCode.SERVER_NOT_IMPLEMENTED
                    || apiError?.code == ApiErrorCode.SERVER_BAD_GETAWAY) {
                AppUtils.showAlertDialog(this, R.string.warning_server_error)
            } else if (apiError?.code == ApiErrorCode.NO_LOGIN_INFO
                    || apiError?.code == ApiErrorCode.INVALID_REFRESH_TOKEN
                    || apiError?.code == ApiErrorCode.INVALID_USER_ID) {
                showLoginExpiredWarning()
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

    /**
     * Upgrade button of the sweep-direction firmware dialog; opens the update screen.
     */
    private fun onFirmwareUpgradeConfirmed(dialogInterface: DialogInterface, which: Int) {
        val intent = Intent(this, FirmwareUpdateActivity::class.java)
        intent.putExtra("INTENT.INTENT_DEVICE_ID", viewModel.containerRef?.get()?.device?.deviceId)
        startActivity(intent)
    }

    /**
     * Runs after the user confirms a map load. A loading dialog still on screen is replaced, the
     * container switches to the map id at that index when one is stored, and the 15 s timeout and
     * the 90 ms progress ticks restart after the count is reset. A null id still starts both
     * timers.
     */
    private fun onMapSelected(index: Int, dialogInterface: DialogInterface, which: Int) {
        if (errorDialog?.isShowing == true) {
            errorDialog?.dismiss()
            errorDialog = null
        }
        val message = resources.getString(R.string.activity_device_warning_loading_map)
        errorDialog = LoadingMapDialog.Builder(this).setMessage(message).create()
        val mapId = viewModel.mapIds[index]
        if (mapId != null) {
            viewModel.containerRef?.get()?.switchMap(mapId)
        }
        startMapLoadTimeout()
        resetSweepProgress()
        startProgressTimer()
    }

    /**
     * Same mapping as onTrialStatusFailed, except that FORBIDDEN finishes the activity only after
     * the user taps the alert's button.
     */
    private fun onDeviceRequestFailed(error: Throwable) {
        if (error is retrofit2.HttpException) {
            val apiError = ErrorMapper.map(error)
            if (apiError?.code == ApiErrorCode.SERVER_INTERNAL_ERROR
                    || apiError?.code == ApiErrorCode.SERVER_NOT_IMPLEMENTED
                    || apiError?.code == ApiErrorCode.SERVER_BAD_GETAWAY) {
                AppUtils.showAlertDialog(this, R.string.warning_server_error)
            } else if (apiError?.code == ApiErrorCode.INVALID_USER_ID
                    || apiError?.code == ApiErrorCode.INVALID_REFRESH_TOKEN
                    || apiError?.code == ApiErrorCode.NO_LOGIN_INFO) {
                showLoginExpiredWarning()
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

    /**
     * Takes the device id captured when the dialog was built, not the one current at tap time.
     */
    private fun onFirmwareUpdateClicked(deviceId: String?, dialogInterface: DialogInterface, which: Int) {
        val intent = Intent(this, FirmwareUpdateActivity::class.java)
        intent.putExtra("INTENT.INTENT_DEVICE_ID", deviceId)
        startActivity(intent)
    }

    /**
     * Shows the progress dialog until the next state report (see setLoading) and asks the view
     * model to reload.
     */
    internal fun resetDevice() {
        setLoading(true)
        viewModel.reload()
    }

    internal fun refreshDevice() {
        viewModel.refreshDevice()
    }

    /**
     * Shows the progress dialog until the robot reports its state again (at most 15 s), or hides
     * it.
     */
    private fun setLoading(loading: Boolean) {
        dialog?.dismiss()
        dialog = null
        if (!loading) return
        val progress = ProgressDialog.Builder(this).create()
        dialog = progress
        // skip(1) ignores the first emission and firstElement takes the next one, so the dialog
        // waits for a new state; timeout turns 15 s of silence into an error, which also only
        // closes the dialog.
        disposables.add(
            viewModel.observeDeviceState().skip(1).firstElement().timeout(15, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = { progress.dismiss() }, onComplete = { progress.dismiss() }, onSuccess = { progress.dismiss() })
        )
    }

    /**
     * The name of the selected smart-partition room: the same checks as a region name, except the
     * uniqueness check. A rejected name leaves the room unchanged; the dialog closes either way.
     */
    private fun onAreaNameConfirmed(inputName: EditText, owner: DeviceActivity, di: DialogInterface, which: Int) {
        val name = inputName.text.toString()
        if (name.isBlank()) {
            AppUtils.showAlertDialog(owner, R.string.activity_device_warning_region_name_empty)
        } else if (name.length > 20) {
            AppUtils.showAlertDialog(owner, R.string.activity_device_warning_region_name_invalid)
        } else if (!name.isValidName()) {
            AppUtils.showAlertDialog(owner, R.string.activity_device_warning_region_name_character_limit)
        } else {
            owner.mapView.setSelectedAreaName(name)
        }
        di.dismiss()
    }

    private fun resetSweepProgress() {
        val observable = io.reactivex.Observable.just(0).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        // The progress is set to 0 inside the subscription callback. The subscription is kept in
        // disposables with the activity's other subscriptions.
        disposables.add(observable.subscribeBy { loadProgressTicks = 0 })
    }

    /**
     * Saves the edited SWEEP regions from the three MapView getters. It runs when the confirm
     * button reads "save" in region sweep, and confirmOperation returns right after, so the editor
     * stays open.
     */
    private fun saveMapRegions() {
        dialog?.dismiss()
        val progressDialog = ProgressDialog.Builder(this).create()
        dialog = progressDialog
        val regionType = RegionType.SWEEP
        val restrictedRegions = mapView.getRegionsForType(regionType)
        val spotRegions = mapView.getRegionsOfType(regionType)
        val sweepRegions = mapView.getRegionsByType(regionType)
        val observable = viewModel.submitRegionEdits(restrictedRegions, spotRegions, sweepRegions).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        val errorHandler = getErrorHandler()
        // The progress dialog is dismissed in both callbacks. Failures also go to the shared
        // error handler.
        val subscription = observable.subscribeBy({
            progressDialog.dismiss()
            errorHandler(it)
        }) {
            progressDialog.dismiss()
        }
        disposables.add(subscription)
    }

    /**
     * Prefills the input with the selected region's name or, when none is selected, a default: the
     * region name in SWEEP_AREA and the forbidden-area name otherwise. The cursor is placed after
     * the text.
     */
    private fun showRenameRegionDialog() {
        val content = DialogInputNameBinding.inflate(layoutInflater)
        val inputName: EditText

        inputName = content.inputName
        inputName.requestFocus()
        var defaultInputName: String?

        defaultInputName = mapView.getSelectedRegionName()
        if (defaultInputName == null) {
            defaultInputName = if (editMode == ManualControlMode.SWEEP_AREA)
                getString(R.string.activity_device_text_default_region_name)
            else
                getString(R.string.activity_device_text_default_forbid_name)
        }
        inputName.setText(defaultInputName, TextView.BufferType.NORMAL)
        inputName.setSelection(defaultInputName.length)

        // The OK handler gets a weak reference, so once the activity is gone it returns without
        // acting.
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

        // On show the keyboard opens after a delay through onInputNameCancel; on dismiss
        // onInputNameOk hides it.
        builder.setOnShowListener(DialogInterface.OnShowListener { listenerDialog -> onInputNameCancel(that, inputName, listenerDialog) });
        builder.setOnDismissListener(DialogInterface.OnDismissListener { listenerDialog -> onInputNameOk(that, inputName, listenerDialog) });

        builder.show()
    }


    /**
     * On a standard model whose forbidden guide has not been shown, the guide opens and every
     * state check is skipped; the edit mode below is entered either way. Otherwise the device must
     * be out of firmware and voice updates, online and connected, not dyeing, and must have a map
     * of non-zero size.
     */
    override fun startForbiddenAreaEdit() {
        if (AppConfig.instance.isStandardModel && !AppConfigUtil.instance.forbiddenGuideShown) {
            guideWidget.setDelegate(WeakReference(this))
            guideWidget.showForbiddenGuide()
            guideWidget.visibility = View.VISIBLE
        } else {
            if (viewModel.deviceStateSubject.value == DeviceState.FIRMWARE_UPDATING) {
                AppUtils.showOkCancelDialog(this, R.string.activity_device_warning_firmware_updating_forbid_operating)
                return
            }
            if (viewModel.deviceStateSubject.value == DeviceState.SPEECH_UPDATING) {
                AppUtils.showOkCancelDialog(this, R.string.activity_device_warning_voice_updating_forbid_operating)
                return
            }
            if (viewModel.deviceStateSubject.value == DeviceState.OFFLINE) {
                AppUtils.showOkCancelDialog(this, R.string.warning_device_is_offline)
                return
            }
            if (viewModel.deviceStateSubject.value == DeviceState.CONNECTING) {
                AppUtils.showOkCancelDialog(this, R.string.warning_device_is_offline)
                return
            }
            if (viewModel.isDyeingFlag()) {
                AppUtils.showOkCancelDialog(
                    this,
                    R.string.activity_device_warning_edit_forbid_disabled
                )
                return
            }
            // Editing needs a loaded map with a non-empty size
            val mapSize = viewModel.robotPoseRef?.get()?.mapSize
            if (mapSize == null || mapSize.x == 0 || mapSize.y == 0) {
                AppUtils.showOkCancelDialog(
                    this,
                    R.string.activity_device_warning_eidt_forbid_no_map
                )
                return
            }
            // Informational only: both buttons do nothing, and the edit mode below is entered
            // while the dialog is on screen.
            if (viewModel.isWaterBoxTwoOrOne() && AppConfigUtil.instance.isMopForbiddenEnabled) {
                AlertDialog.Builder(this)
                    .setTitle(android.R.string.dialog_alert_title)
                    .setMessage(R.string.activity_device_text_mop_forbidden_definition)
                    .setIcon(R.mipmap.activity_device_region_mop_forbidden)
                    .setPositiveButton(
                        android.R.string.ok
                    ) { dialog, which ->
                        onDialogIgnore7(
                            dialog,
                            which
                        )
                    }
                    .setNegativeButton(R.string.activity_device_center_button_ignore) { dialog, which ->
                        onDialogIgnore8(
                            dialog,
                            which
                        )
                    }
                    .show()
            }
        }
        toggleMoreFunction()
        updateOperationWidgetVisibility(true)
        widgetVacuumInfo.visibility = View.GONE
        widgetFanMode.visibility = View.GONE
        widgetSweepDirection.visibility = View.GONE
        widgetVacuumMopMode.visibility = View.GONE
        widgetDeviceState.visibility = View.GONE
        widgetVacuumFeatureState.visibility = View.GONE
        imageLoadMap.visibility = View.GONE
        toolbar.setTitle(R.string.activity_device_title_forbid_edit)
        editMode = ManualControlMode.FORBIDDEN_AREA
        widgetVacuumImageControlPanel.visibility = View.VISIBLE
        // The panel starts with no region chosen; onAddClicked later sets the region type to
        // FORBIDDEN and switches the panel to REGION_CHOSEN.
        widgetVacuumImageControlPanel.applyControlMode( ControlMode.REGION_NON_CHOSEN, manualControlMode = editMode)
        mapView.setMapGestureMode( MapGestureMode.REGION_FORBIDDEN)
        mapView.setRegionEditMode(MapViewMode.FORBIDDEN)
    }
    /**
     * Blocks view-only trial devices and a lost robot connection unless migration is needed, then
     * acts on the state: offline, connecting, update and relocalization states warn, BACK_HOME
     * pauses the return, BACK_HOME_PAUSED resumes it, and every other state starts it. A null
     * state does nothing.
     */
    override fun onBackHomeRequested() {
        if (viewModel.containerRef?.get()?.device?.isTrialViewOnly() == true) {
            AppUtils.showOkCancelDialog(this, R.string.activity_random_try_warning_no_operate_permission)
            return
        }
        val container = viewModel.containerRef?.get()
        if (container != null && !container.isRobotConnected() && !viewModel.isMigrationNeeded()) {
            AppUtils.showOkCancelDialog(this, R.string.warning_mqtt_connection_error)
            return
        }
        val deviceState = viewModel.deviceStateSubject.value ?: return
        when (deviceState) {
            DeviceState.OFFLINE, DeviceState.CONNECTING -> {
                AppUtils.showOkCancelDialog(this, R.string.activity_device_warning_device_offline_operation_not_execute)
            }
            DeviceState.SPEECH_UPDATING -> {
                AppUtils.showOkCancelDialog(this, R.string.activity_device_voice_warning_operate_denied)
            }
            DeviceState.FIRMWARE_UPDATING -> {
                AppUtils.showOkCancelDialog(this, R.string.activity_device_warning_firmware_updating_forbid_operating)
            }
            DeviceState.RECOVER_LOCALIZATION -> {
                AppUtils.showOkCancelDialog(this, R.string.activity_device_warning_back_to_charge_disabled)
            }
            DeviceState.BACK_HOME -> {
                viewModel.pauseBackHome()
            }
            DeviceState.BACK_HOME_PAUSED -> {
                viewModel.resumeBackHome()
            }
            else -> {
                viewModel.backHome()
            }
        }
    }

    /**
     * Only in drawing-path mode; opens the system picker for any image type with request code 2,
     * which onActivityResult handles.
     */
    override fun onUploadPictureClicked() {
        if (editMode != ManualControlMode.DRAW_PATH) return
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(intent, 2)
    }
    override fun showViewport(field: RectF) {
        // Only the first call may zoom the map so that a large region fits
        if (animateOnShow) {
            // The area's logical rectangle is compared with the view size in dp plus 0.5: if it is
            // wider than half of that width or taller than half of that height, the map is zoomed
            // so the area fits with 12 px to spare. Example: a 1080×1920 view at density 3 gives
            // 360.5 dp, a threshold of about 180; a 400×200 area passes, and the scale is
            // min(1068/400, 1908/200) = 2.67.
            val density = resources.displayMetrics.density
            var halfWidth = mapView.width / density  + 0.5f
            var halfHeight = mapView.height / density  + 0.5f
            viewModel.mapDataRef?.get()?.let { pixels ->
                val shape = pixels.toLogicalRect(field)
                val shapeWidth = shape.width().toFloat()
                val shapeHeight = shape.height().toFloat()
                if ((( mapView.width!=0 && shapeWidth >( halfWidth /2 )) ||
                            (mapView.height!=0&& shapeHeight > ( halfHeight /2)))) {
                    val newScale = Math.min(
                        (mapView.width - 12) / shapeWidth,
                        (mapView.height - 12) / shapeHeight
                    )
                    mapView.setScale(newScale, true)
                }
            }
            animateOnShow = false
        }
        this.runOnUiThread { showSweepArea(this, field) }
    }
    /**
     * Region editors open the rename dialog. In smart partition mode renaming needs an idle,
     * charging or fully charged device and the panel in SMART_PARTITION_AREA_LABEL; the dialog
     * cannot be cancelled by tapping outside, prefills the selected area's name and commits
     * through onAreaNameConfirmed.
     */
    override fun onNameClicked() {
        if (editMode == ManualControlMode.FORBIDDEN_AREA || editMode == ManualControlMode.SWEEP_AREA) {
            showRenameRegionDialog()
        }else if (editMode == ManualControlMode.SMART_PARTITION) {
            val state = viewModel.deviceStateSubject.value
            val isAllowedState = state == DeviceState.IDLE || state == DeviceState.CHARGING || state == DeviceState.BATTERY_FULL
            if (!isAllowedState) {
                AppUtils.showOkCancelDialog(this, R.string.activity_device_warning_edit_smart_partition_not_allowed)
                return
            }
            if (!::widgetVacuumImageControlPanel.isInitialized) return
            if (widgetVacuumImageControlPanel.getControlMode() == ControlMode.SMART_PARTITION_AREA_LABEL) {
                val view = layoutInflater.inflate(R.layout.dialog_change_name, null)
                val editText = view.findViewById<EditText>(R.id.input_name)!!
                editText.requestFocus()

                val currentName = mapView.getSelectedAreaName()
                if (currentName != null) {
                    editText.setText(currentName)
                    editText.setSelection(currentName.length)
                }

                val activity = this@DeviceActivity
                val dialog = AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.activity_device_warning_title_change_region_name)
                    .setView(view)
                    .setPositiveButton(android.R.string.ok) { dialog, which ->
                        onAreaNameConfirmed(editText, activity, dialog, which)
                    }
                    .setNegativeButton(android.R.string.cancel) { dialog, which ->
                        onCancelClicked(dialog, which)
                    }
                    .create()

                dialog.setOnShowListener {
                    onInputNameShowCancel(activity, editText, it)
                }
                dialog.setOnDismissListener {
                    onInputNameShowOk(activity, editText, it)
                }
                dialog.show()
            }
        }
    }

    /**
     * Checks, in order, firmware and voice updates, connectivity and whether spot cleaning is
     * allowed. Passing all of them and having a map enters SPOT mode with the confirm bar showing
     * start clean.
     */
    override fun onSpotMoveRequested() {
        if (viewModel.deviceStateSubject.value == DeviceState.FIRMWARE_UPDATING) {
            AppUtils.showMessage(this, R.string.activity_device_warning_firmware_updating_forbid_operating)
            return
        }

        if (viewModel.deviceStateSubject.value == DeviceState.SPEECH_UPDATING) {
            AppUtils.showMessage(this, R.string.activity_device_warning_voice_updating_forbid_operating)
            return
        }

        if (viewModel.deviceStateSubject.value == DeviceState.OFFLINE ||
            viewModel.deviceStateSubject.value == DeviceState.CONNECTING
        ) {
            AppUtils.showMessage(this, R.string.warning_device_is_offline)
            return
        }

        // Blocked only when the sweep is restricted and not allowed at the same time.
        if (viewModel.isSweepRestricted() && !viewModel.isSweepAllowed()) {
            AppUtils.showMessage(this, R.string.activity_device_warning_spot_clean_disabled)
            return
        }

        // A map origin with a zero x or y counts as no map, so (0, 12), for example, is rejected
        // as well as a missing map.
        val mapOrigin = viewModel.getMapDataRef()?.get()?.origin
        if (mapOrigin == null || mapOrigin.x == 0f || mapOrigin.y == 0f) {
            // there is no map
            AppUtils.showMessage(this, R.string.activity_device_warning_sweep_spot_no_map)
            return
        }

        updateOperationWidgetVisibility(true)
        widgetOperationConfirm.setButtonOkText(R.string.activity_device_button_start_clean)

        toolbar.setTitle(R.string.activity_device_title_edit_spot_clean)
        editMode = ManualControlMode.SPOT
        mapView.setMapGestureMode(MapGestureMode.SPOT)

        widgetFanMode.visibility = View.GONE
        widgetSweepDirection.visibility = View.GONE
        widgetVacuumMopMode.visibility = View.GONE
        widgetVacuumInfo.visibility = View.GONE
        widgetDeviceState.visibility = View.GONE
        widgetVacuumFeatureState.visibility = View.GONE
        imageLoadMap.visibility = View.GONE
    }

    /**
     * As in the other editors, the first-time guide on a standard model skips all checks and the
     * drawing mode is still entered.
     */
    override fun startDrawingSweep() {
        if (AppConfig.instance.isStandardModel &&
            !AppConfigUtil.getInstance().drawGuideShown
        ) {
            guideWidget.setDelegate(WeakReference(this))
            guideWidget.showDrawGuide()
            guideWidget.visibility = View.VISIBLE
        } else {
            if (viewModel.deviceStateSubject.value == DeviceState.FIRMWARE_UPDATING) {
                AppUtils.showMessage(this, R.string.activity_device_warning_firmware_updating_forbid_operating)
                return
            }

            if (viewModel.deviceStateSubject.value == DeviceState.SPEECH_UPDATING) {
                AppUtils.showMessage(this, R.string.activity_device_warning_voice_updating_forbid_operating)
                return
            }

            if (viewModel.deviceStateSubject.value == DeviceState.OFFLINE) {
                AppUtils.showMessage(this, R.string.warning_device_is_offline)
                return
            }

            if (viewModel.deviceStateSubject.value == DeviceState.CONNECTING) {
                AppUtils.showMessage(this, R.string.warning_device_is_offline)
                return
            }

            if (viewModel.isSweepRestricted() && !viewModel.isSweepAllowed()) {
                AppUtils.showMessage(this, R.string.activity_device_warning_drawing_sweep_disabled)
                return
            }

            val mapOrigin = viewModel.getMapDataRef()?.get()?.origin
            if (mapOrigin == null || mapOrigin.x == 0f || mapOrigin.y == 0f) {
                AppUtils.showMessage(this, R.string.activity_device_warning_drawing_sweep_no_map)
                return
            }

            // Drawing needs isDrawingBlocked to return true; otherwise a firmware warning shows,
            // worded for the owner when isDefaultDevice is true and for other users otherwise.
            if (!viewModel.isDrawingBlocked()) {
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
        editMode = ManualControlMode.DRAW_PATH
        widgetVacuumImageControlPanel.visibility = View.VISIBLE
        widgetVacuumImageControlPanel.applyControlMode(ControlMode.DRAWING_SWEEP)

        widgetFanMode.visibility = View.GONE
        widgetSweepDirection.visibility = View.GONE
        widgetVacuumMopMode.visibility = View.GONE
        widgetVacuumInfo.visibility = View.GONE
        widgetDeviceState.visibility = View.GONE
        widgetVacuumFeatureState.visibility = View.GONE
        imageLoadMap.visibility = View.GONE

        mapView.setDrawingEditEnabled(true)
        mapView.setDrawingTrackEnabled(true)
        if (this::widgetVacuumImageControlPanel.isInitialized) {
            // The panel passes through DRAWING_SWEEP and ends in DRAWING_SWEEP_ADD, so the first
            // confirm submits the drawn tracks.
            widgetVacuumImageControlPanel.applyControlMode(ControlMode.DRAWING_SWEEP_ADD)
        }
    }

    /**
     * The main clean button. On a shared device whose first authority is "VIEW" nothing is sent,
     * and a lost robot connection warns unless migration is needed.
     */
    override fun onCleanRequested() {
        if (viewModel.isSharedDevice()) {
            val device = viewModel.getDeviceRef()?.get()
            val permission = device?.getDevice()?.authorities?.getOrNull(0)
            if ("VIEW" == permission) {
                // current user has no operation permission
                AppUtils.showMessage(this, R.string.activity_random_try_warning_no_operate_permission)
                return
            }
        }

        val device = viewModel.getDeviceRef()?.get()
        if (device != null &&
            !device.isRobotConnected() &&
            !viewModel.isMigrationNeeded()
        ) {
            AppUtils.showMessage(this, R.string.warning_mqtt_connection_error)
            return
        }

        // Active tasks call stopTask; returning, idle, docked and UNKNOWN states call goHome;
        // paused tasks call pauseTask; the other listed states warn. Unlisted states and null do
        // nothing.
        when (viewModel.deviceStateSubject.value) {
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

    /**
     * When not auto exploring this shows the firmware update prompt: the owner may open the update
     * screen, other users can only acknowledge. While auto exploring it asks for confirmation, and
     * OK resets the operation widgets through onRestartConfirmed.
     */
    override fun showConfirmDialog() {
        if (!viewModel.isAutoExploring()) {
            val isOwner = viewModel.getDeviceRef()?.get()?.isDefaultDevice() ?: false
            if (isOwner) {
                AlertDialog.Builder(this)
                    .setMessage(R.string.warning_firmware_update_owner)
                    .setNegativeButton(android.R.string.cancel) {
                            dialog, which ->
                        onDialogIgnore1(dialog, which)
                    }
                    .setPositiveButton(android.R.string.ok) {
                            dialog, which ->
                        onFirmwareUpdateConfirmed(dialog, which)
                    }
                    .show()
            } else {
                AlertDialog.Builder(this)
                    .setMessage(R.string.warning_firmware_update_user)
                    .setPositiveButton(android.R.string.ok) {
                            dialog, which ->
                        onDialogIgnore4(dialog, which)
                    }
                    .show()
            }
        } else {
            AlertDialog.Builder(this)
                .setMessage(R.string.activity_device_dialog_confirm_auto_exploring)
                .setNegativeButton(android.R.string.cancel) {
                        dialog, which ->
                    onDialogIgnore5(dialog, which)
                }
                .setPositiveButton(android.R.string.ok) {
                        dialog, which ->
                    onRestartConfirmed(this@DeviceActivity, dialog, which)
                }
                .show()
        }
    }


	/**
	 * 确认当前编辑操作，完成后恢复到默认状态并显示普通用户界面
	 *
	 * @see resetToNormalMode
	 */
	override fun confirmOperation() {
		// Blocked while isRadicalTracking is true, before any edit is committed.
		if (viewModel.isRadicalTracking()) {
			AppUtils.showMessage(this, R.string.activity_random_try_warning_no_operate_permission)
			return
		}
		// Each branch commits its edit; a return keeps the editor open, while falling through
		// resets the screen to the normal layout below.
		when (editMode) {
			ManualControlMode.SPOT -> {
				// Without a chosen spot the message shows and the editor stays open.
				mapView.getSpotTargetLocation()?.let { viewModel.sendLocation(it) } ?: run {
					AppUtils.showMessage(this, R.string.activity_device_warning_choose_point_to_start_spot_clean)
					return
				}
			}
			ManualControlMode.VIRTUAL_WALL -> {
				if (!saveVirtualWalls()) return
			}
			ManualControlMode.FORBIDDEN_AREA -> {
				if (!validateAndSaveForbiddenAreas()) return
			}
			ManualControlMode.SWEEP_AREA -> {
				// onEditClicked relabels OK as "save"; with that label the regions are saved and
				// the editor stays open, otherwise the marked regions go to setSweepPendingRegions
				// and the screen resets.
				if (widgetOperationConfirm.buttonOkText ==
					resources.getString(R.string.activity_device_button_save)
				) {
					saveMapRegions()
					return
				}
				sendSweepPendingRegions()
			}
			ManualControlMode.DRAW_PATH -> {
				// ADD commits hand-drawn tracks and leaves drawing mode; PICTURE uploads the
				// picture bitmap, submits the tracks and keeps the editor open.
				if (widgetVacuumImageControlPanel.getControlMode() == ControlMode.DRAWING_SWEEP_ADD) {
					mapView.clearDrawingTrack()
					widgetVacuumImageControlPanel.applyControlMode(ControlMode.DRAWING_SWEEP)
					mapView.setDrawingEditEnabled(false)
					submitDrawingTracks()
				} else if (widgetVacuumImageControlPanel.getControlMode() == ControlMode.DRAWING_SWEEP_PICTURE) {
					uploadMapImage(mapView.getDrawingTrackBitmap())
					widgetVacuumImageControlPanel.applyControlMode(ControlMode.DRAWING_SWEEP)
					mapView.setDrawingEditEnabled(false)
					submitDrawingTracks()
					mapView.setIsDrawingWithPicture(false)
					return
				}
			}
			ManualControlMode.SMART_PARTITION -> {
				// onSaveClicked acts on the panel's current ControlMode; from the door editor or
				// area labelling the panel then goes back to SMART_PARTITION and the editor stays
				// open.
				onSaveClicked()
				mapView.setShowSmartAreaCleanOrder(false)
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
			if (it.getControlMode() == ControlMode.SMART_PARTITION) {
				val state = viewModel.containerRef?.get()?.stateSubject?.value
				if (state == DeviceState.SWEEPING || state == DeviceState.SWEEPING_PAUSED) {
					mapView.clearSmartArea()
				}
			}
		}
		mapView.resetSmartArea()
		widgetVacuumImageControlPanel.applyControlMode(ControlMode.NONE)
		editMode = ManualControlMode.NONE
		// 显示普通用户界面
		mapView.setMapGestureMode(MapGestureMode.NORMAL)
		mapView.setVirtualWallEditMode(VirtualWallEditMode.NONE)
		mapView.setRegionEditMode(MapViewMode.NONE)
		// Unlike resetToNormalMode, this keeps virtual walls and regions as they are and only
		// clears the region selection.
		mapView.cancelRegionEditing()
		mapView.setLayersVisible(true)
		widgetDeviceState.visibility = View.VISIBLE
		widgetVacuumImageControlPanel.visibility = View.GONE
		widgetFanMode.visibility = View.VISIBLE
		widgetSweepDirection.visibility = View.VISIBLE
		// The mop widget is shown only when a water box is supported.
		widgetVacuumMopMode.visibility = if (viewModel.isWaterBoxSupported()) View.VISIBLE else View.GONE
		widgetVacuumInfo.visibility = View.VISIBLE
		widgetVacuumFeatureState.refreshVisibility()
		imageLoadMap.visibility = View.VISIBLE
		// Falls back to the default device name when the device or its name is not available.
		toolbar.setTitle(viewModel.containerRef?.get()?.device?.deviceName ?: getString(R.string.activity_device_center_default_device_name))
		widgetVacuumOperation.refreshButtonState()
	}
	
	/**
	 * Clears the selected region only in the two region editors; other modes ignore the delete
	 * button.
	 */
	override fun onDeleteClicked() {
		if (!::mapView.isInitialized) return
		when (editMode) {
			ManualControlMode.FORBIDDEN_AREA, ManualControlMode.SWEEP_AREA -> mapView.clearRegionSelection()
			else -> {}
		}
	}
	
	/**
	 * 返回到正常状态：清理编辑界面和地图编辑状态，并显示普通用户界面
	 *
	 * @see confirmOperation 执行操作并完成相应动作
	 */
	override fun onBackClicked() {
		// Unlike confirmOperation, this also clears virtual walls, resets regions and
		// drawing-track state, so uncommitted edits are dropped.
		showManualControl(false)
		editMode = ManualControlMode.NONE
		widgetDeviceState.setManualControl(editMode)
		widgetVacuumImageControlPanel.applyControlMode(ControlMode.NONE)
		mapView.clearSpotTarget()
		// Plain sweeping clears the smart area; during a smart sweep the map is redrawn through
		// notifyMapChanged, since the panel was just set to NONE.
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
		mapView.setMapGestureMode(MapGestureMode.NORMAL)
		mapView.setVirtualWallEditMode(VirtualWallEditMode.NONE)
		mapView.clearVirtualWalls()
		mapView.setRegionEditMode(MapViewMode.NONE)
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
		toolbar.setTitle(viewModel.containerRef?.get()?.device?.deviceName ?: getString(R.string.activity_device_center_default_device_name))
	}

    // Steps back from the current image control mode and brings the map,
    // the widgets and the toolbar into the state that fits the new mode.
    override fun cancelOperation() {
        val controlMode = widgetVacuumImageControlPanel.getControlMode()
        // The door editor steps back to SMART_PARTITION and discards the door layer, keeping smart
        // partition mode.
        if (controlMode == ControlMode.SMART_PARTITION_EDIT) {
            mapView.clearSmartDoorLayer()
            widgetVacuumImageControlPanel.applyControlMode(ControlMode.SMART_PARTITION)
            mapView.setMapGestureMode(MapGestureMode.SMART_SWEEP)
            mapView.setShowSmartAreaProperties(false)
            mapView.setVacuumImageControlMode(ControlMode.SMART_PARTITION)
            mapView.setSmartDoorVisible(true)
            widgetOperationConfirm.setButtonOkText(R.string.activity_device_button_start_clean)
            widgetOperationConfirm.setButtonCancelText(android.R.string.cancel)
        } else if (controlMode == ControlMode.DRAWING_SWEEP_ADD ||
            controlMode == ControlMode.DRAWING_SWEEP_PICTURE
        ) {
            // Add or picture steps go back to DRAWING_SWEEP with the OK label restored to "OK".
            widgetVacuumImageControlPanel.applyControlMode(ControlMode.DRAWING_SWEEP)
            mapView.setDrawingTrackState(false)
            widgetOperationConfirm.setButtonOkText(android.R.string.ok)
        } else if (controlMode == ControlMode.SMART_PARTITION_AREA_CHOOSE ||
            controlMode == ControlMode.SMART_PARTITION_AREA_LABEL
        ) {
            // Area choosing or labelling goes back to SMART_PARTITION; without map data the smart
            // area is not redrawn, though the mode switch has already happened.
            mapView.setShowSmartAreaProperties(false)
            mapView.setMapGestureMode(MapGestureMode.SMART_SWEEP)
            mapView.setVacuumImageControlMode(ControlMode.SMART_PARTITION)
            widgetVacuumImageControlPanel.applyControlMode(ControlMode.SMART_PARTITION)
            widgetOperationConfirm.setButtonOkText(R.string.activity_device_button_start_clean)
            widgetOperationConfirm.setButtonCancelText(android.R.string.cancel)

            val mapData = viewModel.containerRef?.get()?.deviceStore?.mapData ?: return
            mapView.showSmartArea(mapData.bounds, RedrawMode.Normal)
        } else if (mapView.getRegionEditMode() == MapViewMode.SWEEP &&
            (controlMode == ControlMode.REGION_CHOSEN || controlMode == ControlMode.REGION_NON_CHOSEN)
        ) {
            // Region sweep in its edit view drops the edits and returns to the SHOW view.
            mapView.cancelRegionEditing()
            mapView.resetRegions()

            widgetVacuumImageControlPanel.applyControlMode(
                ControlMode.REGION_NON_CHOSEN,
                MapViewMode.SHOW,
                editMode
            )
            mapView.setMapGestureMode(MapGestureMode.REGION_SWEEP)
            mapView.setRegionEditMode(MapViewMode.SHOW)
            widgetOperationConfirm.setButtonOkText(R.string.activity_device_button_start_clean)
        } else {
            // Any other case leaves editing entirely. In smart partition mode the smart area is
            // hidden during spot, region, drawing or manual tasks and redrawn otherwise.
            if (editMode == ManualControlMode.SMART_PARTITION) {
                val state = viewModel.containerRef?.get()?.stateSubject?.value

                if (state == DeviceState.SWEEP_SPOT || state == DeviceState.SWEEP_SPOT_PAUSED
                    || state == DeviceState.REGION_SWEEP || state == DeviceState.REGION_SWEEP_PAUSED
                    || state == DeviceState.DRAWING_SWEEP || state == DeviceState.DRAWING_SWEEP_PAUSED
                    || state == DeviceState.MANUAL_MOVE
                ) {
                    mapView.hideSmartAreaLayer()
                } else {
                    // With no map data the redraw is skipped, and the reset below still runs.
                    viewModel.containerRef?.get()?.deviceStore?.mapData?.let {
                        mapView.showSmartArea(it.bounds, RedrawMode.Normal)
                    }
                }
            }

            updateOperationWidgetVisibility(false)

            mapView.clearSpotTarget()
            editMode = ManualControlMode.NONE
            widgetVacuumImageControlPanel.applyControlMode(ControlMode.NONE)

            val state = viewModel.containerRef?.get()?.stateSubject?.value
            if (state == DeviceState.SWEEPING_PAUSED || state == DeviceState.SWEEPING) {
                mapView.clearSmartArea()
            } else if (state == DeviceState.SMART_SWEEP_PAUSE || state == DeviceState.SMART_SWEEP) {
                if (widgetVacuumImageControlPanel.getControlMode() == ControlMode.NONE) {
                    viewModel.notifyMapChanged()
                }
            }

            mapView.resetSmartArea()
            mapView.setShowSmartAreaCleanOrder(false)
            mapView.setMapGestureMode(MapGestureMode.NORMAL)
            mapView.setVirtualWallEditMode(VirtualWallEditMode.NONE)
            mapView.clearVirtualWalls()
            mapView.setRegionEditMode(MapViewMode.NONE)
            mapView.resetRegions()
            mapView.setLayersVisible(true)
            mapView.setDrawingTrackEnabled(false)
            mapView.enableDrawingTrack()
            mapView.setDrawingTrackState(true)

            widgetDeviceState.visibility = View.VISIBLE
            widgetVacuumImageControlPanel.visibility = View.GONE
            widgetFanMode.visibility = View.VISIBLE
            widgetSweepDirection.visibility = View.VISIBLE
            widgetVacuumMopMode.visibility = if (viewModel.isWaterBoxSupported) View.VISIBLE else View.GONE
            widgetVacuumInfo.visibility = View.VISIBLE
            widgetVacuumFeatureState.refreshVisibility()
            imageLoadMap.visibility = View.VISIBLE

            val name = viewModel.containerRef?.get()?.device?.deviceName
                ?: getString(R.string.activity_device_center_default_device_name)
            toolbar.setTitle(name)

            widgetVacuumOperation.refreshButtonState()
            widgetOperationConfirm.setButtonCancelText(android.R.string.cancel)
        }
    }

  /**
   * Flips the more-function panel with a slide, then sets the button icon from the new visibility.
   * Only INVISIBLE counts as hidden here: any other value, GONE included, leads to the hide
   * branch, so the panel's layout starts it INVISIBLE.
   */
  override fun toggleMoreFunction() {
    if (widgetMoreFunction.visibility == View.INVISIBLE) {
      widgetMoreFunction.startAnimation(showAnimation)
      widgetMoreFunction.visibility = View.VISIBLE
    } else {
      widgetMoreFunction.startAnimation(hideAnimation)
      widgetMoreFunction.visibility = View.INVISIBLE
    }

    when {
      widgetMoreFunction.visibility == View.INVISIBLE -> {
        widgetVacuumOperation.setMoreFuncImageResource(R.mipmap.activity_device_more_func)
      }
      widgetMoreFunction.visibility == View.VISIBLE -> {
        widgetVacuumOperation.setMoreFuncImageResource(R.mipmap.activity_device_more_func_hight)
      }
      else -> {
      }
    }

    // Opening or closing the panel also closes the three settings popups.
    widgetFanMode.setSettingVisibility(false)
    widgetSweepDirection.setSettingVisibility(false)
    widgetVacuumMopMode.setSettingVisibility(false)
  }

  /**
   * Enters SWEEP_AREA in the SHOW view with sweeping regions shown; onEditClicked later switches
   * to the SWEEP edit view. The first-time guide skips the checks, which cover updates,
   * connectivity, dyeing and a map of non-zero size.
   */
  override fun startRegionSweep() {
    val isStandardModel = FeatureFlags.getLazyInstance().isStandardModel
    if (isStandardModel && !AreaUnitConfigHolder.getLazyInstance().regionGuideShown) {
      guideWidget.setDelegate(WeakReference(this))
      guideWidget.showRegionGuide()
      guideWidget.visibility = View.VISIBLE
    } else {
      if (viewModel.deviceStateSubject.value === DeviceState.FIRMWARE_UPDATING) {
        AppUtils.showWarning(
          this,
          R.string.activity_device_warning_firmware_updating_forbid_operating
        )
        return
      }

      if (viewModel.deviceStateSubject.value === DeviceState.SPEECH_UPDATING) {
        AppUtils.showWarning(
          this,
          R.string.activity_device_warning_voice_updating_forbid_operating
        )
        return
      }

      if (viewModel.deviceStateSubject.value === DeviceState.OFFLINE) {
        AppUtils.showWarning(this, R.string.warning_device_is_offline)
        return
      }

      if (viewModel.deviceStateSubject.value === DeviceState.CONNECTING) {
        AppUtils.showWarning(this, R.string.warning_device_is_offline)
        return
      }

      if (viewModel.isDyeingFlag) {
        AppUtils.showWarning(this, R.string.activity_device_warning_edit_region_disabled)
        return
      }

      val isolatedNull = viewModel.robotPoseRef?.get()?.mapSize
      if (isolatedNull == null || isolatedNull.x == 0 || isolatedNull.y == 0) {
        AppUtils.showWarning(this, R.string.activity_device_warning_region_clean_no_map)
        return
      }
    }
    toggleMoreFunction()
    updateOperationWidgetVisibility(true)
    widgetOperationConfirm.setButtonOkText(R.string.activity_device_button_start_clean)
    widgetVacuumInfo.visibility = View.GONE
    widgetFanMode.visibility = View.GONE
    widgetSweepDirection.visibility = View.GONE
    widgetVacuumMopMode.visibility = View.GONE
    widgetDeviceState.visibility = View.GONE
    widgetVacuumFeatureState.visibility = View.GONE
    imageLoadMap.visibility = View.GONE
    toolbar.setTitle(R.string.activity_device_title_region_sweep)
    editMode = ManualControlMode.SWEEP_AREA
    widgetVacuumImageControlPanel.visibility = View.VISIBLE
    widgetVacuumImageControlPanel.applyControlMode(
      ControlMode.REGION_NON_CHOSEN,
      MapViewMode.SHOW,
      editMode
    )
    mapView.setShowSweepingRegion(true)
    mapView.setMapGestureMode(MapGestureMode.REGION_SWEEP)
    mapView.setRegionEditMode(MapViewMode.SHOW)
  }

  /**
   * Called when a guide page ends: hides and clears the guide and records that guide as shown, so
   * the next start of that feature runs its checks instead. Steps 5 and 6 both mark the skill
   * guide. Unknown steps only hide the guide.
   */
  override fun onStep(step: Int) {
    guideWidget.visibility = View.GONE
    guideWidget.clearPage()
    when (step) {
      5 -> {
        AreaUnitConfigHolder.getLazyInstance().useSkillGuideShown = true
      }
      6 -> {
        AreaUnitConfigHolder.getLazyInstance().useSkillGuideShown = true
      }
      7 -> {
        AreaUnitConfigHolder.getLazyInstance().spotGuideShown = true
      }
      8 -> {
        AreaUnitConfigHolder.getLazyInstance().regionGuideShown = true
      }
      9 -> {
        AreaUnitConfigHolder.getLazyInstance().drawGuideShown = true
      }
      10 -> {
        AreaUnitConfigHolder.getLazyInstance().smartPartitionGuideShown = true
      }
      11 -> {
        AreaUnitConfigHolder.getLazyInstance().virtualWallGuideShown = true
      }
      12 -> {
        AreaUnitConfigHolder.getLazyInstance().forbiddenGuideShown = true
      }
      13 -> {
        AreaUnitConfigHolder.getLazyInstance().manualSweepGuideShown = true
      }
      14 -> {
        AreaUnitConfigHolder.getLazyInstance().loadMapGuideShown = true
        // Step 14, the map-load guide, also opens the favorite-map popup the load button would
        // have opened.
        activePopup = ManualControlController.Factory(this@DeviceActivity)
          .create(
            viewModel.favoriteMapNames,
            this
          )
      }
      else -> {

      }
    }
  }

  /**
   * Refused while isRadicalTracking is true, during voice or firmware updates, and while offline
   * or connecting.
   */
  override fun onFanModeSelected(mode: FanMode) {
    if (viewModel.isRadicalTracking()) {
      AppUtils.showWarning(
        this@DeviceActivity,
        R.string.activity_random_try_warning_no_operate_permission
      )
      return
    }

    if (viewModel.deviceStateSubject.value === DeviceState.SPEECH_UPDATING) {
      AppUtils.showWarning(
        this@DeviceActivity,
        R.string.activity_device_warning_voice_updating_forbid_operating
      )
      return
    }

    if (viewModel.deviceStateSubject.value === DeviceState.FIRMWARE_UPDATING) {
      AppUtils.showWarning(
        this@DeviceActivity,
        R.string.activity_device_warning_firmware_updating_forbid_operating
      )
      return
    }

    if (viewModel.deviceStateSubject.value === DeviceState.OFFLINE ||
      viewModel.deviceStateSubject.value === DeviceState.CONNECTING
    ) {
      AppUtils.showWarning(
        this@DeviceActivity,
        R.string.warning_device_is_offline
      )
      return
    }

    // The widget is updated before the command is sent, so the choice shows without waiting for
    // the device.
    dialog?.dismiss()
    widgetFanMode.setFanMode(mode)
    viewModel.setWorkMode(mode)
  }

  /**
   * Closes the settings popups and the more-function panel, animating the panel only when it is
   * visible, then refreshes the operation buttons.
   */
  override fun onDrawingCleared() {
    widgetFanMode.setSettingVisibility(false)
    widgetSweepDirection.setSettingVisibility(false)
    widgetVacuumMopMode.setSettingVisibility(false)

    if (widgetMoreFunction.visibility == View.VISIBLE) {
      widgetMoreFunction.startAnimation(hideAnimation)
      widgetMoreFunction.visibility = View.INVISIBLE
    }

    widgetVacuumOperation.refreshButtonState()
  }

  /**
   * Refused while a cleaning task runs; paused tasks may enter. Unlike the map editors, manual
   * control keeps the info and mode widgets visible.
   */
  override fun startManualControl() {
    if (viewModel.deviceStateSubject.value == DeviceState.SWEEPING ||
      viewModel.deviceStateSubject.value == DeviceState.SMART_SWEEP ||
      viewModel.deviceStateSubject.value == DeviceState.SWEEP_SPOT ||
      viewModel.deviceStateSubject.value == DeviceState.DRAWING_SWEEP ||
      viewModel.deviceStateSubject.value == DeviceState.REGION_SWEEP ||
      viewModel.deviceStateSubject.value == DeviceState.AUTO_EXPLORING ||
      viewModel.deviceStateSubject.value == DeviceState.EDGE_SWEEPING
    ) {
      AppUtils.showWarning(
        this@DeviceActivity,
        R.string.activity_device_manual_control_tip
      )
      return
    }

    // The manual sweep guide opens over the screen for this flag, but it does not stop entry.
    if (FeatureFlags.getLazyInstance().isLambot) {
      val isNeedShowGuide =
        !AreaUnitConfigHolder.getLazyInstance().manualSweepGuideShown
      if (isNeedShowGuide) {
        guideWidget.setDelegate(WeakReference(this))
        guideWidget.showManualSweepGuide()
        guideWidget.visibility = View.VISIBLE
      }
    }

    toggleMoreFunction()
    showManualControl(true)
    widgetDeviceState.setManualControl(ManualControlMode.MANUAL_CONTROL)
    toolbar.setTitle(R.string.activity_device_manual_control_title)
    editMode = ManualControlMode.MANUAL_CONTROL
    mapView.setMapGestureMode(MapGestureMode.MANUAL_CONTROL)
    widgetFanMode.visibility = View.VISIBLE
    widgetSweepDirection.visibility = View.VISIBLE
    widgetVacuumMopMode.visibility = View.VISIBLE
    widgetVacuumInfo.visibility = View.VISIBLE
    widgetDeviceState.visibility = View.VISIBLE
    widgetVacuumFeatureState.visibility = View.VISIBLE
    imageLoadMap.visibility = View.VISIBLE
  }


    /**
     * Add starts a new item for the current editor: the virtual wall layer is cleared,
     * FORBIDDEN_AREA sets the region type to FORBIDDEN and marks a region chosen, SWEEP_AREA sets
     * SWEEP, and the door editor clears its doors.
     */
    override fun onAddClicked() {
        if (!this@DeviceActivity::mapView.isInitialized) {
            return
        }
        if (editMode == ManualControlMode.VIRTUAL_WALL) {
            mapView.clearVirtualWallLayer()
        } else if (editMode == ManualControlMode.FORBIDDEN_AREA) {
            var regionType = RegionType.SWEEP
            if (editMode == ManualControlMode.SWEEP_AREA) {
                regionType = RegionType.SWEEP
            } else {
                regionType = RegionType.FORBIDDEN
            }
            mapView.setRegionType(regionType)
            widgetVacuumImageControlPanel.applyControlMode(ControlMode.REGION_CHOSEN, manualControlMode = editMode)
        } else if (editMode == ManualControlMode.SWEEP_AREA) {
            var regionType = RegionType.SWEEP
            if (editMode == ManualControlMode.SWEEP_AREA) {
                regionType = RegionType.SWEEP
            } else {
                regionType = RegionType.FORBIDDEN
            }
            mapView.setRegionType(regionType)
        } else if (editMode == ManualControlMode.SMART_PARTITION) {
            var currentMode = widgetVacuumImageControlPanel.getControlMode()
            if (currentMode == ControlMode.SMART_PARTITION_EDIT) {
                mapView.clearSmartDoors()
            }
        }
    }

    /**
     * 开始编辑虚拟墙
     */
    override fun startVirtualWallEdit() {
        // The checks run unless the first-time guide is shown on a standard model.
        val bCloudService = AppConfig.instance.isStandardModel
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
            // An edit already in progress blocks entering virtual wall editing.
            if (viewModel.isEditing) {
                AppUtils.showMessage(this, R.string.activity_device_warning_editing_vwall_disabled)
                return
            }
            val mapData = viewModel.mapRef?.get()
            val mapSize = mapData?.mapSize
            if (mapSize == null || mapSize.x == 0 || mapSize.y == 0) {
                AppUtils.showMessage(this, R.string.activity_device_warning_edit_vwall_no_map)
                return
            }
        } else {
            guideWidget.setDelegate(WeakReference(this))
            guideWidget.showVWallGuide()
            guideWidget.visibility = View.VISIBLE
        }

        toggleMoreFunction()
        updateOperationWidgetVisibility(true)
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

    /**
     * The device reports a fan mode; the icon is chosen as SILENCE 1, NORMAL 2, HIGH 3, FULL 4,
     * and any other mode falls back to the NORMAL icon. The same bitmap goes to the panel and the
     * map.
     */
    override fun onFanModeChanged(mode: FanMode) {
        widgetFanMode.setFanMode(mode)
        var bitmap: Bitmap
        if (mode == FanMode.NORMAL) {
            bitmap = BitmapFactory.decodeResource(resources, R.mipmap.activity_device_fan_mode_2)
        } else if (mode == FanMode.SILENCE) {
            bitmap = BitmapFactory.decodeResource(resources, R.mipmap.activity_device_fan_mode_1)
        } else if (mode == FanMode.HIGH) {
            bitmap = BitmapFactory.decodeResource(resources, R.mipmap.activity_device_fan_mode_3)
        } else if (mode == FanMode.FULL){
            bitmap = BitmapFactory.decodeResource(resources, R.mipmap.activity_device_fan_mode_4)
        } else {
            bitmap = BitmapFactory.decodeResource(resources, R.mipmap.activity_device_fan_mode_2)
        }
        widgetVacuumImageControlPanel.setSweepFanMode(bitmap)
        mapView.setSweepFanMode(bitmap)
    }

    /**
     * Opening the fan settings closes the other two popups and the more-function panel, and resets
     * the more-function icon.
     */
    override fun onFanModeSettingShown() {
        // 选中的图标复原
        widgetVacuumMopMode.setSettingVisibility(false)
        widgetSweepDirection.setSettingVisibility(false)
        if (widgetMoreFunction.visibility == View.VISIBLE) {
            widgetMoreFunction.startAnimation(hideAnimation)
            widgetMoreFunction.visibility = View.INVISIBLE
        }
        widgetVacuumOperation.setMoreFuncImageResource(R.mipmap.activity_device_more_func)
    }

    /**
     * true enters area labelling and shows the selected area's fan and mop modes, NORMAL when
     * unset; false goes back to choosing areas. Either way the config popup closes and the confirm
     * bar returns.
     */
    override fun onDrawingEnabledChanged(enabled: Boolean) {
        if (enabled) {
            widgetVacuumImageControlPanel.applyControlMode(
                ControlMode.SMART_PARTITION_AREA_LABEL
            )
            var fanMode = mapView.getSelectedAreaFanMode()
            if(null == fanMode){
                fanMode = FanMode.NORMAL
            }
            var mopMode = mapView.getSelectedAreaMopMode()
            if(null == mopMode){
                mopMode = MopMode.NORMAL
            }
            widgetVacuumImageControlPanel.setSmartAreaFanMode(fanMode)
            widgetVacuumImageControlPanel.setSmartAreaMopMode(mopMode)
        } else {
            widgetVacuumImageControlPanel.applyControlMode(ControlMode.SMART_PARTITION_AREA_CHOOSE)
        }
        widgetVacuumSmartPartitionAreaConfig.visibility = View.GONE
        widgetOperationConfirm.visibility = View.VISIBLE
    }

    /**
     * Switches to RECLAC first so onSaveClicked takes its recalculation branch, which checks the
     * device state.
     */
    override fun onRecalcClicked() {
        widgetVacuumImageControlPanel.applyControlMode(
            ControlMode.SMART_PARTITION_RECLAC
        )
        onSaveClicked()
    }



    /**
     * Refused while isReadOnly is true. The checks run in order, so a spot clean wins over the
     * other warnings and an offline device with unsupported firmware gets the firmware message.
     * Only when all pass is the direction sent and shown.
     */
    override fun onSweepDirectionSelected(direction: SweepDirection) {
        if (viewModel.isReadOnly()) {
            AppUtils.showWarning(this, R.string.activity_random_try_warning_no_operate_permission)
            return
        }

        when {
            viewModel.deviceStateSubject.value == DeviceState.SWEEP_SPOT ||
                viewModel.deviceStateSubject.value == DeviceState.SWEEP_SPOT_PAUSED -> {
                AppUtils.showWarning(this, R.string.activity_device_warning_unable_set_sweep_direction_at_spot_clean)
            }

            viewModel.deviceStateSubject.value == DeviceState.SPEECH_UPDATING -> {
                AppUtils.showWarning(this, R.string.activity_device_warning_voice_updating_forbid_operating)
            }

            viewModel.deviceStateSubject.value == DeviceState.FIRMWARE_UPDATING -> {
                AppUtils.showWarning(this, R.string.activity_device_warning_firmware_updating_forbid_operating)
            }

            // Owners get an upgrade button leading to the update screen; other users only see a
            // warning.
            !viewModel.isFirmwareSupported() -> {
                val isOwner = viewModel.controllerRef?.get()?.isDefaultDevice() ?: false
                if (isOwner) {
                    AppUtils.showDialogWithButtons(
                        this,
                        R.string.activity_device_warning_drawing_sweep_firmware_require_for_owner,
                        R.string.button_upgrade, R.string.button_cancel,
                        DialogInterface.OnClickListener { di, which ->
                            onFirmwareUpgradeConfirmed(di, which)
                        },
                        DialogInterface.OnClickListener { di, which ->
                            onDialogIgnore6(di, which)
                        }
                    )
                } else {
                    AppUtils.showWarning(this, R.string.activity_device_warning_drawing_sweep_firmware_require_for_user)
                }
            }

            viewModel.deviceStateSubject.value == DeviceState.OFFLINE ||
                viewModel.deviceStateSubject.value == DeviceState.CONNECTING -> {
                AppUtils.showWarning(this, R.string.warning_device_is_offline)
            }

            else -> {
                viewModel.setDirection(direction)
                widgetSweepDirection.setSweepDirection(direction)
            }
        }
    }

    /**
     * Stores the fan mode on the selected area and closes the config popup, bringing the confirm
     * bar back.
     */
    override fun onSmartAreaFanModeSelected(mode: FanMode) {
        mapView.setSelectedAreaFanMode(mode)
        widgetVacuumImageControlPanel.setSmartAreaFanMode(mode)
        widgetVacuumSmartPartitionAreaConfig.setVisibility(View.GONE)
        widgetOperationConfirm.setVisibility(View.VISIBLE)
    }

    /**
     * The first-time guide skips the state checks, but not the map check below.
     */
    override fun startSmartPartition() {
        val isEurope = FeatureFlags.getLazyInstance().isStandardModel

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

                viewModel.deviceStateSubject.value == DeviceState.FIRMWARE_UPDATING -> {
                    AppUtils.showWarning(this, R.string.activity_device_warning_firmware_updating_forbid_operating)
                    return
                }

                viewModel.deviceStateSubject.value == DeviceState.SPEECH_UPDATING -> {
                    AppUtils.showWarning(this, R.string.activity_device_warning_voice_updating_forbid_operating)
                    return
                }

                viewModel.deviceStateSubject.value == DeviceState.OFFLINE ||
                    viewModel.deviceStateSubject.value == DeviceState.CONNECTING -> {
                    AppUtils.showWarning(this, R.string.warning_device_is_offline)
                    return
                }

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

        // A null map, or one with zero width or height, stops here, since null from the let is not
        // false. Example: a 0×100 map gives true and warns; 200×100 gives false and continues.
        if (viewModel.mapDataRef?.get()?.mapSize?.let { it.x == 0 || it.y == 0 } != false) {
            AppUtils.showWarning(this, R.string.activity_device_warning_smart_partition_no_map)
            return
        }

        toggleMoreFunction()
        updateOperationWidgetVisibility(true)
        editMode = ManualControlMode.SMART_PARTITION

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

        mapView.showAllLayers()

        dialog?.dismiss()
        val progressDialog = ProgressDialog.Builder(this).create()

        // The progress dialog is handed to the two callback objects together with this activity.
        disposables.add(
            viewModel.getDyeingMapData().observeOn(AndroidSchedulers.mainThread()).subscribeBy(
                SmartPartitionErrorCallback(progressDialog, this@DeviceActivity),
                ShowSmartPartitionCallback(progressDialog, this@DeviceActivity)
            )
        )

        // Door properties are requested alongside the dyeing map.
        loadSmartPartitionProperties()
    }

    /**
     * Keeps the panel's chosen state in step with the map's region edit mode and the current
     * editMode.
     */
    override fun onTrackEditEnabledChanged(enabled: Boolean) {
        widgetVacuumImageControlPanel.applyControlMode(
            if (enabled) ControlMode.REGION_CHOSEN else ControlMode.REGION_NON_CHOSEN,
            mapView.getRegionEditMode(),
            editMode
        )
    }

    /**
     * Checks trial access, the robot connection and the state, then sends one move per type: 0
     * forward, 1 left, 2 right, 3 backward. Other values send nothing, and isStart goes only to
     * the turns.
     */
    override fun onSteering(type: Int, x: Double, y: Double, isStart: Boolean) {
        if (viewModel.controllerRef?.get()?.device?.isTrialViewOnly() == true) {
            AppUtils.showWarning(this, R.string.activity_random_try_warning_no_operate_permission)
            return
        }

        val connectionController = viewModel.controllerRef?.get()
        if (connectionController != null &&
            !connectionController.isRobotConnected &&
            !viewModel.isMigrationNeeded()
        ) {
            AppUtils.showWarning(this, R.string.warning_mqtt_connection_error)
            return
        }

        when (viewModel.deviceStateSubject.value ?: return) {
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
                when (type) {
                    0 -> controller?.moveForward(x, y)
                    1 -> controller?.turnLeft(x, y, isStart)
                    2 -> controller?.turnRight(x, y, isStart)
                    3 -> controller?.moveBackward(x, y)
                }
            }
        }
    }

    /**
     * The wheel of SDP models: the same moves as the manual-control wheel.
     */
    override fun onDirection(direction: Int, x: Double, y: Double, isStart: Boolean) {
        onSteering(direction, x, y, isStart)
    }

    //Title part
    override fun onTitleBarAction(element: TitleBarPart) {
        // BACK closes the screen; RIGHT_BUTTON_TWO opens settings with request code 1, whose
        // result may ask for a map clear (see onActivityResult).
        when {
            element === TitleBarPart.BACK -> finish()
            element === TitleBarPart.RIGHT_BUTTON_TWO ->
                viewModel.getDeviceRef()?.get()?.getDevice()?.deviceId?.let {
                    Intent(this, DeviceSettingActivity::class.java).apply {
                        putExtra("INTENT.INTENT_DEVICE_ID", viewModel.getDeviceRef()?.get()?.getDevice()?.deviceId)
                        startActivityForResult(
                            this,
                            1
                        )
                    }
                }

            // Share: renders the current map into a bitmap and passes it to ShareActivity. Nothing
            // happens without a device id, and a missing map returns from this method.
            element === TitleBarPart.RIGHT_BUTTON_ONE -> {
                val dynamicMap = viewModel.getMapDataRef()?.get()
                viewModel.getDeviceRef()?.get()?.getDevice()?.deviceId?.let {
                    if (dynamicMap == null) {
                        return
                    }
                    val deviceStore = viewModel.getDeviceRef()?.get()?.getDeviceStore()
                    val stateSubject = viewModel.getDeviceRef()?.get()?.getStateSubject()
                    var virtualMap: MapData? = null
                    // The dyeing map is drawn only in sweep mode and outside spot, region, drawing
                    // and manual tasks.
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
                            virtualMap = deviceStore?.dyeingMapData
                        }
                    }
                    // Smart areas are drawn in sweep mode during a smart sweep, or during plain
                    // sweeping; otherwise none.
                    val smartSweepArea =
                        if (viewModel.isSweepMode() && (stateSubject?.value == DeviceState.SMART_SWEEP ||
                                    stateSubject?.value == DeviceState.SMART_SWEEP_PAUSE)
                        ) {
                            deviceStore?.smartSweeping
                        } else if (stateSubject?.value == DeviceState.SWEEPING ||
                            stateSubject?.value == DeviceState.SWEEPING_PAUSED

                        ) {
                            deviceStore?.smartSweeping
                        } else {
                            null
                        }

                    val regions = deviceStore?.regions
                    val forbiddenRegionList = ArrayList<RegionModel>()
                    regions?.forEach { region ->
                        if (region.type == RegionType.FORBIDDEN || region.type == RegionType.MOP_FORBIDDEN) {
                            forbiddenRegionList.add(region)
                        }
                    }
                    // During a region sweep all stored regions are drawn; otherwise only forbidden
                    // and mop-forbidden ones.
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
                        dock = deviceStore?.dock,
                        virtualWalls = deviceStore?.virtualWall,
                        regions = pausedRegionList,
                        robotTracks = deviceStore?.robotrackCache?.getTracks(),
                        isWatermark = false,
                        smartSweepArea = smartSweepArea,
                        isDrawingMapVisible = (virtualMap != null)
                    )
                    if (bitmap == null) {
                        AppUtils.showWarning(this, R.string.activity_device_warning_unable_to_share)
                        return
                    }
                    // The bitmap goes through TransientStore under "SHARE_BITMAP" rather than
                    // inside the Intent.
                    TransientStore.put("SHARE_BITMAP", bitmap)
                    Intent(this, ShareActivity::class.java).apply {
                        putExtra("INTENT.INTENT_DEVICE_ID", viewModel.getDeviceRef()?.get()?.getDevice()?.deviceId)
                        // The area defaults to 0 when unknown; the duration is sent as text and
                        // reads "null" when absent.
                        putExtra(
                            "AREA",
                            UnitConverter.convertArea(
                                viewModel.getAreaSubject()?.value ?: 0
                            ).toString()
                        )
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
     * Opening the sweep settings closes the fan and mop popups and the more-function panel.
     */
    override fun onSweepSettingRequested() {
        widgetFanMode.setSettingVisibility(false)
        widgetVacuumMopMode.setSettingVisibility(false)
        if (widgetMoreFunction.visibility == View.VISIBLE) {
            widgetMoreFunction.startAnimation(hideAnimation)
            widgetMoreFunction.visibility = View.INVISIBLE
        }
        widgetVacuumOperation.setMoreFuncImageResource(R.mipmap.activity_device_more_func)
    }

    /**
     * When isFirmwareBelowTarget is true the action goes on: the panel hides, buttons refresh and
     * sensors refresh. Otherwise a firmware prompt: owners may open the update screen, others only
     * acknowledge.
     */
    override fun checkFirmwareUpdate() {
        if (viewModel.isFirmwareBelowTarget()) {
            widgetMoreFunction.visibility = View.INVISIBLE
            widgetVacuumOperation.refreshButtonState()
            viewModel.refreshSensors()
        } else {
            val isOwner = viewModel.getContainerRef()?.get()?.isDefaultDevice() ?: false
            if (isOwner) {
                AlertDialog.Builder(this).setMessage(R.string.warning_firmware_update_owner)
                        .setNegativeButton(android.R.string.cancel, { di, i -> })
                        .setPositiveButton(android.R.string.ok,
                                { di, i -> onFirmwareOutdatedConfirmed(di, i) }
                        ).show()
            } else {
                AlertDialog.Builder(this).setMessage(R.string.warning_firmware_update_user)
                        .setPositiveButton(android.R.string.ok, { _, _ ->  })
                        .show()
            }
        }
    }

    /**
     * Stores the mop mode on the selected area and closes the config popup.
     */
    override fun onSmartAreaMopModeSelected(mode: MopMode) {
        mapView.setSelectedAreaMopMode(mode)
        widgetVacuumImageControlPanel.setSmartAreaMopMode(mode)

        widgetVacuumSmartPartitionAreaConfig.visibility = View.GONE
        widgetOperationConfirm.visibility = View.VISIBLE
    }

    override fun onMopModeSettingsOpened() {
        widgetFanMode.setSettingVisibility(false)
        widgetSweepDirection.setSettingVisibility(false)
        if (widgetMoreFunction.visibility == View.VISIBLE) {
            widgetMoreFunction.startAnimation(hideAnimation)
            widgetMoreFunction.visibility = View.INVISIBLE
        }
        widgetVacuumOperation.setMoreFuncImageResource(R.mipmap.activity_device_more_func)
    }

    /**
     * Area mop settings need an idle, charging or fully charged device; the config popup opens in
     * MOP_MODE and hides the confirm bar until a mode is chosen.
     */
    override fun onMopModeClicked() {
        val state = viewModel.deviceStateSubject.value
        if (!(state == DeviceState.IDLE || state == DeviceState.CHARGING || state == DeviceState.BATTERY_FULL)) {
            AppUtils.showAlertDialog(this, R.string.activity_device_warning_edit_smart_partition_not_allowed)
            return
        }
        if (::widgetVacuumSmartPartitionAreaConfig.isInitialized) {
            widgetVacuumSmartPartitionAreaConfig.visibility = View.VISIBLE
            widgetVacuumSmartPartitionAreaConfig.applyPartitionMode(PartitionMode.MOP_MODE)
        }
        if (::widgetOperationConfirm.isInitialized) {
            widgetOperationConfirm.visibility = View.GONE
        }
    }

    /**
     * Request code 1 is the settings screen from onTitleBarAction, 2 the image picker from
     * onUploadPictureClicked.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            1 -> {
                // A true clear_map extra resets the map selection through the UI-thread
                // clearMapSelection path.
                if (data?.getBooleanExtra("com.dorrinia.robohome.android.intent.clear_map", false) == true) {
                    clearMapSelection(false)
                }
            }
            2 -> {
                if (resultCode == Activity.RESULT_OK) {
                    var success = data?.data?.let {
                        contentResolver.openInputStream(it)?.use { stream ->
                            val srcData = stream.readBytes()
                            // The image is decoded down to fit a square as wide as the map view; a
                            // missing stream or undecodable data counts as failure.
                            val maxSize = mapView.width
                            val bitmap = BitmapDecoder.decodeSampledBitmap(srcData, maxSize, maxSize)
                            if (bitmap != null) {
                                mapView.setDrawingPicture(bitmap)
                                true
                            } else {
                                false
                            }
                        }
                    } ?: false

                    // Success switches to picture mode and relabels OK, so confirmOperation then
                    // uploads the picture; failure leaves picture mode off and shows a toast.
                    if (success) {
                        mapView.setIsDrawingWithPicture(true)
                        widgetVacuumImageControlPanel.applyControlMode(ControlMode.DRAWING_SWEEP_PICTURE)
                        widgetOperationConfirm.setButtonOkText(R.string.activity_account_button_upload_avatar)
                    } else {
                        mapView.setIsDrawingWithPicture(false)
                        Toast.makeText(this, R.string.activity_device_warning_failed_to_parse_image_data, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    override fun onClick(v: View?) {
        if (v != null) {
            when (v.id) {
                // The load-map button shows its guide once on standard models and afterwards opens
                // the favorite-map popup.
                R.id.image_load_map -> {
                    if (FeatureFlags.getInstance().isStandardModel &&
                            !AppConfigUtil.getInstance().loadMapGuideShown) {
                        guideWidget.setDelegate(WeakReference(this))
                        guideWidget.showLoadMapGuide()
                        guideWidget.visibility = View.VISIBLE
                    } else {
                        activePopup =
                            ManualControlController.Builder(this).create(viewModel.getFavoriteMapNames(), this)
                    }
                }
                // Taps on the root close the popups and the more-function panel; each widget is
                // checked for initialization first.
                R.id.constraint_device_root -> {
                    if (::widgetFanMode.isInitialized) {
                        widgetFanMode.setSettingVisibility(false)
                    }
                    if (::widgetSweepDirection.isInitialized) {
                        widgetSweepDirection.setSettingVisibility(false)
                    }
                    if (::widgetMoreFunction.isInitialized) {
                        if (widgetMoreFunction.visibility == View.VISIBLE) {
                            widgetMoreFunction.startAnimation(hideAnimation)
                            widgetMoreFunction.visibility = View.INVISIBLE
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // The view fields are bound from the layout before anything reads them; most other
        // handlers assume they are set.
        val binding = DeviceActivityBinding.inflate(layoutInflater)

        setContentView(binding.root)

        toolbar = binding.toolbar
        guideWidget = binding.guideWidget
        imageMapBackground = binding.mapBackgroundImage
        widgetVacuumOperation = binding.vacuumOperationWidget
        widgetDeviceState = binding.deviceStateWidget
        widgetDeviceDisinfection = binding.deviceSweepingWidget
        widgetFanMode = binding.fanModeWidget
        widgetSweepDirection = binding.sweepDirectionWidget
        imageLoadMap = binding.loadMapImage
        widgetSdpOperation = binding.sdpOperationWidget
        widgetOperationConfirm = binding.operationConfirmWidget
        widgetManualControlWidget = binding.manualControlWidget
        widgetMoreFunction = binding.moreFunctionWidget
        widgetVacuumFeatureState = binding.featureStateWidget
        mapView = binding.mapView
        widgetVacuumInfo = binding.vacuumInfoWidget
        widgetVacuumImageControlPanel = binding.imageControlPanel
        widgetVacuumMopMode = binding.mopModeWidget
        widgetVacuumSmartPartitionAreaConfig = binding.smartPartitionAreaConfigWidget

        // The light theme hides the background image and uses a white root.
        if (AppConfig.instance.isLightTheme) {
            imageMapBackground.visibility = View.INVISIBLE
            binding.root.setBackgroundColor(Color.WHITE)
        }


        binding.root.setOnClickListener(this@DeviceActivity)
        imageLoadMap.setOnClickListener(this@DeviceActivity)

        // The view model gets this activity only through weak references.
        viewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)
        viewModel.setDelegate(WeakReference(this@DeviceActivity))
        viewModel.setStateDelegate(WeakReference(this@DeviceActivity))

        toolbar.setDelegate(this@DeviceActivity)

        // The device id comes from the intent, else from saved state; an empty value or no id at
        // all finishes the activity.
        if (intent.hasExtra(INTENT_DEVICE_ID)) {
            intent.getStringExtra(INTENT_DEVICE_ID)?.let {
                viewModel.selectDevice(it)
            } ?: finish()

        } else {
            if (savedInstanceState != null && savedInstanceState.containsKey(INTENT_DEVICE_ID)) {
                savedInstanceState.getString(INTENT_DEVICE_ID)?.let {
                    viewModel.selectDevice(it)
                } ?: finish()
            } else {
                finish()
            }
        }


        val view_name: String? = viewModel.selectedDevice?.get()?.device?.deviceName
        if (view_name != null) {
            toolbar.setTitle(view_name)
        }

        // For this AppConfig flag the disinfection widget is shown only for the R5_BK_2 model.
        if (AppConfig.instance.isSumec) {
            var isR5BK2 = false
            viewModel.selectedDevice?.get()?.device?.let {
                isR5BK2 = it.modelId == R5Model.R5_BK_2.id
            }

            if (isR5BK2) {
                widgetDeviceDisinfection.visibility = View.VISIBLE
            }
        }

        // Both slides last 200 ms; toggleMoreFunction and the popup handlers start them.
        showAnimation.repeatMode = Animation.REVERSE
        showAnimation.duration = 200

        hideAnimation.repeatMode = Animation.REVERSE
        hideAnimation.duration = 200

        // The skill guide is shown on first use on standard models; onStep step 5 or 6 records it.
        if (AppConfig.instance.isStandardModel && !AppConfigUtil.instance.useSkillGuideShown) {
            guideWidget.setDelegate(WeakReference(this))
            guideWidget.clearPage()
            guideWidget.showUseSkillGuide()
            guideWidget.visibility =View.VISIBLE
        }

        //region 设备状态
        disposables.add(viewModel.observeDeviceState().observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = getErrorHandler()) {
                    // Drawing tracks are hidden while auto exploring and shown in every other
                    // state.
                    if (it == DeviceState.AUTO_EXPLORING_PAUSED || it == DeviceState.AUTO_EXPLORING) {
                        mapView.setDrawingTrackVisible(false)
                    } else {
                        mapView.setDrawingTrackVisible(true)
                    }
                    // Live-map devices refresh the map at once on a smart sweep or sweeping state
                    // and then every 90 s.
                    if (viewModel.isLiveMapSupported() && (it == DeviceState.SMART_SWEEP || it == DeviceState.SMART_SWEEP_PAUSE || it == DeviceState.SWEEPING || it == DeviceState.SWEEPING_PAUSED)
                    ) {
                        // Every sweeping state emission starts a new 90-second subscription; the
                        // one stored earlier is passed to dispose() before being replaced, so repeated
                        // emissions do not pile up refresh timers.
                        if (mapDisposable != null) {
                            mapDisposable?.dispose()
                        }
                        viewModel.selectedDevice?.get()?.refreshMap()

                        // refresh the map every 90 seconds while the sweep goes on
                        var subContinue: Disposable = Observable.interval(90, TimeUnit.SECONDS, Schedulers.computation())
                                .takeWhile { _ ->
                                    it == DeviceState.SMART_SWEEP || it == DeviceState.SMART_SWEEP_PAUSE
                                            || (viewModel.isLiveMapSupported() && (it == DeviceState.SWEEPING || it == DeviceState.SWEEPING_PAUSED))
                                }
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({
                                    viewModel.selectedDevice?.get()?.refreshMap()
                                }, {
                                    if (mapDisposable != null) {
                                        mapDisposable?.dispose()
                                    }
                                }) {
                                    if (mapDisposable != null) {
                                        mapDisposable?.dispose()
                                    }
                                }
                        // takeWhile tests the state captured from this emission, which already
                        // passed the same test, so the timer ends only when isLiveMapSupported
                        // turns false, when a later emission disposes it, or when disposables is
                        // cleared.
                        disposables.add(subContinue)
                        mapDisposable = subContinue
                    } else {
                        // Any other state stops the refresh timer.
                        if (mapDisposable != null) {
                            mapDisposable?.dispose()
                        }
                    }

                    // Each widget gets the new state so its buttons and labels follow it.
                    widgetDeviceState.setDeviceState(it)
                    widgetDeviceDisinfection.setDeviceState(it)
                    widgetVacuumOperation.setButtonByDeviceState(it)
                    widgetManualControlWidget.setButtonByDeviceState(it)

                    mapView.setShowSweepingRegion(it == DeviceState.REGION_SWEEP || it == DeviceState.REGION_SWEEP_PAUSED)
                    // Mop-forbidden areas show when mop mode is not supported; otherwise only when
                    // the cached sweep-mop mode is MOP.
                    mapView.setShowMopForbidden(if (viewModel.isMopModeSupported()) (if (viewModel.isMopModeSupported()) (viewModel.selectedDevice?.get()
                                    ?.cacheData?.sweepMopMode == CleaningMode2.MOP) else false) else true)
                    widgetSweepDirection.setSpotCleaning(it == DeviceState.SWEEP_SPOT || it == DeviceState.SWEEP_SPOT_PAUSED)
                    mapView.setIsDrawingTrackSweeping(it == DeviceState.DRAWING_SWEEP || it == DeviceState.DRAWING_SWEEP_PAUSED)

                    // In a live smart sweep that setting is overridden: shown only with the mop
                    // installed, mop mode supported and the cached mode SWEEP.
                    if (viewModel.isLiveMapSupported()
                            && (viewModel.selectedDevice?.get()?.stateSubject?.value == DeviceState.SMART_SWEEP_PAUSE ||
                                    (viewModel.selectedDevice?.get()?.stateSubject?.value == DeviceState.SMART_SWEEP))
                    ) {
                        viewModel.onSmartSweeping()
                        mapView.setShowMopForbidden(if (widgetVacuumMopMode.mopInstalled) if (viewModel.isMopModeSupported()) (viewModel.selectedDevice?.get()
                                        ?.cacheData?.sweepMopMode == CleaningMode2.SWEEP) else false else false)
                    } else if (viewModel.isLiveMapSupported()
                            && (viewModel.selectedDevice?.get()?.stateSubject?.value == DeviceState.SWEEPING
                                    || viewModel.selectedDevice?.get()?.stateSubject?.value == DeviceState.SWEEPING_PAUSED)
                    ) {
                        viewModel.selectedDevice?.get()?.refreshMap()
                    }
                    // For live-map devices outside spot, region, drawing, manual and edge tasks
                    // the map scrolls to the map bounds; otherwise all map state is reset. Missing
                    // cached map data ends the handler early.
                    if (viewModel.isLiveMapSupported() && !(viewModel.selectedDevice?.get()?.stateSubject?.value == DeviceState.SWEEP_SPOT
                                    || viewModel.selectedDevice?.get()?.stateSubject?.value == DeviceState.SWEEP_SPOT_PAUSED
                                    || viewModel.selectedDevice?.get()?.stateSubject?.value == DeviceState.REGION_SWEEP
                                    || viewModel.selectedDevice?.get()?.stateSubject?.value == DeviceState.REGION_SWEEP_PAUSED
                                    || viewModel.selectedDevice?.get()?.stateSubject?.value == DeviceState.DRAWING_SWEEP
                                    || viewModel.selectedDevice?.get()?.stateSubject?.value == DeviceState.DRAWING_SWEEP_PAUSED
                                    || viewModel.selectedDevice?.get()?.stateSubject?.value == DeviceState.MANUAL_MOVE
                                    || viewModel.selectedDevice?.get()?.stateSubject?.value == DeviceState.EDGE_SWEEPING
                                    || viewModel.selectedDevice?.get()?.stateSubject?.value == DeviceState.EDGE_SWEEPING_PAUSED)
                    ) {

                        val info = viewModel.selectedDevice?.get()?.cacheData?.mapData ?: return@subscribeBy
                        mapView.showScrollArea(info.bounds, RedrawMode.Normal)
                        mapView.invalidate()
                    } else {
                        mapView.resetAll(false)
                    }
                })

        // Battery, area and time streams may be null, in which case nothing is subscribed for
        // them.
        viewModel.observeBattery()?.observeOn(AndroidSchedulers.mainThread())?.let {
            disposables.add(it.subscribeBy(onError = getErrorHandler()) {
                widgetVacuumInfo.setVacuumBatteryInfo(it)
            })
        }

        viewModel.observeCleanArea()?.observeOn(AndroidSchedulers.mainThread())?.let {
            disposables.add(it.subscribeBy(onError = getErrorHandler()) {
                widgetVacuumInfo.setVacuumAreaInfo(it)
            })
        }

        viewModel.observeCleanTime()?.observeOn(AndroidSchedulers.mainThread())?.let {
            disposables.add(it.subscribeBy(onError = getErrorHandler()) {
                widgetVacuumInfo.setVacuumTimeInfo(it)
            })
        }

        // Each feature stream updates only its own flag in the feature-state widget.
        viewModel.observeKidMode()?.observeOn(AndroidSchedulers.mainThread())?.let {
            disposables.add(it.subscribeBy(onError = getErrorHandler()) {
                widgetVacuumFeatureState.updateState(kidMode = it)
            })
        }

        viewModel.observeAdaptiveFloor()?.observeOn(AndroidSchedulers.mainThread())?.let {
            disposables.add(it.subscribeBy(onError = getErrorHandler()) {
                widgetVacuumFeatureState.updateState(adaptiveFloor = it)
            })
        }

        viewModel.observeDoNotDisturb()?.observeOn(AndroidSchedulers.mainThread())?.let {
            disposables.add(it.subscribeBy(onError = getErrorHandler()) {
                widgetVacuumFeatureState.updateState(doNotDisturb = it)
            })
        }

        // Each device event shows a plain alert with its title and message.
        viewModel.selectedDevice?.get()?.cacheData?.deviceEventPublishSubject?.observeOn(AndroidSchedulers.mainThread())?.let {
            disposables.add(it.subscribeBy(onError = getErrorHandler()) {
                AlertDialog.Builder(this@DeviceActivity)
                        .setTitle(it.title)
                        .setMessage(it.message)
                        .setPositiveButton(android.R.string.ok) { _, _ -> }
                        .show()
            })
        }

        // The trial watch (startRadicalWatch) reports here: an ended trial closes the screen.
        disposables.add(viewModel.observeTrialStatus().observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = getErrorHandler()) { onTrialStatusLoaded(it) })
        disposables.add(viewModel.observeTrialErrors().observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = getErrorHandler()) { onTrialStatusFailed(it) })

        // When a map frame should be loaded, the first stored map id is fetched; results and
        // errors are both ignored here.
        if (viewModel.shouldLoadMapFrame()) {
            val map_frame_id: String? = viewModel.mapIds.firstOrNull()
            if (map_frame_id != null) {
                this@DeviceActivity.let {
                    disposables.add(viewModel.loadMapFrame(map_frame_id)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ }, { }))
                }
            }
        }
    }


    /**
     * super.onDestroy runs first; clearing disposables then stops every subscription still held,
     * including the timers.
     */
    override fun onDestroy() {
        super.onDestroy()
        disposables.clear()
        viewModel.onDestroy()

        mapView.setShowSmartAreaCleanOrder(false)
        widgetVacuumOperation.releaseSweepLock()
    }

    /**
     * An intent carrying LOAD_MAP_SUCCESS_AND_CLEAR_MAP reloads the device with the progress
     * dialog.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        if (intent?.hasExtra("LOAD_MAP_SUCCESS_AND_CLEAR_MAP") == true) {
            resetDevice()
        }
    }

    override fun onResume() {
        super.onResume()

        // Lets the next showViewport call zoom once again.
        animateOnShow = true
        if (!viewModel.isSweepIdle()) {
            disposable?.dispose()
        }

        // Device info is fetched on every resume; failures go through onDeviceRequestFailed.
        viewModel.containerRef?.get()?.device?.deviceId?.let {
            viewModel.fetchDeviceInfo(it)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            {
                                onDeviceLoaded(it)
                            },
                            {
                                onDeviceRequestFailed(it)
                            }
                    )
                    .addTo(disposables)
        }

        viewModel.containerRef?.get()?.device?.deviceName?.also {
            toolbar.setTitle(it)
        }

        // remove() disposes the subscription from the previous onResume, so one firmware listener
        // exists at a time.
        firmwareUpdateDisposable?.let { disposables.remove(it) }
        // The prompt appears only for a true emission while the device is online, connected and
        // not updating. The owner may open the update screen; other users leave the screen when
        // they acknowledge.
        firmwareUpdateDisposable = viewModel.firmwareUpdateSubject?.observeOn(AndroidSchedulers.mainThread())?.subscribeBy(onError = getErrorHandler(), onNext = {
            val deviceStateSubject = viewModel.deviceStateSubject.value ?: return@subscribeBy
            if (it && deviceStateSubject != DeviceState.OFFLINE
                    && deviceStateSubject != DeviceState.SPEECH_UPDATING
                    && deviceStateSubject != DeviceState.FIRMWARE_UPDATING
                    && deviceStateSubject != DeviceState.CONNECTING
            ) {
                val isDefaultDevice = viewModel.containerRef?.get()?.isDefaultDevice() == true
                if (isDefaultDevice) {
                    viewModel.containerRef?.get()?.device?.deviceId?.also { id ->
                        AppUtils.showAlertDialog(this, R.string.warning_firmware_update_owner) { _, _ ->
                            startActivity(Intent(this, FirmwareUpdateActivity::class.java).also {
                                it.putExtra(INTENT_DEVICE_ID, id)
                            })
                        }
                    }
                } else {
                    AppUtils.showAlertDialog(this, R.string.warning_firmware_update_user) { _, _ ->
                        onBackPressed()
                    }
                }
            }
        })?.addTo(disposables)
    }

    override fun onStart() {
        super.onStart()
        viewModel.refreshDevice()
        viewModel.onViewStart()

        // Each return below skips the rest of onStart, including the widget delegates, the trial
        // watch and the animation pump, when the pose reference or a device-store source is
        // missing.
        val robotPoseRef = viewModel.getRobotPoseRef() ?: return


        // Initialize Layers for MapView
        val wrDataSource =
                viewModel.getContainerRef()?.get()?.getDeviceStore()?.sweepMapData ?: return
        val mapRoboTrackCache =
                viewModel.getContainerRef()?.get()?.getDeviceStore()?.robotrackCache ?: return
        val wrDyeingMap =
            viewModel.getContainerRef()?.get()?.getDeviceStore()?.dyeingMapData ?: return
        // The map layers read the store data through weak references.
        mapView.initLayers(robotPoseRef, WeakReference(wrDataSource), WeakReference(wrDyeingMap), WeakReference(mapRoboTrackCache), WeakReference(this))

        // Set Default Scale
        val defaultScale = resources.displayMetrics.density * 2.0f
        // density × 2, for example 6.0 at density 3.
        mapView.setScale(defaultScale, false)

        // Set Mop Forbidden Layer Support
        mapView.setMopForbiddenFeatureSupport(viewModel.isWaterBoxTwoOrOne())
        mapView.setLayersVisible(true)

        // Setup UI Widgets
        if (!mapReady) {
            // Later onStart calls keep the family layout set here.
            mapReady = true

            if (viewModel.getCoordinateUnit() == ModelFamily.VACUUM) {
                // Vacuum Mode
                widgetSdpOperation.visibility = View.GONE

                widgetVacuumOperation.delegate = WeakReference(this)
                widgetSweepDirection.delegate = WeakReference(this)
                widgetFanMode.delegate = WeakReference(this)

                widgetVacuumFeatureState.delegate = WeakReference(this)
                widgetVacuumFeatureState.shouldShowWaterBox = viewModel.isWaterBoxOneEnabled()

                widgetMoreFunction.delegate = WeakReference(this)
                widgetVacuumImageControlPanel.delegate = WeakReference(this)
                widgetVacuumMopMode.delegate = WeakReference(this)
                widgetVacuumMopMode.visibility =
                        if (viewModel.isWaterBoxSupported()) View.VISIBLE else View.GONE

                widgetMoreFunction.setDeviceViewModel(WeakReference(viewModel))

                widgetVacuumSmartPartitionAreaConfig.delegate = WeakReference(this)
            } else if (viewModel.getCoordinateUnit() == ModelFamily.SDP && AppConfig.getInstance().isSdpSupported()) {
                // SDP Mode
                widgetSdpOperation.delegate = WeakReference(this)
                // SDP devices also need isSdpSupported; otherwise the last branch hides all
                // controls.
                widgetVacuumOperation.visibility = View.GONE
                widgetSdpOperation.visibility = View.VISIBLE

                widgetFanMode.visibility = View.GONE
                widgetSweepDirection.visibility = View.GONE
                imageLoadMap.visibility = View.GONE
                widgetMoreFunction.visibility = View.GONE
                widgetVacuumFeatureState.visibility = View.GONE
                widgetVacuumMopMode.visibility = View.GONE
            } else {
                // Default, Hide All
                widgetVacuumOperation.visibility = View.GONE
                widgetFanMode.visibility = View.GONE
                widgetSweepDirection.visibility = View.GONE
                imageLoadMap.visibility = View.GONE
                widgetMoreFunction.visibility = View.GONE
                widgetVacuumFeatureState.visibility = View.GONE
                widgetVacuumMopMode.visibility = View.GONE
            }

        }

        // These two delegates are set on every onStart, outside the mapReady check.
        widgetOperationConfirm.delegate = WeakReference(this)
        widgetManualControlWidget.delegate = WeakReference(this)

        viewModel.refreshAllState(true)

        // The trial watch runs between onStart and onStop; its results come through the
        // subscriptions made in onCreate.
        viewModel.startRadicalWatch()

        // Every 50 ms, about 20 frames a second, the map advances its animation. After an error
        // the stream is replaced by a single -1 value and ends, so animation stops until the next
        // onStart.
        pendingDisposable = io.reactivex.Observable.interval(50, TimeUnit.MILLISECONDS, io.reactivex.schedulers.Schedulers.computation())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .onErrorResumeNext { e: Throwable -> retryAfterError(e) }
                .subscribeBy(onNext = {
                    mapView.updateAnimation()
                })
        disposables.add(pendingDisposable!!)

        // The settings button shows a red dot when an online default device has a pending notice
        val imageId = if (viewModel.getContainerRef()?.get()?.isDefaultDevice() == true) {
            // No dot when neither firmware nor consumables need attention, or when offline or
            // connecting; every other path shows the dot. Example: an online default device with
            // only shouldUpdateConsumables true gets the dot and no dialog.
            if ((viewModel.getContainerRef()?.get()?.getDeviceStore()?.shouldUpdateFirmware != true
                            && viewModel.getContainerRef()?.get()?.getDeviceStore()?.shouldUpdateConsumables != true)
                    || viewModel.getContainerRef()?.get()?.getStateSubject()?.value == DeviceState.OFFLINE
                    || viewModel.getContainerRef()?.get()?.getStateSubject()?.value == DeviceState.CONNECTING) {
                R.mipmap.activity_device_setting_without_red_dot
            } else {
                viewModel.getContainerRef()?.get()?.getDeviceStore()?.latestFirmware?.firmware?.let { latestVer ->
                    val isShowFirmwareUpdate = viewModel.getContainerRef()?.let { weakContainer ->
                        weakContainer.get()?.let { container ->
                            container.shouldShowFirmwareUpdate()
                        } ?: false
                    } ?: false
                    if (isShowFirmwareUpdate) {
                        if (viewModel.shouldShowFirmwareDialog() && viewModel.getContainerRef()?.get()?.getDeviceStore()?.shouldUpdateFirmware == true) {
                            // A null state counts as updating, so the firmware dialog is skipped.
                            val notUpdating = viewModel.getContainerRef()?.get()?.getStateSubject()?.value.let { it != null && it != DeviceState.FIRMWARE_UPDATING }
                            if (notUpdating) {
                                AppUtils.showDialogWithButtons(this, R.string.activity_device_warning_new_firmware_available, R.string.button_update_now, R.string.button_update_later, { dialog, which ->
                                    onFirmwareUpdateClicked(
                                        viewModel.getContainerRef()?.get()?.getDevice()?.deviceId,
                                        dialog,
                                        which
                                    )
                                }, { dialog, which ->
                                    onDialogIgnore11(
                                        dialog,
                                        which
                                    )
                                })
                            }
                            R.mipmap.activity_device_setting_with_red_dot
                        } else {
                            R.mipmap.activity_device_setting_with_red_dot
                        }
                    } else {
                        R.mipmap.activity_device_setting_with_red_dot
                    }
                } ?: R.mipmap.activity_device_setting_with_red_dot
            }

        } else {
            R.mipmap.activity_device_setting_without_red_dot
        }
        // Non-default devices always get the icon without a dot.
        toolbar.setRightButton2Image(imageId)
    }

    /**
     * Stops the trial watch, and remove() disposes the animation pump; onStart creates a new one.
     */
    override fun onStop() {
        super.onStop()
        viewModel.stopRadicalWatch()
        pendingDisposable?.let {
            disposables.remove(it)
        }
    }

    /**
     * The device reports a mop mode; each MopMode has its own icon, and any other value falls back
     * to the normal one. The same bitmap goes to the panel and the map.
     */
    override fun onMopModeChanged(mopMode: MopMode) {
        widgetVacuumMopMode.setMopMode(mopMode)
        val bitmap: Bitmap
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

        widgetVacuumImageControlPanel.setMopMode(bitmap)
        mapView.setMopMode(bitmap)
    }

    /**
     * With isWaterBoxOneEnabled the feature widget shows whether the mode is MOP.
     */
    override fun onCleanModeChanged(mode: CleaningMode2) {
        if (viewModel.isWaterBoxOneEnabled()) {
            this.widgetVacuumFeatureState.updateState(mode == CleaningMode2.MOP)
        }
        // The device-state widget gets ONLINE when no status is known.
        val state = viewModel.deviceStatus.value?.let { it } ?: DeviceState.ONLINE
        widgetDeviceState.setModeAndState(mode, state)

        // Mop-forbidden areas always show unless isBusyFlag is true, where they show only in MOP
        // mode.
        val showMopForbidden = if (viewModel.isBusyFlag()) {
            viewModel.isBusyFlag() && mode == CleaningMode2.MOP
        } else {
            true
        }
        mapView.setShowMopForbidden(showMopForbidden)
    }

    /**
     * Area fan settings need an idle, charging or fully charged device; the config popup opens in
     * FAN_MODE and hides the confirm bar.
     */
    override fun onFanModeClicked() {
        if (!(viewModel.deviceStatus.value == DeviceState.IDLE
                        || viewModel.deviceStatus.value == DeviceState.CHARGING
                        || viewModel.deviceStatus.value == DeviceState.BATTERY_FULL)) {
            // 只允许IDLE、CHARGING和BATTERY_FULL状态进入，其他状态不允许进入
            AppUtils.showWarning(this@DeviceActivity, R.string.activity_device_warning_edit_smart_partition_not_allowed)
            return
        } else {
            if (this::widgetVacuumSmartPartitionAreaConfig.isInitialized) {
                widgetVacuumSmartPartitionAreaConfig.setVisibility(View.VISIBLE)

                widgetVacuumSmartPartitionAreaConfig.applyPartitionMode(PartitionMode.FAN_MODE)
            }
            if (this::widgetOperationConfirm.isInitialized) {
                widgetOperationConfirm.setVisibility(View.GONE)
            }
        }
    }

    /**
     * Refused while isRadicalTracking is true, during voice or firmware updates, and while offline
     * or connecting; otherwise the widget updates before the command is sent.
     */
    override fun onMopModeSelected(mode: MopMode) {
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
        if (state == DeviceState.OFFLINE || state == DeviceState.CONNECTING) {
            AppUtils.showWarning(this@DeviceActivity, R.string.warning_device_is_offline)
            return
        }
        widgetVacuumMopMode.setMopMode(mode)
        viewModel.setCleanMode(mode)
    }

    /**
     * The checks run unless the first-time spot guide is shown on a standard model.
     */
    override fun startSpotClean() {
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
            // isBusyFlag blocks spot cleaning unless isPendingFlag is also true.
            if (viewModel.isBusyFlag()) {
                if (!viewModel.isPendingFlag()) {
                    AppUtils.showWarning(this@DeviceActivity, R.string.activity_device_warning_spot_clean_disabled)
                    return
                }
            }
            // Unlike onSpotMoveRequested, the map test uses the pose in the device store: a null
            // pose or a zero x or y counts as no map.
            val robotPose = viewModel.getRobotPoseRef()
            val robotPoint = robotPose?.get()?.let { viewModel.getContainerRef()?.get()?.getDeviceStore()?.pose }
            if (robotPoint == null || robotPoint.x == 0f || robotPoint.y == 0f) {
                AppUtils.showWarning(this@DeviceActivity, R.string.activity_device_warning_sweep_spot_no_map)
                return
            }
        } else {
            guideWidget.setDelegate(WeakReference<GuideCallback>(this))
            guideWidget.showSpotGuide()
            guideWidget.visibility = View.VISIBLE
        }
        toggleMoreFunction()

        updateOperationWidgetVisibility(true)
        widgetOperationConfirm.setButtonOkText(R.string.activity_device_button_start_clean)

        toolbar.setTitle(R.string.activity_device_title_edit_spot_clean)

        editMode = ManualControlMode.SPOT

        mapView.setMapGestureMode(MapGestureMode.SPOT)

        widgetFanMode.visibility = View.GONE
        widgetSweepDirection.visibility = View.GONE
        widgetVacuumMopMode.visibility = View.GONE
        widgetVacuumInfo.visibility = View.GONE
        widgetDeviceState.visibility = View.GONE
        widgetVacuumFeatureState.visibility = View.GONE
        imageLoadMap.visibility = View.GONE
    }

    /**
     * Unsupported smart partitions get a firmware warning worded for owner or user. Otherwise an
     * idle, charging or fully charged device loads the area properties, and the handler objects
     * get the progress dialog.
     */
    override fun onAreaChooseClicked() {
        val container = viewModel.getContainerRef()

        if (!viewModel.isSmartPartitionSupported()) {

                    val isDefaultDevice = container?.get()?.isDefaultDevice() == true

                    AppUtils.showWarning(this@DeviceActivity, if (isDefaultDevice)
                        R.string.activity_device_warning_drawing_sweep_firmware_require_for_owner else
                        R.string.activity_device_warning_drawing_sweep_firmware_require_for_user)

                    return

        } else {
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
                this.dialog?.dismiss()
                this.dialog = ProgressDialog.Builder(this@DeviceActivity).create()
                val single = viewModel.getSmartPartitionAreas()
                val disposable = single.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeBy(FetchSmartAreaFailureHandler(this.dialog!!, this),
                        SmartAreaPropertiesLoadHandler(this.dialog!!, this))
                disposables.add(disposable)

            }
        }
    }


    /**
     * Order: close the popup, then trial access, connectivity, firmware and state. Confirming
     * calls clearMap.
     */
    public override fun onClearMapRequested() {
        activePopup?.dismiss()
        val noPermission = viewModel.getDeviceReference()?.get()?.getDevice()?.isTrialViewOnly() == true
        if (noPermission) {
            AppUtils.showAlertDialog(this, R.string.activity_random_try_warning_no_operate_permission)
            return
        }
        val isOffline = viewModel.getStateSubject().value == DeviceState.OFFLINE ||
                viewModel.getStateSubject().value == DeviceState.CONNECTING
        if (isOffline) {
            AppUtils.showAlertDialog(this, R.string.warning_device_is_offline)
            return
        }
        if (!viewModel.isFirmwareAllowed()) {
            // A missing device passes the != false test, so it gets the owner text.
            val showOwnerWarning = viewModel.getDeviceReference()?.get()?.isDefaultDevice() != false
            val messageId = if (showOwnerWarning) R.string.warning_firmware_update_owner else R.string.warning_firmware_update_user
            AppUtils.showAlertDialog(this, messageId)
            return
        }
        val value = viewModel.getDeviceReference()?.get()?.getStateSubject()?.value
        // Position of the state in the shared device-state mapping, -1 when unknown
        when (value) {
            DeviceState.SPEECH_UPDATING -> {
                AppUtils.showAlertDialog(this, R.string.activity_device_warning_voice_updating_forbid_operating)
                return
            }
            DeviceState.FIRMWARE_UPDATING -> {
                AppUtils.showAlertDialog(this, R.string.activity_device_warning_firmware_updating_forbid_operating)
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

    /**
     * Firmware first, then trial access, then state: only online, idle, docked and paused states
     * may load. A missing device gets the owner text here too, since isUser needs an explicit
     * false.
     */
    public override fun onLoadMapRequested(index: Int) {
        activePopup?.dismiss()
        if (!viewModel.isMapLoadFirmwareAllowed()) {
            val isUser = viewModel.getDeviceReference()?.get()?.isDefaultDevice() == false
            val messageId = if (isUser) R.string.warning_firmware_update_user else R.string.warning_firmware_update_owner
            AppUtils.showAlertDialog(this, messageId)
            return
        }
        val device = viewModel.getDeviceReference()?.get()?.getDevice()
        if (device?.isTrialViewOnly() == true) {
            AppUtils.showAlertDialog(this, R.string.activity_random_try_warning_no_operate_permission)
            return
        }
        val value = viewModel.getDeviceReference()?.get()?.getStateSubject()?.value
        // Position of the state in the shared device-state mapping, -1 when unknown
        when (value) {
            DeviceState.ONLINE, DeviceState.IDLE, DeviceState.CHARGING, DeviceState.BATTERY_FULL, DeviceState.BACK_HOME_PAUSED,
            DeviceState.SWEEPING_PAUSED, DeviceState.SWEEP_SPOT_PAUSED, DeviceState.REGION_SWEEP_PAUSED, DeviceState.SMART_SWEEP_PAUSE,
            DeviceState.DRAWING_SWEEP_PAUSED, DeviceState.AUTO_EXPLORING_PAUSED, DeviceState.EDGE_SWEEPING_PAUSED -> {
                val currentFirmwareVersion = viewModel.getDeviceReference()?.get()?.getDeviceStore()?.currentFirmwareVersion
                val requiredFirmwareVersion = ConfigRegistry.getInstance().getRequiredFirmwareVersion()
                // Missing versions compare as empty strings; SAME or DESCENDING lets the load go
                // on after confirmation, any other result shows the firmware-required warning.
                val result = VersionComparator.compare(currentFirmwareVersion ?: "", requiredFirmwareVersion ?: "")
                if (result == ComparisonResult.SAME || result == ComparisonResult.DESCENDING) {
                    AppUtils.showOkCancelDialog(
                        this,
                        R.string.fragment_load_map_warning_load_map_confirm,
                        { dialogInterface, which -> onMapSelected(index, dialogInterface, which) },
                        { dialogInterface, which -> onDialogIgnore3(dialogInterface, which) })
                } else {
                    AppUtils.showAlertDialog(this, R.string.fragment_load_map_warning_firmware_require)
                }
            }
            else -> {
                AppUtils.showAlertDialog(this, R.string.fragment_load_map_warning_wrong_device_status_unable_load_map)
                return
            }
        }
    }

    @SuppressLint("InflateParams")
    public override fun onEditClicked() {
        val mode = editMode
        if (mode == ManualControlMode.SWEEP_AREA) {
            // Switches region sweep into the SWEEP edit view and relabels OK as "save", which
            // confirmOperation checks.
            widgetVacuumImageControlPanel.applyControlMode(ControlMode.REGION_NON_CHOSEN, MapViewMode.SWEEP, editMode)
            widgetOperationConfirm.setButtonOkText(R.string.activity_device_button_save)
            mapView.setRegionEditMode(MapViewMode.SWEEP)
            return
        }
        if (mode == ManualControlMode.FORBIDDEN_AREA) {
            showRenameRegionDialog()
            return
        }
        if (mode == ManualControlMode.SMART_PARTITION) {
            // The partition editor needs an idle, charging or fully charged device and the panel
            // in plain SMART_PARTITION.
            val state = viewModel.getStateSubject().value
            val allow = state == DeviceState.IDLE ||
                    state == DeviceState.CHARGING ||
                    state == DeviceState.BATTERY_FULL
            if (!allow) {
                AppUtils.showAlertDialog(this, R.string.activity_device_warning_edit_smart_partition_not_allowed)
                return
            }
            if (!::widgetVacuumImageControlPanel.isInitialized) {
                return
            }
            if (widgetVacuumImageControlPanel.getControlMode() != ControlMode.SMART_PARTITION) {
                return
            }
            if (::widgetOperationConfirm.isInitialized) {
                widgetOperationConfirm.setButtonCancelText(android.R.string.cancel)
            }
            dialog?.dismiss()
            val progress = ProgressDialog.Builder(this).create()
            dialog = progress
            // Asks the robot for its dyeing map state before loading the smart doors; the handler
            // objects get the progress dialog.
            viewModel.getDeviceReference()?.get()?.getMqttClient()?.queryDyeingMapState()
            val smartDoors = viewModel.getSmartDoors().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            val disposable = smartDoors.subscribeBy(
                onSuccess = SmartPartitionMapLoadHandler(progress, this),
                onError = SmartPartitionMapErrorHandler(progress, this))
            disposables.add(disposable)
        }
    }

    /**
     * mopInstalled is read by the live smart sweep branch of the state handler in onCreate.
     */
    public override fun onMopInstalledChanged(installed: Boolean) {
        widgetVacuumFeatureState.updateState(installed)
        widgetVacuumMopMode.mopInstalled = installed
    }

    private fun onCancelClicked(dialogInterface: DialogInterface, which: Int) {
        dialogInterface.cancel()
    }

    /**
     * Runs when the rename dialog shows and opens the keyboard after a delay; onInputNameOk runs
     * on dismiss and hides it.
     */
    private fun onInputNameCancel(owner: DeviceActivity, text: EditText, dialog: DialogInterface) {
        AppUtils.showKeyboardDelayed(owner, text)
    }

    private fun onInputNameOk(owner: DeviceActivity, text: EditText, dialog: DialogInterface) {
        AppUtils.hideKeyboard(owner, text)
    }

    /**
     * Hands the regions marked on the map to the view model through setSweepPendingRegions.
     */
    private fun sendSweepPendingRegions() {
        viewModel.setSweepPendingRegions(mapView.getSweepPendingRegions())
    }

    private fun onDeviceLoaded(device: DeviceMoshi) {
    }

    private fun onLoadError(owner: DeviceActivity, e: Throwable) {
        owner.errorDialog?.dismiss()
    }

    /**
     * Fallback for the animation pump: one -1 value, then completion.
     */
    private fun retryAfterError(it: Throwable): io.reactivex.ObservableSource<Long> {
        return io.reactivex.Observable.just(-1L)
    }

    /**
     * Parses the uploaded JPEG bytes through the view model; uploadMapImage uses only whether it
     * succeeds.
     */
    private fun decodeMapData(owner: DeviceActivity, it: ByteArray): io.reactivex.SingleSource<*> {
        return owner.viewModel.parseMapData(it)
    }

    private fun applyDockPose(owner: DeviceActivity, dockPose: DockPose) {
        owner.mapView.setDockPose(dockPose)
    }

    private fun onDialogIgnore1(dialogInterface: DialogInterface, which: Int) {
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

    /**
     * Closes the activity once the access-revoked alert is acknowledged.
     */
    private fun onExitConfirmed(owner: DeviceActivity, dialog: DialogInterface, which: Int) {
        owner.finish()
    }

    private fun applyRegions(owner: DeviceActivity, regions: List<RegionModel>) {
        owner.mapView.setPendingRegionList(regions)
    }

    /**
     * OK on the auto-exploring confirmation in showConfirmDialog.
     */
    private fun onRestartConfirmed(owner: DeviceActivity, dialog: DialogInterface, which: Int) {
        resetWidgets()
    }

    /**
     * 33 ticks × 3% = 99%, so the shown progress stops at 99%.
     */
    private fun isSweepBelowLimit(owner: DeviceActivity, tick: Long): Boolean {
        return owner.loadProgressTicks < 33
    }

    private fun applySweepRegions(owner: DeviceActivity, areas: ArrayList<RegionModel>) {
        owner.mapView.setPendingRegions(areas)
    }

    private fun applyRegionIndex(owner: DeviceActivity, index: Int) {
        owner.mapView.setSmartSweepIndex(index)
    }

    /**
     * Runs after the clear-map confirmation in onClearMapRequested.
     */
    private fun onClearMapConfirmed(owner: DeviceActivity, dialog: DialogInterface?, which: Int) {
        owner.viewModel.clearMap()
    }

    private fun applyWalls(owner: DeviceActivity, walls: ArrayList<PhysicalPosition>) {
        owner.mapView.setVirtualWalls(walls)
    }

    private fun onInputNameShowCancel(owner: DeviceActivity, text: EditText, dialog: DialogInterface) {
        AppUtils.showKeyboardDelayed(owner, text)
    }

    private fun onInputNameShowOk(owner: DeviceActivity, text: EditText, dialog: DialogInterface) {
        AppUtils.hideKeyboard(owner, text)
    }

    /**
     * View-model callbacks from here on mostly post their map updates to the UI thread;
     * runOnUiThread runs at once when already on it.
     */
    override fun showSweepRegions(regions: ArrayList<RegionModel>) {
        runOnUiThread { applySweepRegions(this, regions) }
    }

    /**
     * Unlike its neighbours, this applies the tracks on the calling thread, as do showZones and
     * showSweepDirection.
     */
    override fun showPaths(tracks: List<List<MapPoint>>) {
        mapView.setDrawingTracks(tracks)
    }

    override fun showZones(data: List<MapZone>?) {
        mapView.setSmartAreaProperties(data ?: emptyList())
    }

    override fun showMapBounds(field: RectF) {
        runOnUiThread { showCleanField(field) }
    }

    override fun refreshMapMode() {
        runOnUiThread { refreshMapMode(this) }
    }

    override fun showDoors(doors: List<PhysicalPosition>?) {
        runOnUiThread { showDoorsOnMap(doors ?: emptyList()) }
    }

    override fun showSweepingRegions(regions: List<RegionModel>?) {
        runOnUiThread { applyRegions(this, regions ?: emptyList()) }
    }

    override fun showDockPose(dock: DockPose) {
        runOnUiThread { applyDockPose(this, dock) }
    }

    override fun showVirtualWalls(walls: ArrayList<PhysicalPosition>) {
        runOnUiThread { applyWalls(this, walls) }
    }

    override fun showTrackOffset(offset: Int) {
        runOnUiThread { applyRegionIndex(this, offset) }
    }

    override fun showPartitions() {
        runOnUiThread { showPartitionColors() }
    }

    override fun showSweepDirection(direction: SweepDirection) {
        widgetSweepDirection.setSweepDirection(direction)
    }

    override fun showFeatureStateMessage(msg: String) {
        AppUtils.showMessageDialog(this, msg)
    }

    /**
     * Posts the map selection reset to the UI thread, where the partition-editor rule of the
     * private overload applies.
     */
    override fun clearMapSelection(interactive: Boolean) {
        runOnUiThread { clearMapSelection(this) }
    }

    override fun showRobotPose(pose: DockPose) {
        runOnUiThread { updateRobotPose(this, pose) }
    }

    /**
     * When the map popup closes, the map is refreshed.
     */
    override fun onClose() {
        viewModel.refreshMap()
    }

    companion object {
        /**
         * Key for the device id in intents and in the saved state read by onCreate.
         */
        const val INTENT_DEVICE_ID = "INTENT.INTENT_DEVICE_ID"
    }
}
