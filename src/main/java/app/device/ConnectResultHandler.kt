/*
 * Callback for a connection attempt. On success, with the controller still alive, it runs
 * onSuccess and then starts the firmware updater. Otherwise it reports FAILED to the view, with
 * the device name or an empty string.
 */
package app.device

import java.lang.ref.WeakReference

/** Starts firmware updates after a successful connection. */
internal class ConnectResultHandler(
    private val controllerRef: WeakReference<DeviceController>,
    private val onSuccess: Function0<Unit>,
) : Function1<Boolean, Unit> {
    override fun invoke(success: Boolean) {
        val controller = controllerRef.get()
        if (success && controller != null) {
            onSuccess.invoke()
            controller.firmwareUpdater?.startUpdating()
        } else {
            controllerRef.get()?.viewRef?.get()?.onConnectResult(
                TaskResult.FAILED,
                controllerRef.get()?.device?.deviceName.orEmpty(),
            )
        }
    }
}
