package protocol

import app.map.PhysicalPosition
import app.map.SweepMap as MapGrid
import app.model.DeviceData
import app.model.EventType
import org.json.JSONObject

/**
 * DYEING_MAP: the answer to a DYEING_MAP request (smart partition), {"id": the request's id,
 * "command": its CommandVerb value, and what that verb asks for: "enable" (the partition map is
 * on), "map" (the partition grid, cell value = room id, in the shape of the map reports),
 * "smart_doors" ([[[sx, sy], [ex, ey]], ...]), "sweep_areas" ([{"id", "number"}, ...], the rooms
 * of the smart sweep)}.
 */
class DyeingMap(
    val id: String,
    val command: CommandVerb?,
    val enabled: Boolean?,
    val map: MapGrid?,
    val doors: List<PhysicalPosition>?,
    val sweepAreas: Map<Int, Int>?
) : DeviceData(EventType.DYEING_MAP) {
    companion object {
        fun parse(obj: JSONObject): DyeingMap? = DyeingMap(
            obj.optString("id"),
            CommandVerb.parse(obj.optInt("command", -1)),
            if (obj.has("enable")) obj.getBoolean("enable") else null,
            obj.optJSONObject("map")?.let { MapData.parse(it)?.data() },
            obj.optJSONArray("smart_doors")?.toSegments(),
            obj.optJSONArray("sweep_areas")?.toAreaCounts()
        )
    }
}
