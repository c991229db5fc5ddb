package app.device

import app.alexa.errorHandler
import s5.j_2
import u5.AndroidSchedulers
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

/**
 * Runs a connect phase, then a reboot phase; state records which phase start() resumes.
 */
class ReconnectScheduler(val delegate: WeakReference<StatusListener>) : RetryStrategy {
  var state: ReconnectState = ReconnectState.PREPARING
    private set

  private var retryCount = 0
  private val disposables = v5.a_2()

  override fun start() {
    // A scheduler already in the reboot phase resumes it instead of starting the connect phase
    // again.
    if(state == ReconnectState.REBOOTING) {
      scheduleReboot()
    } else {
      scheduleConnect()
    }
  }

  override fun stop() {
    disposables.e()
  }

  override fun resetRetries() {
    retryCount = 0
  }
  
  // Ticks every 5 s while fewer than 6 retries were counted; on completion switches to reboot polling
  private fun scheduleConnect() {
    state = ReconnectState.PREPARING
    disposables.c(p6.a_2.e(j_2.x(5, TimeUnit.SECONDS, q6.a_2.a())
      .O { retryCount < 6 }
      .A(AndroidSchedulers.mainThread()),
      errorHandler,
      { scheduleReboot() },
      {  retryCount++ ; delegate.get()?.onError() }
    ))
  }
  
  // Ticks every 10 s for up to 60 retries, then reports to the delegate
  private fun scheduleReboot() {
    state = ReconnectState.REBOOTING
    // The count restarts here, so the reboot phase gets its own 60-tick budget.
    retryCount = 0
    disposables.c(p6.a_2.e(j_2.x(10, TimeUnit.SECONDS, q6.a_2.a())
      .O { retryCount < 60 }
      .A(AndroidSchedulers.mainThread()),
      errorHandler,
      { delegate.get()?.onStart() },
      { retryCount++; delegate.get()?.onStop() }
    ))
  }

  companion object
}
