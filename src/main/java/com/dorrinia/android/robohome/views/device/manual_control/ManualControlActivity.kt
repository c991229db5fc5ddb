/*
 * Lets the user drive the robot found by the intent's device id. Each tap on left, right or
 * forward sends one command. Holding one of those buttons repeats the command every 200 ms through
 * an Rx interval, and the start button toggles a continuous forward repeat. Each direction keeps
 * its own Disposable, and all of them are also added to one CompositeDisposable. onPause disposes
 * every repeat, and onResume restarts only the forward repeat if continuous mode is on.
 */
package com.dorrinia.android.robohome.views.device.manual_control

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import app.binding.ManualControlBinding
import app.device.DeviceController
import app.device.DeviceSessionManager
import app.ui.TitleBarListener
import app.ui.TitleBarPart
import activity.BaseActivity
import com.dorrinia.android.robohome.views.controls.CenterToolbar
import com.tesla.android.vacuum.goog.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

class ManualControlActivity : BaseActivity(), View.OnClickListener, TitleBarListener, View.OnTouchListener {

    private lateinit var toolbar: CenterToolbar
    private lateinit var controlIv: ImageView
    private lateinit var leftIv: ImageView
    private lateinit var rightIv: ImageView
    private lateinit var upIv: ImageView
    private lateinit var chargeIv: ImageView

    /**
     * Toggled by the start button and kept across pause, so onResume can restart continuous
     * forward.
     */
    private var running = false
    /**
     * Stays null when the intent has no device id or the lookup finds nothing; every command is
     * then skipped.
     */
    private var deviceRef: WeakReference<DeviceController>? = null
    private var upSubscription: Disposable? = null
    private var leftSubscription: Disposable? = null
    private var rightSubscription: Disposable? = null
    /**
     * Stopped repeats stay in this composite until onPause clears it.
     */
    private val subscriptions = CompositeDisposable()

    /**
     * Disposes any live forward timer first, so at most one forward repeat runs.
     */
    private fun startUpRepeat() {
        upSubscription?.let {
            if (!it.isDisposed) {
                upSubscription?.dispose()
            }
        }
        // The first tick comes after 200 ms, on the computation scheduler. Ticks are moved to the
        // main thread, so device calls run there. On error the stream emits one final tick, whose
        // value is unused, and then completes.
        Observable.interval(200L, TimeUnit.MILLISECONDS, Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorResumeNext { _: Throwable -> Observable.just(-1L) }
            .subscribeBy(onNext = { getDeviceDelegate()?.get()?.moveForward() })
            .also { subscriptions.add(it) }
            .also { upSubscription = it }
    }

    private fun startLeftRepeat() {
        leftSubscription?.let {
            if (!it.isDisposed) {
                leftSubscription?.dispose()
            }
        }
        Observable.interval(200L, TimeUnit.MILLISECONDS, Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorResumeNext { _: Throwable -> Observable.just(-1L) }
            .subscribeBy(onNext = { getDeviceDelegate()?.get()?.turnLeft(false) })
            .also { subscriptions.add(it) }
            .also { leftSubscription = it }
    }

    private fun startRightRepeat() {
        rightSubscription?.let {
            if (!it.isDisposed) {
                rightSubscription?.dispose()
            }
        }
        Observable.interval(200L, TimeUnit.MILLISECONDS, Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorResumeNext { _: Throwable -> Observable.just(-1L) }
            .subscribeBy(onNext = { getDeviceDelegate()?.get()?.turnRight(false) })
            .also { subscriptions.add(it) }
            .also { rightSubscription = it }
    }

    /**
     * Setting the field to null lets the next start skip its dispose check.
     */
    private fun stopUpRepeat() {
        upSubscription?.dispose()
        upSubscription = null
    }

    private fun stopLeftRepeat() {
        leftSubscription?.dispose()
        leftSubscription = null
    }

    private fun stopRightRepeat() {
        rightSubscription?.dispose()
        rightSubscription = null
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.manual_control_start -> {
                running = !running
                if (running) {
                    startUpRepeat()
                    controlIv.setImageResource(R.mipmap.manual_control_pause)
                } else {
                    controlIv.setImageResource(R.mipmap.manual_control_start)
                    stopUpRepeat()
                }
            }
            // Sends one command per click, in addition to any hold repeat started in onTouch.
            R.id.manual_control_left -> deviceRef?.get()?.turnLeft(false)
            R.id.manual_control_right -> deviceRef?.get()?.turnRight(false)
            R.id.manual_control_up -> deviceRef?.get()?.moveForward()
            R.id.manual_control_charge_iv -> deviceRef?.get()?.returnToCharge()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = ManualControlBinding.inflate(layoutInflater)
        setContentView(binding.root)

        toolbar = binding.manualControlToolbar
        toolbar.setDelegate(this)
        // Without this extra, deviceRef stays null.
        val deviceId: String? = intent.getStringExtra("INTENT.INTENT_DEVICE_ID")
        deviceId?.let {
            deviceRef = DeviceSessionManager.getInstance().findDeviceRefById(it)
        }

        controlIv = binding.manualControlStart
        leftIv = binding.manualControlLeft
        rightIv = binding.manualControlRight
        upIv = binding.manualControlUp
        chargeIv = binding.manualControlChargeIcon

        controlIv.setOnClickListener(this)
        leftIv.setOnClickListener(this)
        rightIv.setOnClickListener(this)
        upIv.setOnClickListener(this)
        chargeIv.setOnClickListener(this)
        // Only the three direction buttons repeat while held; start and charge react to clicks
        // only.
        leftIv.setOnTouchListener(this)
        rightIv.setOnTouchListener(this)
        upIv.setOnTouchListener(this)
    }

    /**
     * Stops all commands while the activity is in the background but leaves running unchanged.
     */
    override fun onPause() {
        super.onPause()
        stopUpRepeat()
        stopRightRepeat()
        stopLeftRepeat()
        subscriptions.clear()
    }

    override fun onResume() {
        super.onResume()
        // Held turns are not resumed; they restart only with a new press.
        if (running) {
            startUpRepeat()
        }
    }

    /**
     * A press starts a repeat on DOWN and stops it on UP or CANCEL. A tap released before 200 ms
     * sends only the click command. A one-second hold sends about five repeat commands, plus the
     * click if the release lands on the button.
     */
    override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
        when {
            motionEvent?.action == MotionEvent.ACTION_DOWN -> {
                when (view?.id) {
                    R.id.manual_control_left -> { startLeftRepeat() }
                    R.id.manual_control_right -> { startRightRepeat() }
                    R.id.manual_control_up -> { startUpRepeat() }
                }
            }
            motionEvent?.action == MotionEvent.ACTION_UP || motionEvent?.action == MotionEvent.ACTION_CANCEL -> {
                when (view?.id) {
                    R.id.manual_control_left -> { stopLeftRepeat() }
                    R.id.manual_control_right -> { stopRightRepeat() }
                    // While continuous mode is on, releasing forward keeps the timer that the
                    // press started, which replaced the earlier continuous one.
                    R.id.manual_control_up -> { if (!running) stopUpRepeat() }
                }
            }
            else -> {
                //ignore
            }
        }
        // Returning false passes the event on, so the click listener still fires.
        return false
    }

    /**
     * Every title bar action closes the screen.
     */
    override fun onTitleBarAction(element: TitleBarPart) {
        finish()
    }

    override fun onBackPressed() {
        finish()
    }

    fun getDeviceDelegate(): WeakReference<DeviceController>? = deviceRef
}
