/*
 * Tracks a cached map's load progress through three stages.
 */
package app.loadmap

enum class MapLoadState {
    PENDING,
    LOADING,
    FINISHED
}
