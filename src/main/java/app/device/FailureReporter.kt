/*
 * Ignores the throwable itself and reports FAILED to the controller's view, if both are still
 * referenced, with the device name or an empty string.
 */
package app.device

import java.lang.ref.WeakReference

/** Notifies the view of a failed connection operation. */
internal class FailureReporter(
    private val controllerRef: WeakReference<DeviceController>,
) : Function1<Throwable, Unit> {
    override fun invoke(t: Throwable) {
        controllerRef.get()?.viewRef?.get()?.onConnectResult(
            TaskResult.FAILED,
            controllerRef.get()?.device?.deviceName.orEmpty(),
        )
    }
}
