package protocol

import app.model.DeviceData
import app.model.EventType
import org.json.JSONObject

/**
 * FIRMWARE_INFO: {"firmware": the version the robot runs, "upgrade_success": whether it answers
 * FIRMWARE_UPGRADE_SUCCESS}.
 */
class FirmwareInfo(val firmware: String, val supportsUpgradeSuccess: Boolean) : DeviceData(EventType.FIRMWARE_INFO) {
    companion object {
        fun parse(obj: JSONObject): FirmwareInfo? =
            FirmwareInfo(obj.getString("firmware"), obj.optBoolean("upgrade_success", false))
    }
}
