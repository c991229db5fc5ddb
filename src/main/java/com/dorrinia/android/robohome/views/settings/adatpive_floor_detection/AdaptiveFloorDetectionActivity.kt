/*
 * Keeps one on-screen switch for a device setting in step with FloorDetectionViewModel. onCreate
 * binds the views and registers the activity as the view model's listener. It reads a device id
 * from the intent, and only when a device is found does it hand that device to the view model,
 * load it and refresh it. Each tap creates a new loading dialog and passes the switch state to the
 * view model. Values the view model emits on switchValue are written back to the switch, and the
 * listener callbacks close the dialog.
 */
package com.dorrinia.android.robohome.views.settings.adatpive_floor_detection

import android.os.Bundle
import android.widget.Switch
import androidx.lifecycle.ViewModelProvider
import app.binding.ActivityBinding
import app.device.DeviceSessionManager
import app.feedback.AppUtils
import floordetection.FloorDetectionViewModel
import app.ui.ProgressDialog
import app.ui.TitleBarListener
import app.ui.TitleBarPart
import activity.BaseActivity
import com.dorrinia.android.robohome.views.controls.CenterToolbar
import com.tesla.android.vacuum.goog.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy

class AdaptiveFloorDetectionActivity : BaseActivity(), FloorDetectionViewModel.Listener, TitleBarListener {
    private lateinit var switchView: Switch
    private lateinit var toolbarView: CenterToolbar
    private val disposables = CompositeDisposable()
    private lateinit var viewModel: FloorDetectionViewModel
    private var loadingDialog: ProgressDialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        switchView = binding.switchAdaptiveFloorDetection
        // The switch toggles itself before its click listener runs, so isChecked already holds the
        // newly requested value.
        switchView.setOnClickListener {
            val s = it as Switch
            // Replace a still visible loading dialog before sending the new value
            loadingDialog?.apply {
                if (isShowing) {
                    dismiss()
                    loadingDialog = null
                }
            }
            loadingDialog = ProgressDialog.Builder(this).create()
            viewModel.setSwitchValue(s.isChecked)
        }
        toolbarView = binding.toolbar
        toolbarView.setDelegate(this)
        val deviceModelProvider = ViewModelProvider(this)
        viewModel = deviceModelProvider.get(FloorDetectionViewModel::class.java)
        viewModel.addListener(this)
        if (intent != null) {
            val deviceId = intent.getStringExtra("INTENT.INTENT_DEVICE_ID")
            if (!deviceId.isNullOrEmpty()) {
                val deviceRef = DeviceSessionManager.getInstance().findDeviceRefById(deviceId)
                if (deviceRef != null) {
                    viewModel.device = deviceRef
                    viewModel.load()
                    // get() may return null, and then the refresh is skipped while the earlier
                    // load still runs.
                    deviceRef.get()?.refresh()
                }
            }
        }
        // Updates are moved to the main thread because they touch a view. Setting isChecked from
        // code fires no click listener, so this does not send the value back to the view model.
        disposables.add(viewModel.switchValue
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onNext = { switchView.isChecked = it }))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing stops switch updates before the view model is released.
        disposables.clear()
        viewModel.release()
    }

    override fun dismissDialog() {
        loadingDialog?.dismiss()
    }

    override fun onTitleBarAction(element: TitleBarPart) {
        if (element == TitleBarPart.BACK) {
            finish()
        }
    }

    override fun onNoOperatePermission() {
        loadingDialog?.dismiss()
        // The loading dialog is closed first so the alert is not left behind it.
        AppUtils.showAlertDialog(
            context = this,
            msgId = R.string.activity_random_try_warning_no_operate_permission)
    }

    override fun onOtherUserChanged() {
        loadingDialog?.dismiss()
        AppUtils.showAlertDialog(
            context = this,
            msgId = R.string.activity_adaptive_floor_detection_warning_other_user_change)
    }

    override fun dismissLoadingDialog() {
        loadingDialog?.dismiss()
    }
}
