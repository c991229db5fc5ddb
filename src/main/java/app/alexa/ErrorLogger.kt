package app.alexa

import timber.log.Timber as a_2

/**
 * Can be passed wherever a Throwable_Handler is expected; every throwable goes to a_2.b.
 */
object ErrorLogger : Throwable_Handler {
    override fun invoke(throwable: Throwable) {
        a_2.e(throwable)
    }
}
