/*
 * Functional interface, so a Kotlin lambda can be passed as a ReadyListener.
 */
package app.config

fun interface ReadyListener {
    fun onReady()
}
