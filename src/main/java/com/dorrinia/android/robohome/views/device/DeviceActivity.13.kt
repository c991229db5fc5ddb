package com.dorrinia.android.robohome.views.device

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import app.config.AppConfig as AppProfile
import app.alexa.AppConfigUtil as AlexaConfigUtil
import app.alexa.getErrorHandler
import app.binding.DeviceActivityBinding
import app.model.DeviceState
import app.model.CleaningMode2
import app.device.R5Model
import com.dorrinia.android.robohome.views.controls.CenterToolbar
import com.dorrinia.android.robohome.views.controls.map_view.MapView
import com.dorrinia.android.robohome.views.controls.map_view.MapViewCallback
import com.dorrinia.android.robohome.views.controls.map_view.MapViewListener
import com.dorrinia.android.robohome.views.controls.map_view.RedrawMode
import com.dorrinia.android.robohome.views.guide.GuideWidget
import app.robohome.devicepresenter.ModeSelectListener
import app.robohome.devicepresenter.FanModeListener
import app.robohome.devicepresenter.OperationConfirmListener
import app.robohome.devicepresenter.DeviceStateListener
import app.robohome.devicepresenter.FeatureStateListener
import app.robohome.devicepresenter.MoreFunctionListener
import app.robohome.devicepresenter.MopModeListener
import app.robohome.devicepresenter.ManualControlDelegate
import app.robohome.devicepresenter.ManualControlController
import app.robohome.devicepresenter.MoreFuncDelegate
import app.robohome.devicepresenter.OperationDelegate
import app.robohome.devicepresenter.VacuumOperationListener
import devicepresenter.DeviceViewModel
import com.dorrinia.android.robohome.views.controls.map_view.DrawingListener
import app.ui.TitleBarListener
import guide.GuideCallback
import activity.BaseActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

class DeviceActivity : BaseActivity(), TitleBarListener,
    VacuumOperationListener,OperationDelegate,FanModeListener,FeatureStateListener,MoreFunctionListener,MapViewListener,
    MoreFuncDelegate,DeviceStateListener,ManualControlDelegate,DrawingListener,MapViewCallback,View.OnClickListener,MopModeListener,
    ManualControlController.ManualControlListener,OperationConfirmListener,ModeSelectListener,GuideCallback{

    companion object {
        /**
         * The same key names the intent extra and the saved-state entry.
         */
        const val INTENT_DEVICE_ID = "INTENT.INTENT_DEVICE_ID"
    }

    private var mapDisposable: Disposable? = null

    private var mapReady: Boolean = false

    //region 定义变量

    private lateinit var viewModel: DeviceViewModel
    private var manualControlController: ManualControlController? = null
    private val disposables = CompositeDisposable()

    private lateinit var toolbar: CenterToolbar
    private lateinit var guideWidget: GuideWidget
    private lateinit var imageMapBackground: ImageView
    private lateinit var widgetVacuumOperation: VacuumOperationWidget
    private lateinit var widgetDeviceState:DeviceStateWidget
    private lateinit var widgetDeviceDisinfection: DeviceDisinfectionWidget
    private lateinit var fanModeWidget: VacuumFanModeWidget
    private lateinit var widgetSweepDirection: VacuumSweepDirectionWidget
    private lateinit var imageLoadMap: ImageView
    private lateinit var widgetSdpOperation: SDPOperationWidget
    private lateinit var operationConfirmWidget: DeviceOperationConfirmWidget
    private lateinit var widgetManualControlWidget: VacuumManualControlWidget
    private lateinit var moreFunctionWidget: VacuumMoreFuncWidget
    private lateinit var widgetVacuumFeatureState: VacuumFeatureStateWidget
    private lateinit var mapView: MapView
    private lateinit var widgetVacuumInfo: VacuumInformationWidget
    private lateinit var imageControlPanel: VacuumImageControlPanel
    private lateinit var widgetVacuumMopMode: VacuumMopModeWidget
    private lateinit var smartPartitionAreaConfigWidget : VacuumSmartPartitionAreaConfigWidget

    /**
     * Slides in from one full view height below its final position up to place.
     */
    private var showAnimation = TranslateAnimation(
        Animation.RELATIVE_TO_SELF, 0F,
        Animation.RELATIVE_TO_SELF, 0F,
        Animation.RELATIVE_TO_SELF, 1F,
        Animation.RELATIVE_TO_SELF, 0F)

    /**
     * Mirror of showAnimation: slides from place down by one full view height.
     */
    private var hideAnimation = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0F,
            Animation.RELATIVE_TO_SELF, 0F,
            Animation.RELATIVE_TO_SELF, 0F,
            Animation.RELATIVE_TO_SELF, 1F)

    //endregion

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        val binding = DeviceActivityBinding.inflate(layoutInflater)

        setContentView(binding.root)

        toolbar = binding.toolbar
        guideWidget = binding.guideWidget
        imageMapBackground = binding.mapBackgroundImage
        widgetVacuumOperation = binding.vacuumOperationWidget
        widgetDeviceState = binding.deviceStateWidget
        widgetDeviceDisinfection = binding.deviceSweepingWidget
        fanModeWidget = binding.fanModeWidget
        widgetSweepDirection = binding.sweepDirectionWidget
        imageLoadMap = binding.loadMapImage
        widgetSdpOperation = binding.sdpOperationWidget
        operationConfirmWidget = binding.operationConfirmWidget
        widgetManualControlWidget = binding.manualControlWidget
        moreFunctionWidget = binding.moreFunctionWidget
        widgetVacuumFeatureState = binding.featureStateWidget
        mapView = binding.mapView
        widgetVacuumInfo = binding.vacuumInfoWidget
        imageControlPanel = binding.imageControlPanel
        widgetVacuumMopMode = binding.mopModeWidget
        smartPartitionAreaConfigWidget = binding.smartPartitionAreaConfigWidget

        // INVISIBLE rather than GONE, so the background image still keeps its space in the layout.
        if (AppProfile.instance.isLightTheme) {
            imageMapBackground.visibility = View.INVISIBLE
            binding.root.setBackgroundColor(Color.WHITE)
        }


        binding.root.setOnClickListener(this@DeviceActivity)
        imageLoadMap.setOnClickListener(this@DeviceActivity)

        viewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)
        // The view model can outlive this activity across configuration changes; weak references
        // let the old activity be collected.
        viewModel.setDelegate(WeakReference(this@DeviceActivity))
        viewModel.setStateDelegate(WeakReference(this@DeviceActivity))

        toolbar.setDelegate(this@DeviceActivity)

        // The device id comes from the intent first and from saved state second; a missing or null
        // id closes the page. onCreate keeps running after closePage(), which is why the lookups
        // below go through ?.
        if (intent.hasExtra(INTENT_DEVICE_ID)) {
            intent.getStringExtra(INTENT_DEVICE_ID)?.let {
                viewModel.selectDevice(it)
            } ?: closePage()

        } else {
            if (savedInstanceState != null && savedInstanceState.containsKey(INTENT_DEVICE_ID)) {
                savedInstanceState.getString(INTENT_DEVICE_ID)?.let {
                    viewModel.selectDevice(it)
                } ?: closePage()
            } else {
                closePage()
            }
        }


        // With no device name the toolbar keeps its existing title.
        val view_name: String? = viewModel.selectedDevice?.get()?.deviceMoshi?.name
        if (view_name != null) {
            toolbar.setTitle(view_name)
        }

        // The disinfection widget is made visible only for the R5_BK_2 model when the profile
        // supports disinfection; otherwise its layout visibility stays as it is.
        if (AppProfile.instance.isSumec) {
            var isR5BK2 = false
            viewModel.selectedDevice?.get()?.deviceMoshi?.let {
                isR5BK2 = it.model == R5Model.R5_BK_2.value
            }

            if (isR5BK2) {
                widgetDeviceDisinfection.visibility = View.VISIBLE
            }
        }

        // Both slides take 200 ms.
        showAnimation.repeatMode = Animation.REVERSE
        showAnimation.duration = 200

        hideAnimation.repeatMode = Animation.REVERSE
        hideAnimation.duration = 200

        // The guide appears only when the profile enables it and the Alexa config also asks for
        // it.
        if (AppProfile.instance.isStandardModel && !AlexaConfigUtil.instance.useSkillGuideShown) {
            guideWidget.setDelegate(WeakReference(this))
            guideWidget.reset()
            guideWidget.bind(viewModel.guideData)
            guideWidget.visibility =View.VISIBLE
        }

        //region 设备状态
        disposables.add(viewModel.observeDeviceState().observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = getErrorHandler()) {
                    // Exploring mode covers both the running and the paused auto-explore states.
                    if (it == DeviceState.AUTO_EXPLORING_PAUSED || it == DeviceState.AUTO_EXPLORING) {
                        mapView.setExploring(true)
                    } else {
                        mapView.setExploring(false)
                    }
                    if (viewModel.isLiveMapSupported() && (it == DeviceState.SMART_SWEEP || it == DeviceState.SMART_SWEEP_PAUSE || it == DeviceState.SWEEPING || it == DeviceState.SWEEPING_PAUSED)
                    ) {
                        // Every sweeping state emission starts a new 90-second subscription; the
                        // one stored earlier is passed to dispose() before being replaced, so repeated
                        // emissions do not pile up refresh timers.
                        if (mapDisposable != null) {
                            mapDisposable?.dispose()
                        }
                        // Refresh once right away; the interval below only fires after the first
                        // 90 seconds.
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
                        disposables.add(subContinue)
                        // This field only remembers the latest periodic refresh; the same
                        // subscription is also kept in disposables with the other observers.
                        mapDisposable = subContinue
                    } else {
                        if (mapDisposable != null) {
                            mapDisposable?.dispose()
                        }
                    }

                    widgetDeviceState.setDeviceState(it)
                    widgetDeviceDisinfection.setDeviceState(it)
                    widgetVacuumOperation.setButtonByDeviceState(it)
                    widgetManualControlWidget.setButtonByDeviceState(it)

                    mapView.setShowSweepingRegion(it == DeviceState.REGION_SWEEP || it == DeviceState.REGION_SWEEP_PAUSED)
                    // If mop mode is supported, mop-forbidden areas show only when the cached
                    // cleaning mode is MOP. If it is unsupported they always show. A null cache
                    // compares unequal, giving false.
                    mapView.setShowMopForbidden(if (viewModel.isMopModeSupported()) (if (viewModel.isMopModeSupported()) (viewModel.selectedDevice?.get()
                                    ?.cacheData?.cleaningMode == CleaningMode2.MOP) else false) else true)
                    widgetSweepDirection.setSpotCleaning(it == DeviceState.SWEEP_SPOT || it == DeviceState.SWEEP_SPOT_PAUSED)
                    mapView.setIsDrawingTrackSweeping(it == DeviceState.DRAWING_SWEEP || it == DeviceState.DRAWING_SWEEP_PAUSED)

                    // These checks read the subject's current value, not the emitted it, so the
                    // two can differ if the state moved on before this ran.
                    if (viewModel.isLiveMapSupported()
                            && (viewModel.selectedDevice?.get()?.deviceStateSubject?.value == DeviceState.SMART_SWEEP_PAUSE ||
                                    (viewModel.selectedDevice?.get()?.deviceStateSubject?.value == DeviceState.SMART_SWEEP))
                    ) {
                        viewModel.onSmartSweeping()
                        // During a smart sweep this replaces the value set above. It is true only
                        // when a mop is installed, mop mode is supported and the cached mode is
                        // SWEEP, and false otherwise.
                        mapView.setShowMopForbidden(if (widgetVacuumMopMode.mopInstalled) if (viewModel.isMopModeSupported()) (viewModel.selectedDevice?.get()
                                        ?.cacheData?.cleaningMode == CleaningMode2.SWEEP) else false else false)
                    } else if (viewModel.isLiveMapSupported()
                            && (viewModel.selectedDevice?.get()?.deviceStateSubject?.value == DeviceState.SWEEPING
                                    || viewModel.selectedDevice?.get()?.deviceStateSubject?.value == DeviceState.SWEEPING_PAUSED)
                    ) {
                        viewModel.selectedDevice?.get()?.refreshMap()
                    }
                    // Spot, region, drawing, manual and edge cleaning reset the map instead of
                    // redrawing it. Without live map support the map is always reset.
                    if (viewModel.isLiveMapSupported() && !(viewModel.selectedDevice?.get()?.deviceStateSubject?.value == DeviceState.SWEEP_SPOT
                                    || viewModel.selectedDevice?.get()?.deviceStateSubject?.value == DeviceState.SWEEP_SPOT_PAUSED
                                    || viewModel.selectedDevice?.get()?.deviceStateSubject?.value == DeviceState.REGION_SWEEP
                                    || viewModel.selectedDevice?.get()?.deviceStateSubject?.value == DeviceState.REGION_SWEEP_PAUSED
                                    || viewModel.selectedDevice?.get()?.deviceStateSubject?.value == DeviceState.DRAWING_SWEEP
                                    || viewModel.selectedDevice?.get()?.deviceStateSubject?.value == DeviceState.DRAWING_SWEEP_PAUSED
                                    || viewModel.selectedDevice?.get()?.deviceStateSubject?.value == DeviceState.MANUAL_MOVE
                                    || viewModel.selectedDevice?.get()?.deviceStateSubject?.value == DeviceState.EDGE_SWEEPING
                                    || viewModel.selectedDevice?.get()?.deviceStateSubject?.value == DeviceState.EDGE_SWEEPING_PAUSED)
                    ) {

                        // With no cached map info the lambda returns here, so only the redraw is
                        // skipped; every widget above has already taken the new state.
                        val info = viewModel.selectedDevice?.get()?.cacheData?.mapInfo ?: return@subscribeBy
                        mapView.redrawMap(info.mapData, RedrawMode.Normal)
                        mapView.invalidateMap()
                    } else {
                        mapView.resetMap()
                    }
                })

        // These observables may be null for a device that lacks the feature; then no subscription
        // is made and the widget keeps its default.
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

        viewModel.observeSweeping()?.observeOn(AndroidSchedulers.mainThread())?.let {
            disposables.add(it.subscribeBy(onError = getErrorHandler()) {
                widgetVacuumFeatureState.updateState(isSweeping = it)
            })
        }

        viewModel.observeNetworkValid()?.observeOn(AndroidSchedulers.mainThread())?.let {
            disposables.add(it.subscribeBy(onError = getErrorHandler()) {
                widgetVacuumFeatureState.updateState(isNetworkValid = it)
            })
        }

        viewModel.observeDeviceEvent()?.observeOn(AndroidSchedulers.mainThread())?.let {
            disposables.add(it.subscribeBy(onError = getErrorHandler()) {
                widgetVacuumFeatureState.updateState(isDirty = it.dirty)
            })
        }

        // Every alert opens its own dialog; OK only dismisses it.
        viewModel.selectedDevice?.get()?.cacheData?.observeAlerts()?.observeOn(AndroidSchedulers.mainThread())?.let {
            disposables.add(it.subscribeBy(onError = getErrorHandler()) {
                AlertDialog.Builder(this@DeviceActivity)
                        .setTitle(it.title)
                        .setMessage(it.message)
                        .setPositiveButton(android.R.string.ok) { _, _ -> }
                        .show()
            })
        }

        // The map frame loads only when the view model asks for it and the device has a frame id.
        // Both the result and any error are ignored here.
        if (viewModel.shouldLoadMapFrame()) {
            val map_frame_id: String? = viewModel.selectedDevice?.get()?.deviceMoshi?.mapFrameId
            if (map_frame_id != null) {
                this@DeviceActivity.let {
                    disposables.add(viewModel.loadMapFrame(map_frame_id)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ }, { }))
                }
            }
        }
    }

}
