package protocol

import app.model.DeviceData
import app.model.EventType
import org.json.JSONObject

/**
 * SILENCE_MODE (do not disturb): {"enable", "s": start "HH:mm", "e": end "HH:mm"} in UTC, the keys
 * SET_DO_NOT_DISTURB sends.
 */
class SilenceMode(val enabled: Boolean, val startTime: String, val endTime: String) : DeviceData(EventType.SILENCE_MODE) {
    companion object {
        fun parse(obj: JSONObject): SilenceMode? =
            SilenceMode(obj.getBoolean("enable"), obj.getString("s"), obj.getString("e"))
    }
}
