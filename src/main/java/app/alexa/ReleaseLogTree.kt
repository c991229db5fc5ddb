package app.alexa

import timber.log.Timber

/**
 * Install this tree where no log output may appear; the throwable t is ignored too.
 */
class ReleaseLogTree : Timber.Tree() {
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // Discards every log message
    }
}
