/*
 * Reads and toggles the Google Home flag stored in a device's properties map. It goes through a
 * weakly held DeviceController. Enabling or disabling sends an update request over the
 * controller's connection and then calls the controller back with the updated device.
 */
package googlehome

import activity.BaseViewModel
import android.annotation.SuppressLint
import app.device.DeviceController
import app.device.getConnectionType
import com.dorrinia.android.common_models.moshi.DeviceMoshi
import java.lang.ref.WeakReference
import io.reactivex.Completable
import io.reactivex.CompletableSource

class GoogleHomePresenter : BaseViewModel() {
    /**
     * The controller is held weakly, so each access can return null once the controller has been
     * collected.
     */
    private var deviceRef: WeakReference<DeviceController>? = null

    override fun release() {
    }

    fun setDevice(device: WeakReference<DeviceController>) {
        deviceRef = device
    }

    @get:SuppressLint("DefaultLocale")
    val isGoogleHomeEnabled: Boolean get() {
        // The flag counts as true for any casing of "true". A missing controller, device, property
        // map or key reads as false.
        deviceRef?.get()?.device?.properties?.get("google_home_enable")?.lowercase()?.let {
            return it == "true"
        }
        return false
    }

    fun setGoogleHomeEnabled(enable: Boolean): Completable {
        // Without a controller, or without a device id, the returned Completable fails with
        // NullPointerException.
        val controller = deviceRef?.get() ?: return Completable.error(NullPointerException())
        deviceRef?.get()?.device?.deviceId?.let {
            val updatedDeviceMoshi = DeviceMoshi(
                it,
                properties = mapOf(Pair("google_home_enable", if (enable) "true" else "false"))
            )
            // The update carries only the id and the single property. The callbacks run only after
            // the update emits the returned device.
            return controller.getConnectionType().updateDevice(it, updatedDeviceMoshi).flatMapCompletable { device ->
                notifyDeviceChanged(this, enable, device)
            }
        }
        return Completable.error(NullPointerException())
    }

    private fun notifyDeviceChanged(presenter: GoogleHomePresenter, enabled: Boolean, moshi: DeviceMoshi): CompletableSource {
        // The device is refreshed before the enabled or disabled callback runs. Each step reads
        // the weak reference again and is skipped if it has been cleared.
        presenter.deviceRef?.get()?.onDeviceUpdated(moshi)
        if (enabled) {
            presenter.deviceRef?.get()?.onGoogleHomeEnabled()
        } else {
            presenter.deviceRef?.get()?.onGoogleHomeDisabled()
        }
        return Completable.complete()
    }
}
