package app.state

import android.app.Application
import java.lang.ref.WeakReference

/**
 * Filled by the app initializer before any UserManager is created; UserManager reads the
 * application and hands the device-id listener to each instance.
 */
object AppHolder {
    var app: Application? = null
    var callbackRef: WeakReference<UserManager.DeviceIdListener>? = null

    fun setApplication(application: Application) {
        app = application
    }

    fun setCallback(callback: WeakReference<UserManager.DeviceIdListener>) {
        callbackRef = callback
    }
}
