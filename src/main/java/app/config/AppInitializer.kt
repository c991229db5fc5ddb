/*
 * Startup steps supplied as default interface methods: initialize wires global app state and the
 * cloud client, initializeServices sets up push, and initializeErrorReporting configures Sentry.
 * Vendor-specific values all come from VendorConfig.instance.
 */
package app.config

import android.content.Context
import app.AppContext
import app.alexa.UserAgentInfo
import app.cloud.CloudClient
import app.state.AppHolder
import com.dorrinia.android.robohome.BaseApplication
import device.poll.DeviceManager
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.android.core.SentryAndroid
import io.sentry.Sentry
import io.sentry.SentryLevel
import java.lang.ref.WeakReference
import push.PushManagerImpl

interface AppInitializer {
    
    fun initialize() {
        // Errors RxJava cannot deliver reach this handler and are only logged, not rethrown.
        io.reactivex.plugins.RxJavaPlugins.setErrorHandler { timber.log.Timber.e(it, "RxJavaPlugins Error Handler") }
        
        AppContext.initialize(BaseApplication.getInstance())
        AppHolder.setApplication(BaseApplication.getInstance())
        // Wrapped in a WeakReference, so AppHolder's reference alone does not keep the
        // DeviceManager reachable.
        AppHolder.setCallback(WeakReference(DeviceManager.getInstance()))
        val userAgentInfo = UserAgentInfo()
        CloudClient.init(
            VendorConfig.instance.name,
            "3.3.3",
            userAgentInfo.userAgent(),
            userAgentInfo.userAgentExtra()
        )
    }
    
    fun initializeServices(application: BaseApplication) {
        // Calls the three PushManagerImpl steps in this fixed sequence.
        PushManagerImpl.initialize(application)
        PushManagerImpl.createChannel(application)
        PushManagerImpl.register(application)
    }
    
    fun initializeErrorReporting(context: Context) {
        // VendorConfig sets isSupported to true unconditionally, so this block always runs.
        if (VendorConfig.instance.isSupported) {
            Sentry.setLevel(SentryLevel.ERROR)
            SentryAndroid.init(context) { options: SentryAndroidOptions ->
                options.apply {
                    // No DSN ships with the source; an empty one leaves Sentry disabled.
                    dsn = ""
                    isEnableAutoSessionTracking = true
                    isDebug = false
                    // Flagged installs send no events
                    setBeforeSend { event, _ -> if (VendorConfig.instance.isFlagged) null else event }
                    // Inside this branch isSupported is true, so the environment is always
                    // production.
                    environment = if (VendorConfig.instance.isSupported) "production" else "staging"
                    // With the TESLA vendor this yields TESLARSiQ5-3.3.3(10113).
                    release = VendorConfig.instance.name + "-3.3.3(10113)"
                }
            }
        }
    }
}
