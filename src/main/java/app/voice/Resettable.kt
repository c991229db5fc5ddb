/*
 * Declares one no-argument reset() operation that implementing types must provide.
 */
package app.voice

interface Resettable {
    fun reset()
}
