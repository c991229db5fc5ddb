/*
 * Shows a device's connection state only through the view's background drawable. Offline and
 * online are static images; connecting blinks by ticking an Rx interval on the computation
 * scheduler and swapping the drawable on the main thread. setDeviceStatus, setVisibility and the
 * attach and detach callbacks share one ticker subscription. Each start disposes the previous
 * ticker, detaching stops it, and attaching restarts it if the stored status is still connecting.
 * Init gives the view the offline look.
 */
package com.dorrinia.android.robohome.views.controls

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.tesla.android.vacuum.goog.R
import app.ui.ConnectionState
import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.rxkotlin.subscribeBy
import java.util.concurrent.TimeUnit

class DeviceStatusIndicator(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * Handle for the blink ticker; null until the first connecting state starts one.
     */
    private var tickSubscription: Disposable? = null
    /**
     * Stored so onAttachedToWindow can resume blinking after a detach.
     */
    private var status: ConnectionState = ConnectionState.OFFLINE
    /**
     * Picks the drawable the next tick applies; it flips on every tick.
     */
    private var blinkVisible: Boolean = true

    fun getCurrentStatus(): ConnectionState = status

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        // Only GONE stops the blink; INVISIBLE leaves the ticker running.
        if (visibility == View.GONE) {
            tickSubscription?.let {
                it.dispose()
            }
        }
    }

    public fun setDeviceStatus(status: ConnectionState) {
        this.status = status
        // Disposing first keeps an earlier blink from overwriting the drawable chosen below.
        this.tickSubscription?.let {
            it.dispose()
        }

        when (status) {
            ConnectionState.OFFLINE -> {
                this.setBackgroundResource(R.drawable.device_status_offline)
            }

            ConnectionState.ONLINE -> {
                this.setBackgroundResource(R.drawable.device_status_online)
            }

            ConnectionState.CONNECTING -> {
                startConnecting()
            }

            else -> {
                // ignore
            }
        }
    }

    protected override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        this.tickSubscription?.let {
            if (!it.isDisposed()) {
                this.tickSubscription?.let {
                    it.dispose()
                }
            }
        }
    }

    protected override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Detaching disposed the ticker, so a view reattached while connecting resumes blinking
        // here.
        if (this.status == ConnectionState.CONNECTING) {
            startConnecting()
        }
    }

    private fun startConnecting() {
        if (tickSubscription != null) {
            tickSubscription?.let {
                it.dispose()
            }
        }

        this.setBackgroundResource(R.drawable.device_status_connecting)
        // With false, the first tick after one second shows offline, the second shows connecting
        // again, and so on.
        blinkVisible = false
        // Toggle between the connecting and offline drawables once per second
        this.tickSubscription = Observable
            .interval(1, TimeUnit.SECONDS, Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy({ }, { }) {
                if (blinkVisible) {
                    setBackgroundResource(R.drawable.device_status_connecting)
                } else {
                    setBackgroundResource(R.drawable.device_status_offline)
                }

                blinkVisible = !blinkVisible
            }
    }

    init {
        this.setBackgroundResource(R.drawable.device_status_offline)
    }
}
