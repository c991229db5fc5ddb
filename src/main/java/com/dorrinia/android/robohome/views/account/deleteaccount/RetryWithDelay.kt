/*
 * Serves as a retryWhen handler. Each error from the attempts stream is flat-mapped to either a
 * timer, which causes a resubscription after the delay, or an error, which ends the stream. Only
 * HttpExceptions that ErrorMapper maps to one of the listed server codes are retried. The count
 * lives on the instance and is never reset, so one instance covers a single subscription's
 * retries. With maxRetries 3, the fourth retryable error is passed downstream.
 */
package com.dorrinia.android.robohome.views.account.deleteaccount

import app.alexa.ErrorMapper
import app.api.ApiErrorCode
import io.reactivex.Flowable
import io.reactivex.functions.Function
import org.reactivestreams.Publisher
import retrofit2.HttpException
import java.util.concurrent.TimeUnit

/**
 * Retry with interval. The listed server errors are retried after [delayMillis],
 * up to [maxRetries] times. Other errors are passed on.
 *
 * Using the flatMap transform to control the retry behaviour.
 */
internal class RetryWithDelay(
    private val maxRetries: Int,
    private val delayMillis: Int,
) : Function<Flowable<out Throwable>, Publisher<*>> {

    /**
     * Counts the retries granted so far across every error this instance has handled.
     */
    private var retryCount = 0

    override fun apply(attempts: Flowable<out Throwable>): Publisher<*> {
        return attempts.flatMap { throwable: Throwable ->
            retryOnError(this, throwable)
        }
    }

    private fun retryOnError(rwd: RetryWithDelay, throwable: Throwable): Flowable<*> {
        return if (throwable is HttpException) {
            val normalError = ErrorMapper.map(throwable)
            when (normalError?.code) {
                // The pre-increment counts this error before comparing it with the limit. With
                // maxRetries 3, counts 1 to 3 retry and count 4 fails.
                ApiErrorCode.SERVER_AUTHENTICATION_REQUIRED,
                ApiErrorCode.SERVER_LOOP_DETECTED,
                ApiErrorCode.SERVER_NOT_EXTENDED,
                ApiErrorCode.SERVER_INSUFFICIENT_STORAGE,
                ApiErrorCode.SERVER_VARIANT_ALSO_NEGOTIATES,
                ApiErrorCode.SERVER_VERSION_NOT_SUPPORT,
                ApiErrorCode.SERVER_GATEWAY_TIMEOUT,
                ApiErrorCode.SERVER_UNAVAILABLE -> if (++rwd.retryCount <= rwd.maxRetries) {
                    // The timer's single emission tells retryWhen to resubscribe upstream after
                    // delayMillis.
                    Flowable.timer(rwd.delayMillis.toLong(), TimeUnit.MILLISECONDS)
                } else {
                    Flowable.error(throwable)
                }

                else -> Flowable.error<Any>(throwable)
            }
        } else {
            // Errors that are not HTTP errors, such as timeouts or unknown hosts, are never
            // retried here.
            Flowable.error<Any>(throwable)
        }
    }
}
