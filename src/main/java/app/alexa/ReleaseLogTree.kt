package app.alexa

import ca.a_2

/**
 * Install this tree where no log output may appear; the throwable t is ignored too.
 */
class ReleaseLogTree : a_2.b_2() {
    override fun k(priority: Int, tag: String?, message: String, t: Throwable?) {
        // Discards every log message
    }
}
