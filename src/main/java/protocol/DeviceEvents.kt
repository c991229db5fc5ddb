package protocol

import app.model.DeviceData
import app.model.EventType
import org.json.JSONObject

/**
 * DEVICE_EVENTS: {"events": [MessageEvent, ...]}, the robot's alerts and events since the app
 * last asked; each gets the id of the device it came from. Push notifications are posted to the
 * device as the same class.
 */
class DeviceEvents(val events: List<MessageEvent>) : DeviceData(EventType.DEVICE_EVENTS) {
    companion object {
        /**
         * Entries MessageEvent cannot parse are left out.
         */
        fun parse(deviceId: String, obj: JSONObject): DeviceEvents? {
            val events = obj.getJSONArray("events")
            return DeviceEvents((0 until events.length()).mapNotNull {
                MessageEvent.parse(events.getJSONObject(it))?.copy(deviceId = deviceId)
            })
        }
    }
}
