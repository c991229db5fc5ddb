/*
 * Enumerates the three outcomes that a configuration attempt can end with.
 */
package app.device

enum class ConfigResult {
    FINISHED,
    TIMEOUT,
    FAILED
}
