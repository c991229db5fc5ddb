package app.loadmap

/**
 * Implemented by the host context; onAttach throws otherwise.
 */
interface LoadMapInteraction {
    fun openMap2(mapId: String)

    fun showMapMenu(mapId: String)
}
