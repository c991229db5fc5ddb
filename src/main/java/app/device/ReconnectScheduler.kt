/*
 * Drives reconnect timing in two phases, reporting to a weakly held StatusListener on the main
 * thread. The connect phase calls onError every 5 s until six retries are counted, then hands over
 * to the reboot phase. The reboot phase calls onStop every 10 s and calls onStart after 60 ticks.
 * start resumes whichever phase state names, while stop clears every timer without changing state
 * or the count.
 */
package app.device

import app.alexa.errorHandler
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

class ReconnectScheduler(val delegate: WeakReference<StatusListener>) : RetryStrategy {
  var state: ReconnectState = ReconnectState.PREPARING
    private set

  private var retryCount = 0
  private val disposables = io.reactivex.disposables.CompositeDisposable()

  override fun start() {
    if(state == ReconnectState.REBOOTING) {
      scheduleReboot()
    } else {
      scheduleConnect()
    }
  }

  override fun stop() {
    disposables.clear()
  }

  override fun resetRetries() {
    retryCount = 0
  }
  
  // Ticks every 5 s while fewer than 6 retries were counted; on completion switches to reboot polling
  private fun scheduleConnect() {
    state = ReconnectState.PREPARING
    disposables.add(Observable.interval(5, TimeUnit.SECONDS, io.reactivex.schedulers.Schedulers.computation())
      .takeWhile { retryCount < 6 }
      .observeOn(AndroidSchedulers.mainThread()).subscribeBy(
      errorHandler,
      { scheduleReboot() },
      {  retryCount++ ; delegate.get()?.onError() }
    ))
  }
  
  // Ticks every 10 s for up to 60 retries, then reports to the delegate
  private fun scheduleReboot() {
    state = ReconnectState.REBOOTING
    // Zeroing here gives the reboot phase its own 60 ticks, whatever the connect phase counted.
    retryCount = 0
    disposables.add(Observable.interval(10, TimeUnit.SECONDS, io.reactivex.schedulers.Schedulers.computation())
      .takeWhile { retryCount < 60 }
      .observeOn(AndroidSchedulers.mainThread()).subscribeBy(
      errorHandler,
      { delegate.get()?.onStart() },
      { retryCount++; delegate.get()?.onStop() }
    ))
  }

  companion object
}
