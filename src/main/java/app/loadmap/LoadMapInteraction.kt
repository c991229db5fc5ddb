/*
 * Host callbacks through which the saved-maps list acts on a map id.
 */
package app.loadmap

interface LoadMapInteraction {
    fun openPresetMap(mapId: String)

    fun showMapMenu(mapId: String)
}
