/*
 * Keeps actions parsed from shortcut ids for 30 seconds so that a later step can claim the action
 * for a device. register adds an action and schedules its removal. takeByDevice removes and
 * returns one action, and hasPending only checks. Every access locks the list, because the expiry
 * timers fire on the computation scheduler.
 */
package app.shortcut

import app.alexa.getErrorHandler
import java.util.concurrent.TimeUnit
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.Observable

object ShortcutRegistry {
    private val pendingActions: ArrayList<ShortcutAction> = ArrayList()

    private val subscriptions = io.reactivex.disposables.CompositeDisposable()


    fun register(actionId: String) {
        ShortcutAction.parse(actionId)?.let {
            // Registering the same id twice adds two equal entries, each with its own timer.
            synchronized(pendingActions) { pendingActions.add(it) }
            scheduleExpiry(it)
        }
    }

    // Forget the pending action once 30 seconds have passed
    private fun scheduleExpiry(action: ShortcutAction) {
        subscriptions.add(
            Observable.timer(30L, TimeUnit.SECONDS, io.reactivex.schedulers.Schedulers.computation())
                .subscribeBy(onError = getErrorHandler()) {
                    // Data-class equality removes the first equal entry. If the entry was already
                    // taken, this does nothing, or it removes a later duplicate.
                    synchronized(pendingActions) { pendingActions.remove(action) }
                }
        )
    }


    fun takeByDevice(deviceId: String): ShortcutAction? {
        return synchronized(pendingActions) {
            // find returns the earliest-registered pending action for the device.
            val action =
                pendingActions.find { it.deviceId == deviceId } ?: return null
            pendingActions.remove(action)
            action
        }
    }


    fun hasPending(deviceId: String): Boolean {
        return synchronized(pendingActions) {
            pendingActions.any {
                it.deviceId.equals(deviceId)
            }
        }
    }
}
