package push

import android.content.Context
import android.view.View
import android.widget.Switch
import org.robolectric.RuntimeEnvironment
import app.ui.GenericCell.CellType
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.alibaba.sdk.android.push.register.ThirdPushManager
import com.dorrinia.android.robohome.push_service.FcmMessagingService
import com.dorrinia.android.robohome.views.AppDriver
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import com.tesla.android.vacuum.goog.R

/**
 * Registration with the push service as the app starts, the sync of the push info to the cloud
 * stand-in on login, the FCM token, and push switched off and unregistered from the account screen.
 */
@RunWith(RobolectricTestRunner::class)
class PushRegistrationTest {
    @Before
    fun freshInstall() = AppDriver.freshInstall(AppDriver.LAUNCH, AppDriver.LOGIN, AppDriver.DEVICE_CENTER, AppDriver.ACCOUNT)

    private fun appInfos(userId: String) = synchronized(AppDriver.cloud.state) { AppDriver.cloud.state.notifications.appInfos[userId]?.toList() }

    @Test
    fun registersSyncsAndUnregisters() {
        val userId = AppDriver.account("pia@example.com", "secret-8")["user_id"] as String
        val account = AppDriver.openAccount(AppDriver.signIn("pia@example.com", "secret-8"))
        val deviceId = PushServiceFactory.getCloudPushService().deviceId
        AppDriver.waitUntil("the push info") { appInfos(userId)?.singleOrNull()?.get("device_token") == deviceId }
        assertEquals("android", appInfos(userId)!!.single()["platform"])

        // A renewed FCM token is handed to the push service.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("alibaba_push_standin", Context.MODE_PRIVATE)
        Robolectric.buildService(FcmMessagingService::class.java).create().get().onNewToken("fcm-1")
        assertEquals("fcm-1", prefs.getString(ThirdPushManager.ThirdPushReportKeyword.FCM.thirdTokenKeyword, null))

        // The account screen's push switch.
        AppDriver.row(account, CellType.PUSH_NOTIFICATION).findViewById<Switch>(R.id.switch_button)!!.performClick()
        AppDriver.waitUntil("the push channel off") { !prefs.getBoolean("channel_on", true) }

        AppDriver.scrolledTo(account, -1).findViewById<View>(R.id.button_logout)!!.performClick()
        AppDriver.waitUntil("the push info dropped") { appInfos(userId).isNullOrEmpty() }
    }
}
