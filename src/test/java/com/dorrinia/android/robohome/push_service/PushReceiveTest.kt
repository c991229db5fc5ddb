package com.dorrinia.android.robohome.push_service

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import activity.ActivityStack
import app.broadcast.MessageRepository
import app.device.DeviceController
import app.device.DeviceSessionManager
import app.ui.TitleBarPart
import com.dorrinia.android.robohome.views.AppDriver
import com.dorrinia.android.robohome.views.message_center.MessageCenterActivity
import com.tesla.android.vacuum.goog.R
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.cloud.CloudServer
import start.StartRun
import java.util.UUID

/** A push that arrives through FCM: in the foreground it reaches the robot's controller, in the background it is shown. */
@RunWith(RobolectricTestRunner::class)
class PushReceiveTest {
    /**
     * Shared by the registered robot and the payload's extras, so a push names the same device.
     */
    private val deviceId = "0b6a4f0e-6c1f-4d4e-9d36-2f1f3a1b2c3d"
    private lateinit var server: CloudServer

    @Before
    fun setUp() {
        // Port 0 lets the server take any free port.
        server = CloudServer().start(0)
        StartRun(server).storeSession(StartRun.Session.ACCEPTED)
        MessageRepository.instance.clear()
        // The activity stack is process-wide: activities of earlier test classes may still count as started.
        ActivityStack::class.java.getDeclaredField("foregroundCount").apply { isAccessible = true }.setInt(ActivityStack.instance, 0)
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun inForegroundTheEventReachesTheDeviceController() {
        AppDriver.freshInstall(AppDriver.DEVICE_CENTER)
        val account = "push-${UUID.randomUUID()}@example.com"
        val owner = AppDriver.account(account, "secret-1")["user_id"] as String
        val robot = AppDriver.robot(owner, deviceId, "Robo")
        try {
            val center = AppDriver.signIn(account, "secret-1")
            var controller: DeviceController? = null
            // The controller appears, weakly held, only once the signed-in device list has set the
            // robot up; the lambda keeps it for use after the wait.
            AppDriver.waitUntil("the robot's controller") { controller = DeviceSessionManager.instance.findDeviceRefById(deviceId)?.get(); controller != null }
            // Subscribed before the push, so the event it publishes is counted.
            val events = controller!!.deviceStore.deviceEventPublishSubject.test()
            // The message center is open, from the device list's title-bar messages icon.
            AppDriver.tapTitleBar(center, TitleBarPart.RIGHT_BUTTON_ONE)
            val screen = AppDriver.nextController(center, MessageCenterActivity::class.java.name)

            receive("device.vacuum.error")
            events.assertValueCount(1)
            // In the foreground the push posts no notification.
            assertTrue(shadowOf(notifications()).allNotifications.isEmpty())
            // Closed, so its lists stop following the app-wide message repository in later tests.
            screen.close()
        } finally {
            AppDriver.stopRobots(listOf(robot))
        }
    }

    @Test
    fun inForegroundTheDeviceListPopsUpThePushsTitleAndText() {
        AppDriver.freshInstall(AppDriver.DEVICE_CENTER)
        val account = "push-${UUID.randomUUID()}@example.com"
        val owner = AppDriver.account(account, "secret-1")["user_id"] as String
        val robot = AppDriver.robot(owner, deviceId, "Robo")
        try {
            AppDriver.signIn(account, "secret-1")
            AppDriver.waitUntil("the card connected") { DeviceSessionManager.instance.findDeviceRefById(deviceId)?.get()?.isRobotConnected() == true }
            receive("device.dustbox.error")
            var alert: AlertDialog? = null
            // The pop-up is built on the main looper after the push, hence the wait on the latest
            // dialog.
            AppDriver.waitUntil("the pop-up") { alert = ShadowDialog.getLatestDialog() as? AlertDialog; alert?.isShowing == true }
            // Title and text come from the payload's title and summary fields.
            assertEquals("Robo", alert!!.findViewById<TextView>(R.id.alertTitle)!!.text.toString())
            assertEquals("Dust box full", AppDriver.message(alert!!))
        } finally {
            AppDriver.stopRobots(listOf(robot))
        }
    }

    @Test
    fun inBackgroundANotificationShows() {
        receive("device.dustbox.error")
        // single() also fails unless exactly one notification was posted.
        val shown = shadowOf(notifications()).allNotifications.single()
        assertEquals("Dust box full", shown.extras.getString(Notification.EXTRA_TEXT))
    }

    /** An alert of the robot as the push service relays it through FCM. */
    private fun receive(alertKey: String) {
        val extras = JSONObject().put("alert_key", alertKey).put("device_id", deviceId)
            .put("created_time", "2026-01-02 03:04:05+0000").put("_ALIYUN_NOTIFICATION_ID_", "7")
        val payload = JSONObject().put("title", "Robo").put("summary", "Dust box full").put("extras", extras).toString()
        // A service is built and created for each push; onMessageReceived is called directly, with
        // the payload under the message key.
        val service = Robolectric.buildService(FcmMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(mapOf("message" to payload), payload.toByteArray()))
        // Runs what the service posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun notifications() =
        RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
