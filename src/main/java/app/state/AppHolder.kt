package app.state

import android.app.Application
import java.lang.ref.WeakReference

/**
 * Process-wide holder of the application and of the listener that UserManager tells the stored
 * device ids; both stay null until the app initializer sets them.
 */
object AppHolder {
    var app: Application? = null
        private set
    var callbackRef: WeakReference<UserManager.DeviceIdListener>? = null
        private set

    fun setApplication(application: Application) {
        app = application
    }

    fun setCallback(callback: WeakReference<UserManager.DeviceIdListener>) {
        callbackRef = callback
    }
}
