package app.alexa

import timber.log.Timber as a_2

/**
 * Install this tree where no log output may appear; the throwable t is ignored too.
 */
class ReleaseLogTree : a_2.Tree() {
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // Discards every log message
    }
}
