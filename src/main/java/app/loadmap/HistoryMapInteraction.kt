/*
 * Callback contract through which the host opens or previews a history map, each identified by its
 * map id.
 */
package app.loadmap

interface HistoryMapInteraction {
    fun openMap(mapId: String)

    fun previewMap(mapId: String)
}
