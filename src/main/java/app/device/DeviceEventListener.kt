package app.device

import activity.ActivityStack
import app.model.DeviceData

/**
 * Lifecycle/event hooks fan-out target for [DeviceController].
 */
interface DeviceEventListener {
    /**
     * Only this and onDataReceived lack defaults, so every implementer must provide them.
     */
    fun onStateChanged(connected: Boolean)

    fun onDataReceived(data: DeviceData)

    /**
     * Surfaces a firmware-update task's terminal result. The default forwards to
     * the global activity stack.
     */
    fun onConnectResult(
        result: TaskResult,
        deviceName: String,
    ) {
        // Overriding replaces the global warning entirely; call super to keep it.
        ActivityStack.instance.showFirmwareUpdateWarning(result, deviceName)
    }

    /**
     * Surfaces a device-config (voice change) task's terminal result. The default
     * forwards to the global activity stack.
     */
    fun onDeviceResult(
        result: ConfigResult,
        deviceName: String,
    ) {
        ActivityStack.instance.showVoiceChangeWarning(result, deviceName)
    }
}
