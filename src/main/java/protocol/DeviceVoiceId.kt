package protocol

import app.model.DeviceData
import app.model.EventType
import org.json.JSONObject

/**
 * DEVICE_VOICE_ID: {"voice_id"}, the voice pack the robot speaks with.
 */
class DeviceVoiceId(val voiceId: String) : DeviceData(EventType.DEVICE_VOICE_ID) {
    companion object {
        fun parse(obj: JSONObject): DeviceVoiceId? = DeviceVoiceId(obj.getString("voice_id"))
    }
}
