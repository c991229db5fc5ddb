/*
 * Defines two named connection modes, LEGACY and FRANKFURT, carrying no data.
 */
package app.device

enum class ConnectionMode {

    LEGACY,

    FRANKFURT

}
