/*
 * Device callback that discards the DeviceMoshi it receives, doing nothing.
 */
package app.device

import com.dorrinia.android.common_models.moshi.DeviceMoshi

internal object NoOpDeviceHandler : Function1<DeviceMoshi, Unit> {
    override fun invoke(devices: DeviceMoshi) {}
}
