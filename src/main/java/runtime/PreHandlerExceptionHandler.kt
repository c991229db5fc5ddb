/*
 * A coroutine exception handler that, only on API 26 and 27, passes the exception to the Thread
 * uncaught-exception pre-handler found by reflection. On other API levels it does nothing.
 */
package runtime

import android.os.Build

import java.lang.reflect.Method
import java.lang.reflect.Modifier

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

class PreHandlerExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    /**
     * Holding this means the lookup has not run yet. Afterwards it holds the Method or null, so
     * reflection happens only once.
     */
    @Volatile
    private var _preHandler: Any? = this

    private fun getPreHandler(): Method? {
        val obj = _preHandler
        return if (obj !== this) {
            obj as Method?
        } else {
            val preHandlerMethod = try {
                val declaredMethod = Thread::class.java.getDeclaredMethod("getUncaughtExceptionPreHandler")
                val isPublic = Modifier.isPublic(declaredMethod.modifiers)
                val isStatic = Modifier.isStatic(declaredMethod.modifiers)
                // Only a public static method can be invoked with the null receiver that
                // handleException uses.
                if (isPublic && isStatic) {
                    declaredMethod
                } else {
                    null
                }
            } catch (unused: Throwable) {
                null
            }
            _preHandler = preHandlerMethod
            preHandlerMethod
        }
    }

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        if (Build.VERSION.SDK_INT in 26..27) {
            val preHandlerMethod = getPreHandler()
            val any = if (preHandlerMethod != null) {
                // Exceptions thrown by the reflective call are not caught here.
                preHandlerMethod.invoke(null)
            } else {
                null
            }
            // A result of any other type, or null, is ignored.
            val handler = if (any is Thread.UncaughtExceptionHandler) {
                any
            } else {
                null
            }
            if (handler != null) {
                handler.uncaughtException(Thread.currentThread(), exception)
            }
        }
    }
}
