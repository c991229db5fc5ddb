/*
 * Starts a suspend block on the calling thread without going through a dispatcher.
 * startCoroutineUndispatched installs the completion's thread context and runs the block until it
 * first suspends or finishes. It then hands a finished value or a thrown exception to the
 * completion. startUndispatchedOrReturn runs a block inside the receiving scope and returns the
 * outcome to its caller.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.internal.w_2
import p8.n1_2
import p8.t_2

internal fun <R, T> (suspend (R) -> T).startCoroutineUndispatched(receiver: R, completion: Continuation<T>) {
    val actualCompletion = probeCoroutineCreated(completion)
    val value = try {
        val context = completion.context
        // The old context is restored in finally, so it is replaced only for the synchronous part,
        // even if the block throws.
        val oldValue = updateThreadContext(context, null)
        try {
            startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        actualCompletion.resumeWith(Result.failure(e))
        return
    }
    // A suspended block resumes the completion itself later, so only an immediate result is
    // delivered here.
    if (value !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resumeWith(Result.success(value as T))
    }
}

/**
 * Runs [block] directly in this scope and returns its unboxed result,
 * or [COROUTINE_SUSPENDED] if it suspends or children are still running.
 */
internal fun <T, R> w_2<T>.startUndispatchedOrReturn(receiver: R, block: suspend R.() -> T): Any? {
    return try {
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        t_2(e)
    }.let { result ->
        if (result === COROUTINE_SUSPENDED) {
            COROUTINE_SUSPENDED
        } else {
            val state = V(result)
            if (state === n1_2.b) COROUTINE_SUSPENDED
            else {
                if (state is t_2) throw state.a
                n1_2.h(state)
            }
        }
    }
}
