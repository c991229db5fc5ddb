/*
 * Converts a room-settings list between SmartAreaMode and its JSON in both directions. toJson
 * writes the id, the method's number as "command", and one object per area under
 * param.smart_areas. parse reads the same shape back into MapZone values. It returns null only
 * when the command number matches no RequestMethod, and it fills other gaps with defaults instead
 * of failing.
 */
package protocol

import app.map.MapPoint
import app.model.CleaningMode
import app.model.DeviceData
import app.model.EventType
import app.model.FanMode
import app.model.MapZone as SmartArea
import app.model.MopMode
import org.json.JSONArray
import org.json.JSONObject

/**
 * The rooms' own cleaning settings: the SET_SMART_AREA_MODE request and the SMART_AREA_MODE report
 * that answers it, {"id", "command": RequestMethod value, "param": {"smart_areas": [{"id", "name",
 * "x", "y", "fan_mode", "mop_mode", "clean_mode": 0 vacuum, 1 mop and vacuum, "number"}, ...]}}.
 */
class SmartAreaMode(val id: String, val method: RequestMethod, val areas: List<SmartArea>) : DeviceData(EventType.SMART_AREA_MODE) {

    /**
     * clean_mode is 1 only for MOP_AND_VACUUM and 0 for any other mode, while parse turns 0 into
     * VACUUM_MODE, so only these two modes come back unchanged.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("command", method.value())
        put("param", JSONObject().apply {
            put("smart_areas", JSONArray().apply {
                areas.forEach { area ->
                    put(JSONObject().apply {
                        put("id", area.id)
                        put("name", area.name)
                        // The float coordinates are widened to double here, and parse narrows them
                        // back with toFloat.
                        put("x", area.point.x.toDouble())
                        put("y", area.point.y.toDouble())
                        put("fan_mode", area.fanMode.value())
                        put("mop_mode", area.mopMode.value())
                        put("clean_mode", if (area.cleaningMode == CleaningMode.MOP_AND_VACUUM) 1 else 0)
                        put("number", area.count)
                    })
                }
            })
        })
    }

    companion object {
        /**
         * Unknown modes fall back to INHERIT.
         */
        fun parse(obj: JSONObject): SmartAreaMode? {
            // An unknown command drops the whole report, unlike the area fields below.
            val method = RequestMethod.parse(obj.getInt("command")) ?: return null
            // A missing param or smart_areas key gives an empty area list rather than null.
            val list = obj.optJSONObject("param")?.optJSONArray("smart_areas") ?: JSONArray()
            return SmartAreaMode(obj.optString("id"), method, (0 until list.length()).map {
                val area = list.getJSONObject(it)
                // A missing mode defaults to INHERIT's own value, so the lookup below lands on
                // INHERIT, just as it does for an unknown number.
                val fan = area.optInt("fan_mode", FanMode.INHERIT.value())
                val mop = area.optInt("mop_mode", MopMode.INHERIT.value())
                // Only id is required, since getInt throws when it is absent; x and y default to
                // 0, name to empty text and number to 1.
                SmartArea(
                    id = area.getInt("id"),
                    point = MapPoint(area.optDouble("x", 0.0).toFloat(), area.optDouble("y", 0.0).toFloat()),
                    name = area.optString("name"),
                    fanMode = FanMode.values().firstOrNull { m -> m.value() == fan } ?: FanMode.INHERIT,
                    mopMode = MopMode.values().firstOrNull { m -> m.value() == mop } ?: MopMode.INHERIT,
                    cleaningMode = if (area.optInt("clean_mode") == 1) CleaningMode.MOP_AND_VACUUM else CleaningMode.VACUUM_MODE,
                    count = area.optInt("number", 1)
                )
            })
        }
    }
}
