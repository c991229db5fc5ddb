package com.dorrinia.android.robohome.views.device

import android.view.View
import android.widget.ImageView
import app.config.AppConfig
import app.device.ModelFamily
import device.shouldShowFirmwareUpdate
import app.feedback.AppUtils
import app.robohome.devicepresenter.ManualControlController
import app.robohome.devicepresenter.MapEditPresenter
import app.robohome.devicepresenter.DeviceStateListener
import app.robohome.devicepresenter.MoreFuncDelegate
import app.robohome.devicepresenter.OperationDelegate
import app.robohome.devicepresenter.ModeSelectListener
import app.robohome.devicepresenter.OperationConfirmListener
import app.robohome.devicepresenter.FanModeListener
import app.robohome.devicepresenter.VacuumOperationListener
import app.robohome.devicepresenter.MoreFunctionListener
import app.robohome.devicepresenter.ImageControlDelegate
import app.robohome.devicepresenter.FeatureStateListener
import app.robohome.devicepresenter.ManualControlDelegate
import app.robohome.devicepresenter.MopModeListener
import app.model.DeviceState
import app.ui.TitleBarListener
import activity.BaseActivity
import com.dorrinia.android.robohome.views.controls.CenterToolbar
import com.dorrinia.android.robohome.views.controls.map_view.DrawingListener
import com.dorrinia.android.robohome.views.controls.map_view.MapView
import com.dorrinia.android.robohome.views.controls.map_view.MapViewListener
import com.tesla.android.vacuum.goog.R
import guide.GuideCallback
import io.reactivex.rxkotlin.subscribeBy
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

class DeviceActivity : BaseActivity(), TitleBarListener,
        VacuumOperationListener,
        OperationDelegate,
        FanModeListener,
        DeviceStateListener,
        FeatureStateListener,
        ModeSelectListener,
        MoreFunctionListener,
        MapViewListener,
        MoreFuncDelegate,
        ManualControlDelegate,
        ImageControlDelegate,
        DrawingListener,
        View.OnClickListener,
        MopModeListener,
        ManualControlController.ManualControlListener,
        OperationConfirmListener,
        GuideCallback {

    private lateinit var toolbar: CenterToolbar

    private lateinit var imageView: ImageView

    private lateinit var widgetVacuumOperation: VacuumOperationWidget

    private lateinit var deviceStateWidget: DeviceStateWidget

    private lateinit var widgetFanMode: VacuumFanModeWidget

    private lateinit var widgetSweepDirection: VacuumSweepDirectionWidget

    private lateinit var imageLoadMap: ImageView

    private lateinit var widgetSdpOperation: SDPOperationWidget

    private lateinit var widgetOperationConfirm: DeviceOperationConfirmWidget

    private lateinit var widgetManualControlWidget: VacuumManualControlWidget

    private lateinit var widgetMoreFunction: VacuumMoreFuncWidget

    private lateinit var widgetVacuumFeatureState: VacuumFeatureStateWidget

    private lateinit var mapView: MapView

    private lateinit var widgetVacuumImageControlPanel: VacuumImageControlPanel

    private lateinit var widgetVacuumMopMode: VacuumMopModeWidget

    private lateinit var widgetVacuumSmartPartitionAreaConfig: VacuumSmartPartitionAreaConfigWidget

    private lateinit var viewModel: MapEditPresenter

    private var pendingDisposable: io.reactivex.disposables.Disposable? = null

    private var activePopup: ManualControlController? = null

    private var disposable: io.reactivex.disposables.Disposable? = null
    private var mapReady: Boolean = false
    private val disposables = io.reactivex.disposables.CompositeDisposable()

    override fun onStart() {
        super.onStart()
        viewModel.refreshDevice()
        viewModel.onViewStart()

        // Any missing pose or map source ends onStart early, so widget delegates, state refresh,
        // the frame subscription and the toolbar icon are all skipped for this start.
        val robotPoseRef = viewModel.getRobotPoseRef() ?: return


        // Initialize Layers for MapView
        val wrDataSource =
                viewModel.getContainerRef()?.get()?.getDeviceStore()?.getSweepMapData() ?: return
        val mapRoboTrackCache =
                viewModel.getContainerRef()?.get()?.getDeviceStore()?.getRobotrackCache() ?: return
        val wrDyeingMap =
            viewModel.getContainerRef()?.get()?.getDeviceStore()?.getDyeingMapData() ?: return
        // Data sources and this activity are handed over as weak references, so the map layers do
        // not keep the store or the activity alive.
        mapView.initLayers(robotPoseRef, WeakReference(wrDataSource), WeakReference(wrDyeingMap), WeakReference(mapRoboTrackCache), WeakReference(this))

        // Set Default Scale
        val defaultScale = resources.displayMetrics.density * 2.0f
        mapView.setScale(defaultScale, false)

        // Set Mop Forbidden Layer Support
        mapView.setMopForbiddenFeatureSupport(viewModel.isWaterBoxTwoOrOne())
        mapView.setLayersVisible(true)

        // Setup UI Widgets
        if (!mapReady) {
            mapReady = true

            if (viewModel.getCoordinateUnit() == ModelFamily.VACUUM) {
                // Vacuum Mode
                widgetSdpOperation.visibility = View.GONE

                widgetVacuumOperation.setDelegate(WeakReference(this))
                widgetSweepDirection.setDelegate(WeakReference(this))
                widgetFanMode.setDelegate(WeakReference(this))

                widgetVacuumFeatureState.setDelegate(WeakReference(this))
                // The water box indicator follows isWaterBoxOneEnabled, while the mop mode widget
                // below follows isWaterBoxSupported.
                widgetVacuumFeatureState.setShouldShowWaterBox(viewModel.isWaterBoxOneEnabled())

                widgetMoreFunction.setDelegate(WeakReference(this))
                widgetVacuumImageControlPanel.setDelegate(WeakReference(this))
                widgetVacuumMopMode.setDelegate(WeakReference(this))
                widgetVacuumMopMode.visibility =
                        if (viewModel.isWaterBoxSupported()) View.VISIBLE else View.GONE

                widgetMoreFunction.setDeviceViewModel(WeakReference(viewModel))

                widgetVacuumSmartPartitionAreaConfig.setDelegate(WeakReference(this))
            } else if (viewModel.getCoordinateUnit() == ModelFamily.SDP && AppConfig.getInstance().isSdpSupported()) {
                // SDP Mode
                widgetSdpOperation.setDelegate(WeakReference(this))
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

        // These two delegates are set on every start and for every model family, outside the
        // one-time setup.
        widgetOperationConfirm.setDelegate(WeakReference(this))
        widgetManualControlWidget.setDelegate(WeakReference(this))

        // Runs after the delegates are attached so that the widgets are already wired up when the
        // refreshed state arrives.
        viewModel.refreshAllState(true)

        viewModel.startRadicalWatch()

        // Each start stores a fresh subscription here; its onNext redraws the map through
        // animateFrame, and it also goes into disposables so it is released with the others.
        pendingDisposable = io.reactivex.Observable.interval(50, TimeUnit.MILLISECONDS, io.reactivex.schedulers.Schedulers.computation())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .onErrorResumeNext { e: Throwable -> retryAfterError(e) }
                .subscribeBy(onNext = {
                    mapView.animateFrame()
                })
        disposables.add(pendingDisposable!!)

        // The settings button shows a red dot when an online default device has a pending notice
        val imageId = if (viewModel.getContainerRef()?.get()?.isDefaultDevice() == true) {
            // No dot when there is neither a firmware update nor a red-dot notice, or when the
            // state compares as OFFLINE or CONNECTING. Any true check here wins over a pending
            // update.
            if ((viewModel.getContainerRef()?.get()?.getDeviceStore()?.hasFirmwareUpdate() != true
                            && viewModel.getContainerRef()?.get()?.getDeviceStore()?.hasRedDotNotice() != true)
                    || viewModel.getContainerRef()?.get()?.getStateSubject()?.value == DeviceState.OFFLINE
                    || viewModel.getContainerRef()?.get()?.getStateSubject()?.value == DeviceState.CONNECTING) {
                R.mipmap.activity_device_setting_without_red_dot
            } else {
                // Every branch below picks the red-dot icon; the firmware dialog is only a side
                // effect. A missing latest version skips the dialog but still shows the dot.
                viewModel.getContainerRef()?.get()?.getDevice()?.getLatestFirmwareVersion()?.let { latestVer ->
                    val isShowFirmwareUpdate = viewModel.getContainerRef()?.let { weakContainer ->
                        weakContainer.get()?.let { container ->
                            shouldShowFirmwareUpdate(container)
                        } ?: false
                    } ?: false
                    if (isShowFirmwareUpdate) {
                        if (viewModel.shouldShowFirmwareDialog() && viewModel.getContainerRef()?.get()?.getDeviceStore()?.hasFirmwareUpdate() == true) {
                            // A null here, such as a released container, counts as updating, so
                            // the dialog is only offered when the value is exactly false.
                            val notUpdating = viewModel.getContainerRef()?.get()?.getFirmwareUpdatingSubject()?.value == false
                            if (notUpdating) {
                                AppUtils.showDialogWithButtons(this, R.string.activity_device_warning_new_firmware_available, R.string.button_update_now, R.string.button_update_later, { dialog, which ->
                                    openFirmwareUpdateWithId(
                                        activity = this,
                                        latestVer,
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
        toolbar.setRightButton2Image(imageId)
    }

    companion object
}
