package protocol

import app.model.DeviceData
import app.model.EventType

/**
 * VOICE_UPGRADE_SUCCESS: whether the last voice pack change went through.
 */
class VoiceUpgradeSuccess(val success: Boolean) : DeviceData(EventType.VOICE_UPGRADE_SUCCESS)
