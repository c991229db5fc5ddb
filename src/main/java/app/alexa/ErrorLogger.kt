package app.alexa

import timber.log.Timber

/**
 * Can be passed wherever a Throwable_Handler is expected; every throwable goes to Timber.e.
 */
object ErrorLogger : Throwable_Handler {
    override fun invoke(throwable: Throwable) {
        Timber.e(throwable)
    }
}
