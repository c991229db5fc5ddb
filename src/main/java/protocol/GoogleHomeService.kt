package protocol

import app.model.DeviceData
import app.model.EventType
import org.json.JSONObject

/**
 * GOOGLE_HOME_SERVICE: the answer to OPERATE_GOOGLE_HOME, {"id": the request's id, "enabled"}.
 */
class GoogleHomeService(val id: String, val enabled: Boolean) : DeviceData(EventType.GOOGLE_HOME_SERVICE) {
    companion object {
        fun parse(obj: JSONObject): GoogleHomeService? = GoogleHomeService(obj.optString("id"), obj.getBoolean("enabled"))
    }
}
