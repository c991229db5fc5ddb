/*
 * Polls every 5 s on the main thread and reports to a weakly held StateListener based on an
 * attempt count: a count of 12 to 35 reports a disconnect, and a count above 36 reports a lost
 * connection. After counting, a tick calls onConnect and starts a 30 s cooldown if no cooldown is
 * active, resetRetries has asked for a retry, or forced is set. resetRetries zeroes the count and
 * flags a retry. stop disposes both timers and clears the retry and cooldown flags but leaves the
 * count.
 */
package app.device

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

class ConnectionWatchdog(private val delegate: WeakReference<StateListener>) : RetryStrategy {
  private var pollTask: Disposable? = null
  private var delayTask: Disposable? = null

  private var needsRetry = false
  private var cooldown: Boolean = false

  private var forced = false

  private val disposables = io.reactivex.disposables.CompositeDisposable()

  override fun resetRetries() {
    needsRetry = true
    attempts = 0
  }

  override fun start() {
    pollTask?.let { disposables.remove(it) }
    // Starting at 28 gives eight disconnect reports (28 to 35), then a silent tick at 36, then
    // lost-connection reports from 37 on.
    attempts = 28
    val task = Observable.interval( 5, TimeUnit.SECONDS, io.reactivex.schedulers.Schedulers.computation())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe {
        if(attempts in 12..35) {
          delegate.get()?.onDisconnect()
        } else if (attempts > 36) {
          delegate.get()?.onConnectionLost()
        }

        attempts++
        if(isRetryAllowed()) {
          delegate.get()?.onConnect()
          startCooldown()
        }
      }

    disposables.add(task)
    pollTask = task
  }

  override fun stop() {
    pollTask?.dispose()
    delayTask?.dispose()

    needsRetry = false
    cooldown = false
  }

  @Volatile
  private var attempts = 28

  // Blocks further connect attempts until the next 30 s tick
  private fun startCooldown() {
    delayTask?.let { disposables.remove(it) }
    cooldown = true
    needsRetry = false
    val task = Observable.interval(30, TimeUnit.SECONDS, io.reactivex.schedulers.Schedulers.computation())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe {
        cooldown = false
      }

    disposables.add(task)
    delayTask = task
  }

  private fun isRetryAllowed(): Boolean {
    return !cooldown || needsRetry || forced
  }

  fun setForced(`val`: Boolean) {
    forced = `val`
  }

  companion object
}
