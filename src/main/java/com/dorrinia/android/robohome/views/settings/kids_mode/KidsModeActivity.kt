/*
 * Keeps one switch in step with the robot's kids-mode state. onCreate finds the controller by the
 * intent's device id, subscribes to the store's lock status and asks the robot for it. Each report
 * cancels any pending timeout, closes the progress dialog and sets the switch. A tap goes through
 * onSwitchClicked, which sends the switch's new value and arms the timeout, so the report stream
 * and the timer share timeout and loadingDialog. onDestroy disposes both the subscription and any
 * pending timer.
 */
package com.dorrinia.android.robohome.views.settings.kids_mode

import android.os.Bundle
import activity.BaseActivity
import app.binding.KidsModeBinding
import app.device.DeviceController
import app.device.DeviceSessionManager
import app.feedback.AppUtils
import app.ui.ProgressDialog
import app.ui.TitleBarListener
import app.ui.TitleBarPart
import com.tesla.android.vacuum.goog.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

/**
 * Kids mode (the child safety lock): the switch shows the robot's CHILD_SAFETY_LOCK report and a
 * tap sends SET_KID_MODE. Without an answer within 15 s the switch goes back to the last reported
 * value.
 */
class KidsModeActivity : BaseActivity(), TitleBarListener {
    private lateinit var binding: KidsModeBinding
    private var deviceRef: WeakReference<DeviceController>? = null
    private var loadingDialog: ProgressDialog? = null
    /**
     * Only the most recent 15 s timer; a report or a new tap disposes it.
     */
    private var timeout: Disposable? = null
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = KidsModeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setDelegate(this)
        binding.toolbar.setTitle(R.string.activity_device_setting_item_kids_mode)

        val deviceId = intent.getStringExtra("INTENT.INTENT_DEVICE_ID")
        if (!deviceId.isNullOrEmpty()) {
            deviceRef = DeviceSessionManager.getInstance().findDeviceRefById(deviceId)
        }
        // A click listener, so the value set from the robot's reports sends nothing.
        binding.kidsModeSwitch.setOnClickListener { onSwitchClicked() }

        // With no controller the click listener is still set, but onSwitchClicked returns at once
        // and nothing is sent.
        val controller = deviceRef?.get() ?: return
        disposables.add(controller.deviceStore.childSafetyLockStatus
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onNext = {
                timeout?.dispose()
                loadingDialog?.dismiss()
                binding.kidsModeSwitch.isChecked = it
            }))
        controller.queryKidMode()
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
    }

    override fun onTitleBarAction(element: TitleBarPart) {
        if (element == TitleBarPart.BACK) {
            finish()
        }
    }

    private fun onSwitchClicked() {
        val controller = deviceRef?.get() ?: return
        // A null status counts as off.
        val reported = controller.deviceStore.childSafetyLockStatus.value == true
        // The switch has already toggled when the click arrives: isChecked is the requested value.
        if (controller.device.isTrial == true) {
            // Puts the switch back to the reported value, undoing the toggle the tap made.
            binding.kidsModeSwitch.isChecked = reported
            AppUtils.showAlertDialog(this, R.string.activity_random_try_warning_no_operate_permission)
            return
        }
        loadingDialog?.dismiss()
        loadingDialog = ProgressDialog.Builder(this).create()
        controller.setKidMode(binding.kidsModeSwitch.isChecked)
        timeout?.dispose()
        // Example: the robot reported off, and a tap turns the switch on and sends true. A report
        // within 15 s disposes this timer. Otherwise the switch is set from the store again, so it
        // goes back to off if no report came, and a timeout alert appears.
        timeout = Observable.timer(15, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onNext = {
                loadingDialog?.dismiss()
                binding.kidsModeSwitch.isChecked = controller.deviceStore.childSafetyLockStatus.value == true
                AppUtils.showAlertDialog(this, R.string.warning_network_timeout)
            })
        disposables.add(timeout!!)
    }
}
