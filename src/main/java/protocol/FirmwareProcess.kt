package protocol

import app.model.DeviceData
import app.model.EventType
import org.json.JSONObject

/**
 * FIRMWARE_PROCESS: {"process": 0.0 to 1.0}, how far a firmware update has got.
 */
class FirmwareProcess(val process: Double) : DeviceData(EventType.FIRMWARE_PROCESS) {
    companion object {
        fun parse(obj: JSONObject): FirmwareProcess? = FirmwareProcess(obj.getDouble("process"))
    }
}
