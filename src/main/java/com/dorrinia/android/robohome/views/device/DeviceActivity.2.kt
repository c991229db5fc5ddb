package com.dorrinia.android.robohome.views.device

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.RectF
import android.view.View
import activity.BaseActivity
import com.dorrinia.android.robohome.views.controls.map_view.DrawingListener
import com.dorrinia.android.robohome.views.controls.map_view.MapGestureMode
import com.dorrinia.android.robohome.views.controls.map_view.MapView
import com.dorrinia.android.robohome.views.controls.map_view.MapViewListener
import com.dorrinia.android.robohome.views.controls.map_view.RedrawMode
import com.tesla.android.vacuum.goog.R
import app.robohome.devicepresenter.ControlMode
import app.robohome.devicepresenter.DeviceStateListener
import devicepresenter.EditMode
import app.robohome.devicepresenter.FanModeListener
import app.robohome.devicepresenter.FeatureStateListener
import app.robohome.devicepresenter.ImageControlDelegate
import app.robohome.devicepresenter.ManualControlController
import app.robohome.devicepresenter.ManualControlDelegate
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
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import app.map.DockPose
import app.map.MapPoint
import app.model.DeviceState
import app.ui.ProgressDialog
import app.ui.TitleBarListener
import java.io.ByteArrayOutputStream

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
    ManualControlController.ManualControlListener, OperationConfirmListener, ModeSelectListener, GuideCallback {

    private var dialog: ProgressDialog? = null
    private lateinit var activePopup: ManualControlController

    private lateinit var widgetOperationConfirm: DeviceOperationConfirmWidget
    private lateinit var manualControlWidget: VacuumManualControlWidget
    private lateinit var mapView: MapView
    private lateinit var widgetVacuumImageControlPanel: VacuumImageControlPanel
    private lateinit var smartPartitionAreaConfigWidget: VacuumSmartPartitionAreaConfigWidget

    private lateinit var viewModel:MapEditPresenter
    private var mapReady = false


    /**
     * Holds every subscription started here so they can be cleared together.
     */
    private val disposables = CompositeDisposable()


    private var animateOnShow = true

    private var editMode = EditMode.NONE

    companion object


    private fun saveVirtualWalls(): Boolean {
        // No walls means nothing to save, which counts as success.
        val walls = mapView.getCurrentVirtualWalls() ?: return true
        // Walls that block a door path are refused before any request is sent, and the caller gets
        // false.
        if (!viewModel.isDoorPathClear(walls)) {
            AppUtils.showAlertDialog(this, R.string.activity_device_warning_virtual_wall_save_limit)
            return false
        }

        // Only one progress dialog is tracked; any earlier one is closed before a new one replaces
        // it.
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
        // True means the save was accepted and started, not that it finished; a later failure only
        // shows an alert.
        return true
    }


    // Redraws the current map area; smart sweep states use the sweeping style unless a smart partition mode is active.
    private fun refreshMapMode(activity: DeviceActivity) {
        // Without dyeing map data there is nothing to draw, so the current view is kept.
        val mapData = viewModel.containerRef?.get()?.deviceStore?.dyeingMapData ?:return
        when {
            viewModel.isSweepIdle() && activity.editMode == EditMode.NONE &&
                (viewModel.containerRef?.get()?.stateSubject?.value== DeviceState.SMART_SWEEP_PAUSE || viewModel.containerRef?.get()?.stateSubject?.value== DeviceState.SMART_SWEEP) -> {
                val imageMode = activity.widgetVacuumImageControlPanel.getControlMode()
                // While the panel is in any smart partition mode, the sweeping style and selection
                // clearing are skipped so the partition editing stays on screen.
                if(imageMode != ControlMode.SMART_PARTITION && imageMode != ControlMode.SMART_PARTITION_EDIT
                    && imageMode != ControlMode.SMART_PARTITION_AREA_CHOOSE && imageMode != ControlMode.SMART_PARTITION_AREA_LABEL
                    && imageMode != ControlMode.SMART_PARTITION_RECLAC) {
                    activity.mapView.showSmartArea(mapData.bounds , RedrawMode.Sweeping)
                    activity.clearSelection()
                }
            }
            viewModel.containerRef?.get()?.stateSubject?.value== DeviceState.SWEEPING_PAUSED || viewModel.containerRef?.get()?.stateSubject?.value== DeviceState.SWEEPING -> {
                activity.mapView.showSmartArea(mapData.bounds, RedrawMode.Normal)
            }
            else -> {
                // When the sweep is not idle and the state is neither smart sweep nor sweeping,
                // the map is left as drawn.
                if(viewModel.isSweepIdle() && activity.editMode == EditMode.SMART_PARTITION){
                    activity.mapView.showSmartArea(mapData.bounds,RedrawMode.Normal)
                }else if(viewModel.isSweepIdle()){
                    activity.mapView.showSmartArea(mapData.bounds,RedrawMode.Normal)
                }
            }
        }

    }


    private fun uploadMapImage(bitmap: Bitmap?) {
        // A null bitmap is ignored and no progress dialog is shown.
        if (bitmap == null) {
            return
        }
        dialog?.dismiss()
        val progressDialog = ProgressDialog.Builder(this).create()
        dialog = progressDialog
        val activity = this@DeviceActivity
        // Compression and decoding run on the computation scheduler, off the main thread; only the
        // dialog handling returns to the main thread.
        val disposable = Single.just(bitmap)
            .subscribeOn(Schedulers.computation())
            .map {
                val baos = ByteArrayOutputStream()
                // JPEG at quality 100 keeps the most image detail the format allows before
                // decoding.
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


    private fun showSweepArea(activity: DeviceActivity, area: RectF) {
        when {
            viewModel.isSweepIdle() && activity.editMode == EditMode.NONE &&
                (viewModel.containerRef?.get()?.stateSubject?.value== DeviceState.SMART_SWEEP_PAUSE || viewModel.containerRef?.get()?.stateSubject?.value== DeviceState.SMART_SWEEP) -> {
                val imageMode = activity.widgetVacuumImageControlPanel.getControlMode()
                // The same smart partition check as when redrawing the map area keeps the sweeping
                // style off during partition editing.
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


    private fun updateRobotPose(activity: DeviceActivity, pose: DockPose) {
        val mapData = activity.viewModel.robotPoseRef?.get() ?:return
        // A map with zero width or height has no usable frame, so the pose is not drawn.
        if (mapData.mapSize.x == 0 || mapData.mapSize.y == 0) {
            return
        }

        val mapPoint = MapPoint(pose.x, pose.y)
        activity.mapView.setCenter(mapPoint, true)
        // Turns the pose angle into the view's rotation by negating it and adding PI/2; an angle
        // of 0 gives about 1.5708 and PI/2 gives 0.
        activity.mapView.setRobotRotation((-pose.yaw + Math.PI / 2).toFloat())
    }


    /**
     * The panel and the map view are given the same control mode so they stay in step.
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


    private fun saveSmartPartitions(activity: DeviceActivity, dialog: ProgressDialog, dialogInterface: DialogInterface, v: Int) {
        val doors = mapView.getCurrentSmartDoors()
        // Read the doors before clearing the smart door layer, since clearing first would leave
        // nothing to save.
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
            // With no doors to save, the dialog closes and smart sweep mode is entered at once.
            dialog.dismiss()
            activity.enterSmartSweepMode()
        }
    }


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
                                        // Only supported devices switch to the smart sweep gesture
                                        // mode and show the clean order.
                                        mapView.setMapGestureMode(MapGestureMode.SMART_SWEEP)
                                        mapView.setShowSmartAreaCleanOrder(true)
                                    } else {
                                        // An unsupported device shows the same alert as a failed
                                        // fetch.
                                        AppUtils.showAlertDialog(
                                                this,
                                                R.string.activity_device_warning_failed_to_fetch_smart_area_properties)
                                    }
                                })
                        disposables.add(disposable)
    }

}
