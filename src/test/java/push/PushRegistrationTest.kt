package push

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import app.config.DefaultAppInitializer
import app.state.UserManager
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.alibaba.sdk.android.push.register.ThirdPushManager
import com.dorrinia.android.robohome.push_service.FcmMessagingService
import com.dorrinia.android.robohome.BaseApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.dorrinia.android.robohome.views.account.AccountActivity
import com.tesla.android.vacuum.goog.R
import standin.cloud.CloudServer
import start.StartRun

/** Registration with the push service, the sync of the push info to the cloud stand-in, the FCM token, and switching push off. */
@RunWith(RobolectricTestRunner::class)
class PushRegistrationTest {
    private lateinit var server: CloudServer

    @Before
    fun setUp() {
        server = CloudServer().start(0)
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun registersSyncsAndUnregisters() {
        StartRun(server).storeSession(StartRun.Session.ACCEPTED)
        val app = RuntimeEnvironment.getApplication() as BaseApplication
        DefaultAppInitializer.initializeServices(app)
        PushManagerImpl.syncNotifications()
        val userId = UserManager.secondaryUser.userId!!
        val deviceId = PushServiceFactory.getCloudPushService().deviceId
        waitFor { server.state.notifications.appInfos[userId]?.singleOrNull()?.get("device_token") == deviceId }
        assertEquals("android", server.state.notifications.appInfos[userId]!!.single()["platform"])

        // A renewed FCM token is handed to the push service.
        val prefs = app.getSharedPreferences("alibaba_push_standin", Context.MODE_PRIVATE)
        Robolectric.buildService(FcmMessagingService::class.java).create().get().onNewToken("fcm-1")
        assertEquals("fcm-1", prefs.getString(ThirdPushManager.ThirdPushReportKeyword.FCM.thirdTokenKeyword, null))

        // The account screen's push switch.
        val account = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        val rows = account.findViewById<RecyclerView>(R.id.account_recycle_view)!!
        // The push row lies below the first screenful: scroll until its switch shows.
        waitFor {
            if (findSwitch(rows) == null) rows.scrollBy(0, 100)
            findSwitch(rows) != null
        }
        findSwitch(rows)!!.performClick()
        waitFor { !prefs.getBoolean("channel_on", true) }

        PushManagerImpl.unregister()
        waitFor { server.state.notifications.appInfos[userId].isNullOrEmpty() }
    }

    private fun findSwitch(view: View): Switch? {
        if (view is Switch && view.isShown) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findSwitch(view.getChildAt(i))?.let { return it }
        return null
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
