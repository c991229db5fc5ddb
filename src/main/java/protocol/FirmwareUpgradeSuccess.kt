package protocol

import app.model.DeviceData
import app.model.EventType

/**
 * FIRMWARE_UPGRADE_SUCCESS: whether the last firmware update went through.
 */
class FirmwareUpgradeSuccess(val success: Boolean) : DeviceData(EventType.FIRMWARE_UPGRADE_SUCCESS)
