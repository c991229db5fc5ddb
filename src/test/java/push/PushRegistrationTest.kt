package push

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import app.config.DefaultAppInitializer
import app.state.UserManager
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.dorrinia.android.robohome.BaseApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.cloud.CloudServer
import start.StartRun

/** Registration with the push service, the sync of the push info to the cloud stand-in, and switching it off. */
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

        // The account screen's push switch.
        PushManagerImpl.turnOffChannel()
        val prefs = app.getSharedPreferences("alibaba_push_standin", Context.MODE_PRIVATE)
        assertEquals(false, prefs.getBoolean("channel_on", true))

        PushManagerImpl.unregister()
        waitFor { server.state.notifications.appInfos[userId].isNullOrEmpty() }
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
