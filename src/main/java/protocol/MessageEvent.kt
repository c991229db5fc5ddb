package protocol

import app.model.DeviceData
import app.model.EventType
import com.dorrinia.android.common_models.enums.NotificationSystemEventKey
import com.dorrinia.android.common_models.enums.NotificationSystemEventType
import org.json.JSONObject

/**
 * One robot alert or event, from the robot (SYSTEM_EVENT, and the entries of DEVICE_EVENTS) or
 * from a push notification: {"alert_key", "type", "created_time", "device_name", "message",
 * "device_id", "value", "alert_id"}, the last five optional. alertId is the push notification's id.
 */
data class MessageEvent(
    val key: NotificationSystemEventKey,
    val eventType: NotificationSystemEventType,
    val createTime: String,
    val deviceName: String?,
    val message: String?,
    val deviceId: String?,
    val value: String?,
    val alertId: Long?
) : DeviceData(EventType.SYSTEM_EVENT) {
    companion object {
        /**
         * Null for an unknown alert_key or type.
         */
        fun parse(obj: JSONObject): MessageEvent? {
            val key = NotificationSystemEventKey.findByRawValue(obj.getString("alert_key")) ?: return null
            val type = NotificationSystemEventType.findByRawValue(obj.getString("type")) ?: return null
            return MessageEvent(
                key,
                type,
                obj.getString("created_time"),
                obj.optString("device_name").ifEmpty { null },
                obj.optString("message").ifEmpty { null },
                obj.optString("device_id").ifEmpty { null },
                obj.optString("value").ifEmpty { null },
                if (obj.has("alert_id")) obj.getLong("alert_id") else null
            )
        }
    }
}
