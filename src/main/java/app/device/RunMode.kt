/*
 * Two run modes, NORMAL and RADICAL; no behavior is attached to them here.
 */
package app.device

enum class RunMode {
    NORMAL,
    RADICAL,
    ;
}
