package protocol

import app.model.DeviceData
import app.model.EventType
import app.model.MopMode
import org.json.JSONObject

/**
 * MOP_MODE: the answer to SET_MOP_MODE put or get, {"id": the request's id, "mop_mode": MopMode
 * value}.
 */
class MopModeEvent(val id: String, val mode: MopMode) : DeviceData(EventType.MOP_MODE) {
    companion object {
        fun parse(obj: JSONObject): MopModeEvent? {
            val value = obj.getInt("mop_mode")
            val mode = MopMode.values().firstOrNull { it.value() == value } ?: return null
            return MopModeEvent(obj.optString("id"), mode)
        }
    }
}
