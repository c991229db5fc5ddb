/*
 * Starts a suspend function with a receiver as a fresh continuation that has not yet been
 * dispatched, and can later route a continuation through its context's interceptor. The file-level
 * suppression lets it extend the standard library's internal continuation classes and cast the
 * suspend function to a plain two-argument function. The body begins only when the returned
 * continuation is resumed.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package coroutine.intrinsics

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

internal inline fun <R, T> (suspend R.() -> T).createCoroutineUnintercepted(
        receiver: R,
        completion: Continuation<T>
): Continuation<Unit> {
    // Debug probes may replace the completion here, so the returned value, not completion, is what
    // both branches wrap.
    val probeCompletion = probeCoroutineCreated(completion)
    // Compiled suspend lambdas extend BaseContinuationImpl and build their own state machine in
    // create, so no wrapper is needed.
    return if (this is BaseContinuationImpl)
        create(receiver, probeCompletion)
    else {
        // Wraps a suspend function that is not a compiled coroutine: the first resume invokes it,
        // the second passes its result through, any further resume fails.
        val context = probeCompletion.context
        // An empty context marks restricted suspension, which needs RestrictedContinuationImpl;
        // any other context is kept by ContinuationImpl so interception still works.
        if (context === EmptyCoroutineContext)
            object : RestrictedContinuationImpl(probeCompletion as Continuation<Any?>) {
                private var label = 0

                override fun invokeSuspend(result: Result<Any?>): Any? =
                        when (label) {
                            0 -> {
                                label = 1
                                // A resume with a failure before the body starts rethrows here, so
                                // the function is never invoked.
                                result.getOrThrow()
                                (this@createCoroutineUnintercepted as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
                            }
                            1 -> {
                                label = 2
                                // The value returned here goes to the completion, ending the
                                // coroutine.
                                result.getOrThrow()
                            }
                            else -> error("This coroutine had already completed")
                        }
            }
        else
            object : ContinuationImpl(probeCompletion as Continuation<Any?>, context) {
                private var label = 0

                override fun invokeSuspend(result: Result<Any?>): Any? =
                        when (label) {
                            0 -> {
                                label = 1
                                result.getOrThrow()
                                (this@createCoroutineUnintercepted as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
                            }
                            1 -> {
                                label = 2
                                result.getOrThrow()
                            }
                            else -> error("This coroutine had already completed")
                        }
            }
    }
}

/**
 * Returns the intercepted continuation when this is a [ContinuationImpl], otherwise this continuation itself.
 */
internal fun <T> Continuation<T>.intercepted(): Continuation<T> =
        ((this as? ContinuationImpl)?.intercepted() ?: this) as Continuation<T>
