package app.model

import app.map.MapPoint

/**
 * A smart area (room) of the partition map. id is the room's value in the partition map, point
 * the place to draw its icons (map coordinates). count, cleanOrder and selected are the user's
 * smart sweep choice: how many passes, the position in the cleaning order (0 = not chosen).
 */
data class MapZone(
    val id: Int,
    val point: MapPoint,
    var name: String,
    var fanMode: FanMode = FanMode.INHERIT,
    var mopMode: MopMode = MopMode.INHERIT,
    var cleaningMode: CleaningMode = CleaningMode.VACUUM_MODE,
    var count: Int = 0,
    var cleanOrder: Int = 0,
    var selected: Boolean = false
)
