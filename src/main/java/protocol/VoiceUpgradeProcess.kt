package protocol

import app.model.DeviceData
import app.model.EventType
import org.json.JSONObject

/**
 * VOICE_UPGRADE_PROCESS: {"process": 0.0 to 1.0}, how far a voice pack change has got.
 */
class VoiceUpgradeProcess(val process: Double) : DeviceData(EventType.VOICE_UPGRADE_PROCESS) {
    companion object {
        fun parse(obj: JSONObject): VoiceUpgradeProcess? = VoiceUpgradeProcess(obj.getDouble("process"))
    }
}
