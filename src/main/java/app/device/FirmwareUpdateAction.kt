package app.device

import app.model.DeviceState
import com.dorrinia.android.common_models.moshi.FirmwareMoshi
import java.lang.ref.WeakReference

/** Runs the firmware-update flow: marks the state, sends the firmware, restarts the retry strategy and resets the progress. */
internal class FirmwareUpdateAction(
    private val controllerRef: WeakReference<DeviceController>,
    private val firmware: FirmwareMoshi,
    private val controller: DeviceController,
) : Function0<Unit> {
    override fun invoke() {
        // Each step re-reads the weak reference, so a controller collected midway skips the
        // remaining steps.
        controllerRef.get()?.stateSubject?.onNext(DeviceState.FIRMWARE_UPDATING)
        controllerRef.get()?.mqttClient?.updateFirmware(firmware)
        controllerRef.get()?.retryStrategy?.stop()
        // Retry strategy is stopped before the scheduler is replaced, then restarted; the
        // scheduler wraps the strongly held controller.
        controllerRef.get()?.reconnectScheduler = ReconnectScheduler(WeakReference(controller))
        controllerRef.get()?.retryStrategy?.start()
        controllerRef.get()?.deviceStore?.firmwareUpdateProcess?.onNext(0.0)
        controllerRef.get()?.resetUpdateState()
    }
}
