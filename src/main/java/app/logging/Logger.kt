package app.logging

import timber.log.Timber

/**
 * The app's log calls, all handed to Timber; nothing is written until a tree is planted
 * (BaseApplication plants one at start).
 */
object Logger {

    fun plant(tree: Timber.Tree) {
        Timber.plant(tree)
    }

    fun log(message: String?) {
        Timber.d(message)
    }

    fun debug(message: String?) {
        Timber.d(message)
    }

    fun d(message: String?) {
        Timber.d(message)
    }

    fun d(t: Throwable?) {
        Timber.d(t)
    }

    fun info(message: String?) {
        Timber.i(message)
    }

    fun i(message: String?) {
        Timber.i(message)
    }

    fun error(message: String?) {
        Timber.e(message)
    }

    fun error(t: Throwable?) {
        Timber.e(t)
    }

    fun e(message: String?) {
        Timber.e(message)
    }

    fun e(t: Throwable?, message: String?) {
        Timber.e(t, message)
    }
}
