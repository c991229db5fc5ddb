package app.device

import app.alexa.getErrorHandler
import p6.subscribeBy
import q6.Schedulers
import s5.Observable
import u5.AndroidSchedulers
import v5.CompositeDisposable

import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

internal class ConnectionRetryer constructor(
        private val vacuumType: Generation,
        val delegate: WeakReference<LifecycleListener>
    ) : RetryStrategy {

    /**
     * start resumes the reboot phase when an earlier run had already reached it.
     */
    private var state: ReconnectState = ReconnectState.PREPARING
    private val subscriptions = CompositeDisposable()
    private var retryCount = 0

    /**
     * retryCount caps this phase at 6 onInit calls; on completion the reboot phase begins.
     */
    private fun startPrepareRetry() {
        state = ReconnectState.PREPARING

        var observable = Observable.x(5, TimeUnit.SECONDS, Schedulers.a())
                .O { _ ->
                    retryCount < 6
                }
                .A(AndroidSchedulers.a())
        var subscription = observable.subscribeBy(getErrorHandler(), {
                startRebootRetry()
        }) { _ ->
            retryCount++
            delegate.get()?.onInit()
        }
        subscriptions.c(subscription)
    }

    private fun startRebootRetry() {
        state = ReconnectState.REBOOTING
        // Reset so the reboot phase gets its own budget of 60 onRelease calls before onFail.
        retryCount = 0

        var observable = Observable.x(10, TimeUnit.SECONDS, Schedulers.a())
                .O { _ ->
                    retryCount < 60
                }
                .A(AndroidSchedulers.a())
        var subscription = observable.subscribeBy(getErrorHandler(), {
                delegate.get()?.onFail()
            }) { _ ->
                retryCount++
                delegate.get()?.onRelease()
            }
        subscriptions.c(subscription)
    }

    private fun startPrepareMonitor() {
        var observable = Observable.x(5, TimeUnit.SECONDS, Schedulers.a())
        var subscription = observable.subscribeBy(onError = getErrorHandler(), onNext = { _ ->
                delegate.get()?.onInit()
            })
        subscriptions.c(subscription)
    }

    private fun startRebootMonitor() {
        var observable = Observable.x(5, TimeUnit.SECONDS, Schedulers.a())
        var subscription = observable.subscribeBy(onError = getErrorHandler(), onNext = { _ ->
                delegate.get()?.onRelease()
            })
        subscriptions.c(subscription)
    }

    /**
     * GEN_TWO devices get only the uncapped monitor; other generations go through the capped
     * prepare and reboot phases.
     */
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
     * Skips the prepare phase and goes straight to reboot handling.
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

    /**
     * state and retryCount are left as they are, so a later start continues the same phase.
     */
    override fun stop() {
        subscriptions.e()
    }

    override fun resetRetryCount() {
        retryCount = 0
    }

    companion object
}
