package contract

import android.content.Context
import android.content.Intent

/**
 * Turns an input into a launch Intent, and the returned code and Intent into an output. A non-null
 * getSynchronousResult, null by default, answers without a launch.
 */
abstract class ActivityResultContract<I, O> {

    abstract fun createIntent(
        context: Context,
        input: I
    ): Intent


    abstract fun parseResult(
        resultCode: Int,
        intent: Intent?
    ): O

    open fun getSynchronousResult(
        context: Context,
        input: I
    ): SynchronousResult<O>? = null


    class SynchronousResult<T>(val value: T)
}
