package protocol

import app.model.DeviceData
import app.model.EventType
import org.json.JSONObject

/**
 * NETWORK_INFO: {"ip", "mac", "ssid"} of the robot's Wi-Fi link.
 */
class NetworkInfo(val ip: String, val mac: String, val ssid: String) : DeviceData(EventType.NETWORK_INFO) {
    companion object {
        fun parse(obj: JSONObject): NetworkInfo? =
            NetworkInfo(obj.optString("ip"), obj.optString("mac"), obj.optString("ssid"))
    }
}
