/*
 * Fires reconnection callbacks on a weakly held LifecycleListener using RxJava intervals. Models
 * other than GEN_TWO go through a prepare phase that calls onInit every 5 seconds, then a reboot
 * phase that calls onRelease every 10 seconds, and finally onFail. GEN_TWO uses monitors that
 * never complete instead. All subscriptions share one CompositeDisposable that stop clears, and
 * state remembers the phase so a later start resumes it.
 */
package app.device

import app.alexa.getErrorHandler
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

internal class ConnectionRetryer constructor(
        private val vacuumType: Generation,
        val delegate: WeakReference<LifecycleListener>
    ) : RetryStrategy {

    /**
     * Only startPrepareRetry and startRebootRetry set this, so start can tell whether the prepare
     * phase has already finished.
     */
    private var state: ReconnectState = ReconnectState.PREPARING
    private val subscriptions = CompositeDisposable()
    private var retryCount = 0

    private fun startPrepareRetry() {
        state = ReconnectState.PREPARING

        // Ticks continue until retryCount, which goes up once per onInit, reaches 6. The
        // completion then hands over to the reboot phase.
        var observable = Observable.interval(5, TimeUnit.SECONDS, Schedulers.computation())
                .takeWhile { _ ->
                    retryCount < 6
                }
                .observeOn(AndroidSchedulers.mainThread())
        // subscribeBy takes its arguments as onError, onComplete and onNext, so the middle lambda
        // runs only when the six retries are used up.
        var subscription = observable.subscribeBy(getErrorHandler(), {
                startRebootRetry()
        }) { _ ->
            retryCount++
            delegate.get()?.onInit()
        }
        subscriptions.add(subscription)
    }

    private fun startRebootRetry() {
        state = ReconnectState.REBOOTING
        // Starts the counter from zero so the reboot phase gets its own 60 attempts.
        retryCount = 0

        var observable = Observable.interval(10, TimeUnit.SECONDS, Schedulers.computation())
                .takeWhile { _ ->
                    retryCount < 60
                }
                .observeOn(AndroidSchedulers.mainThread())
        var subscription = observable.subscribeBy(getErrorHandler(), {
                // onFail is called once, when all 60 reboot attempts have passed.
                delegate.get()?.onFail()
            }) { _ ->
                retryCount++
                delegate.get()?.onRelease()
            }
        subscriptions.add(subscription)
    }

    private fun startPrepareMonitor() {
        // Without takeWhile or observeOn, this interval never completes, and onInit runs on a
        // computation thread until stop is called.
        var observable = Observable.interval(5, TimeUnit.SECONDS, Schedulers.computation())
        var subscription = observable.subscribeBy(onError = getErrorHandler(), onNext = { _ ->
                delegate.get()?.onInit()
            })
        subscriptions.add(subscription)
    }

    private fun startRebootMonitor() {
        var observable = Observable.interval(5, TimeUnit.SECONDS, Schedulers.computation())
        var subscription = observable.subscribeBy(onError = getErrorHandler(), onNext = { _ ->
                delegate.get()?.onRelease()
            })
        subscriptions.add(subscription)
    }

    override fun start() {
        if (vacuumType === Generation.GEN_TWO) {
            startPrepareMonitor()
        } else if (state === ReconnectState.REBOOTING) {
            startRebootRetry()
        } else {
            startPrepareRetry()
        }
    }

    /**
     * Always goes directly to the reboot step, clearing any running subscriptions first.
     */
    fun restart() {
        if (vacuumType === Generation.GEN_TWO) {
            stop()
            startRebootMonitor()
        } else {
            stop()
            startRebootRetry()
        }
    }

    override fun stop() {
        // clear disposes the current subscriptions but, unlike dispose, leaves the container
        // usable for the next start.
        subscriptions.clear()
    }

    override fun resetRetries() {
        retryCount = 0
    }

    companion object
}
