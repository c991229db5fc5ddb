/*
 * Pairs a map id with its optional display name for a list row.
 */
package app.loadmap

data class LoadMapPresetData(
    val mapId: String,
    val mapName: String?
)
