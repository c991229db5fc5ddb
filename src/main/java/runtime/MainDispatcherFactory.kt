/*
 * Builds a main-thread dispatcher once, from an async Handler on the main looper, and
 * mainDispatcher stays null if that throws.
 */
package runtime

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

import java.lang.reflect.Constructor

// object 关键字的用法类似class，不过object更像是单例模式的一个产物
object MainDispatcherFactory {
    @Volatile
    private var choreographer: Choreographer? = null

    //  runCatching 用于捕获 此运行期间 所产生的异常
    val mainDispatcher: BaseDispatcher? =
        runCatching { HandlerContext(createMainHandler(Looper.getMainLooper(), true)) }
            .getOrNull()

    fun createMainHandler(looper: Looper?, async: Boolean): Handler {
        // Messages on an async handler are not held back by Looper sync barriers.
        if (async) {
            // From API 28 the static Handler.createAsync factory is called through reflection.
            if (Build.VERSION.SDK_INT >= 28) {
                val declaredMethod = Handler::class.java.getDeclaredMethod("createAsync", *arrayOf(Looper::class.java))
                val invoke = declaredMethod.invoke(null, *arrayOf<Any?>(looper))
                return invoke as Handler
            }
            // Older releases try the hidden constructor taking a Looper, a Callback and a boolean,
            // and fall back to a plain Handler when that constructor is absent.
            val declaredConstructor: Constructor<Handler> = try {
                Handler::class.java.getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java, Boolean::class.javaPrimitiveType)
            } catch (unused: NoSuchMethodException) {
                return Handler(looper!!)
            }
            return declaredConstructor.newInstance(looper, null, java.lang.Boolean.valueOf(true))
        }
        return Handler(looper!!)
    }
}
