/*
 * Reads the voice volume report from its JSON object.
 */
package protocol

import app.model.DeviceData
import app.model.EventType
import org.json.JSONObject

/**
 * VOICE_VOLUME: {"sound_volume_percent": 0 to 100}, the key VOICE_VOLUME sends.
 */
class VoiceVolume(val volume: Int) : DeviceData(EventType.VOICE_VOLUME) {
    companion object {
        /**
         * getInt throws a JSONException when the key is missing or not numeric, so this parse
         * never returns null itself.
         */
        fun parse(obj: JSONObject): VoiceVolume? = VoiceVolume(obj.getInt("sound_volume_percent"))
    }
}
