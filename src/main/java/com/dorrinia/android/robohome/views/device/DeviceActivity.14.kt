package com.dorrinia.android.robohome.views.device

import android.content.Intent
import android.view.View
import app.model.DeviceState
import app.feedback.AppUtils
import app.robohome.devicepresenter.DeviceStateListener
import app.robohome.devicepresenter.FanModeListener
import app.robohome.devicepresenter.FeatureStateListener
import app.robohome.devicepresenter.ImageControlDelegate
import app.robohome.devicepresenter.MapEditPresenter
import app.robohome.devicepresenter.ManualControlController
import app.robohome.devicepresenter.ManualControlDelegate
import app.robohome.devicepresenter.ModeSelectListener
import app.robohome.devicepresenter.MoreFuncDelegate
import app.robohome.devicepresenter.MoreFunctionListener
import app.robohome.devicepresenter.MopModeListener
import app.robohome.devicepresenter.OperationConfirmListener
import app.robohome.devicepresenter.OperationDelegate
import app.robohome.devicepresenter.VacuumOperationListener
import app.ui.TitleBarListener
import activity.BaseActivity
import com.dorrinia.android.robohome.views.controls.CenterToolbar
import com.dorrinia.android.robohome.views.controls.map_view.DrawingListener
import com.dorrinia.android.robohome.views.controls.map_view.MapView
import com.dorrinia.android.robohome.views.controls.map_view.MapViewListener
import com.dorrinia.android.robohome.views.settings.firmware_update.FirmwareUpdateActivity
import com.tesla.android.vacuum.goog.R
import app.alexa.getErrorHandler
import guide.GuideCallback
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy

class DeviceActivity : BaseActivity(),
        TitleBarListener,
        VacuumOperationListener,
        OperationDelegate,
        FanModeListener,
        FeatureStateListener,
        MoreFunctionListener,
        MapViewListener,
        MoreFuncDelegate ,
        DeviceStateListener,
        ManualControlDelegate ,
        ImageControlDelegate,
        DrawingListener, View.OnClickListener,
        MopModeListener,
        ManualControlController.ManualControlListener,
        OperationConfirmListener,
        ModeSelectListener, GuideCallback  {

    companion object {
        const val INTENT_DEVICE_ID = "INTENT.INTENT_DEVICE_ID"
    }

    private lateinit var toolbar: CenterToolbar
    private lateinit var widgetVacuumOperation: VacuumOperationWidget
    private lateinit var mapView: MapView
    private lateinit var smartPartitionAreaConfigWidget: VacuumSmartPartitionAreaConfigWidget

    private lateinit var viewModel: MapEditPresenter


    private var disposable: Disposable? = null

    private val disposables = CompositeDisposable()

    private var animateOnShow = true

    override fun onDestroy() {
        super.onDestroy()
        // Cancel every subscription added in onResume before the presenter is torn down, so none
        // of their callbacks run afterwards; clear() leaves the container reusable.
        disposables.clear()
        viewModel.onDestroy()

        mapView.setShowSmartAreaCleanOrder(false)
        widgetVacuumOperation.releaseSweepLock()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // A null intent or one without this extra leaves the screen as it is; only the extra's
        // presence is checked, not its value.
        if (intent?.hasExtra("LOAD_MAP_SUCCESS_AND_CLEAR_MAP") == true) {
            reloadDevice()
        }
    }

    override fun onResume() {
        super.onResume()

        animateOnShow = true
        // The held subscription is cancelled only while sweeping is not idle; when idle it keeps
        // running.
        if (!viewModel.isSweepIdle()) {
            disposable?.dispose()
        }

        // A fetch runs on every resume, and each one is kept in disposables until onDestroy.
        viewModel.containerRef?.get()?.device?.id?.let {
            viewModel.fetchDeviceInfo(it)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            {
                                onDeviceLoaded(it)
                            },
                            {
                                handleDeviceError(it)
                            }
                    )
                    .addTo(disposables)
        }

        viewModel.containerRef?.get()?.device?.name?.also {
            toolbar.title = it
        }

        // Prompts only when the flag is true and the device state is known; offline, connecting or
        // already updating devices are never prompted.
        viewModel.containerRef?.get()?.firmwareUpdateSubject?.observeOn(AndroidSchedulers.mainThread())?.subscribeBy(onError = getErrorHandler(), onNext = {
            val deviceStateSubject = viewModel.deviceStateSubject.value ?: return@subscribeBy
            if (it && deviceStateSubject != DeviceState.OFFLINE
                    && deviceStateSubject != DeviceState.SPEECH_UPDATING
                    && deviceStateSubject != DeviceState.FIRMWARE_UPDATING
                    && deviceStateSubject != DeviceState.CONNECTING
            ) {
                val isDefaultDevice = viewModel.containerRef?.get()?.isDefaultDevice() == true
                // Owners get a dialog leading to the firmware update screen; other users can only
                // confirm and leave this screen.
                if (isDefaultDevice) {
                    // Without a device id the owner sees no dialog at all.
                    viewModel.containerRef?.get()?.device?.id?.also { id ->
                        AppUtils.showAlertDialog(this, R.string.warning_firmware_update_owner) { _, _ ->
                            startActivity(Intent(this, FirmwareUpdateActivity::class.java).also {
                                // The update screen reads the device id under this same key.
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
}
