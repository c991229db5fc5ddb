/*
 * A single PushManager whose methods pass themselves to PushHelper, so token lives here while the
 * work happens there. initialize has to run before register, syncNotifications or unregister,
 * because it calls PushHelper.init, which creates token.
 */
package push

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import com.alibaba.sdk.android.push.register.GcmRegister
import com.dorrinia.android.robohome.BaseApplication
import push.PushManager.PushHelper
import io.reactivex.subjects.BehaviorSubject

object PushManagerImpl : PushManager {

    override var token: BehaviorSubject<String>? = null

    fun initialize(application: BaseApplication) {
        PushHelper.init(this, application)
        // Runs after PushHelper.init has set up the push factory, passing the sender, application,
        // project and API key values.
        GcmRegister.register(
            application,
            "YOUR_SENDER_ID",
            "YOUR_APPLICATION_ID",
            "YOUR_PROJECT_ID",
            "YOUR_API_KEY"
        )
    }

    override fun turnOnChannel() {
        PushHelper.turnOnPushChannel(this)
    }

    override fun turnOffChannel() {
        PushHelper.turnOffPushChannel(this)
    }

    @TargetApi(Build.VERSION_CODES.O)
    fun createChannel(context: Context) = PushHelper.createNotificationChannel(this, context)

    @SuppressLint("CheckResult")
    fun syncNotifications() = PushHelper.uploadNotificationInfo(this)

    fun register(context: Context) = PushHelper.registerPush(this, context)

    @SuppressLint("CheckResult")
    fun unregister() = PushHelper.unregisterPush(this)
}
