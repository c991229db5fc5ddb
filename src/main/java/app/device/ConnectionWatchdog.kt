package app.device

import s5.j_2
import u5.AndroidSchedulers
import v5.b_2
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

class ConnectionWatchdog(private val delegate: WeakReference<StateListener>) : RetryStrategy {
  private var pollTask: b_2? = null
  private var delayTask: b_2? = null

  private var needsRetry = false
  private var cooldown: Boolean = false

  private var forced = false

  private val disposables = v5.a_2()

  override fun resetRetries() {
    // With attempts at 0, the next 12 ticks send neither disconnect nor lost callbacks.
    needsRetry = true
    attempts = 0
  }

  override fun start() {
    pollTask?.g()
    // Starting at 28, ticks 28..35 send 8 onDisconnect calls, 36 sends nothing, and from 37
    // onConnectionLost follows.
    attempts = 28
    val task = j_2.x( 5, TimeUnit.SECONDS, q6.a_2.a())
      .A(AndroidSchedulers.mainThread())
      .I {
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

    disposables.c(task)
    pollTask = task
  }

  override fun stop() {
    pollTask?.g()
    delayTask?.g()

    needsRetry = false
    // attempts is left as it is here; start() sets it back to 28.
    cooldown = false
  }

  @Volatile
  private var attempts = 28

  // Blocks further connect attempts until the next 30 s tick
  private fun startCooldown() {
    delayTask?.g()
    cooldown = true
    needsRetry = false
    val task = j_2.x(30, TimeUnit.SECONDS, q6.a_2.a())
      .A(AndroidSchedulers.mainThread())
      .I {
        cooldown = false
      }

    disposables.c(task)
    delayTask = task
  }

  private fun isRetryAllowed(): Boolean {
    // forced, or a pending reset, lets a connect go through during cooldown.
    return !cooldown || needsRetry || forced
  }

  fun setForced(`val`: Boolean) {
    forced = `val`
  }

  companion object
}
