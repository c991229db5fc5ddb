@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.internal.resumeCancellableWith

/**
 * Goes through the interceptor, so the body is dispatched rather than run inline. onCancellation
 * is handed to the cancellable resume.
 */
internal fun <R, T> (suspend (R) -> T).startCoroutineCancellable(receiver: R, completion: Continuation<T>, onCancellation: ((cause: Throwable) -> Unit)? = null) =
    runSafely(completion) {
        createCoroutineUnintercepted(receiver, completion).intercepted().resumeCancellableWith(Result.success(Unit), onCancellation)
    }

/**
 * Resumes this continuation with [Unit] through its interceptor; failures are reported to [caller].
 */
internal fun Continuation<Unit>.resumeCancellable(caller: Continuation<*>) = runSafely(caller) {
    intercepted().resumeCancellableWith(Result.success(Unit))
}

/**
 * Runs [block]; if it throws, resumes [completion] with the exception and rethrows it.
 */
private inline fun runSafely(completion: Continuation<*>, block: () -> Unit) {
    try {
        block()
    } catch (e: Throwable) {
        resumeAndRethrow(completion, e)
    }
}

/**
 * The completion sees the failure before it is rethrown, so the error reaches both the
 * continuation and the caller's stack.
 */
private fun resumeAndRethrow(completion: Continuation<*>, e: Throwable) {
    completion.resumeWith(Result.failure(e))
    throw e
}
