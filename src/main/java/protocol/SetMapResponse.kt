package protocol

import app.model.DeviceData
import app.model.EventType
import org.json.JSONObject

/**
 * SET_MAP_RESPONSE: {"map_id", "loading"}. The robot answers SET_MAP with loading true, and with
 * loading false once the map is in use (new maps follow).
 */
class SetMapResponse(val mapId: String, val loading: Boolean) : DeviceData(EventType.SET_MAP_RESPONSE) {
    companion object {
        fun parse(obj: JSONObject): SetMapResponse? = SetMapResponse(obj.optString("map_id"), obj.getBoolean("loading"))
    }
}
