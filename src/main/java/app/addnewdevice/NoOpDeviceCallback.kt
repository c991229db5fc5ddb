package app.addnewdevice

import com.dorrinia.android.common_models.moshi.DeviceMoshi

/** No-op callback used when binder only needs fire-and-forget update. */
object NoOpDeviceCallback : Function1<DeviceMoshi, Unit> {
    /**
     * Ignores the updated device; used where only the request matters.
     */
    override fun invoke(value: DeviceMoshi) {
    }
}
