package com.dorrinia.android.robohome.views.settings

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.cloud.CloudClient
import app.config.DefaultAppInitializer
import app.model.DeviceState
import app.mqtt.ConnectionListener
import app.mqtt.MqttClient
import app.mqtt.MqttClientImpl
import app.state.UserManager
import app.ui.GenericCell
import com.dorrinia.android.robohome.views.AppDriver
import com.dorrinia.android.common_models.moshi.DeviceMoshi
import com.tesla.android.vacuum.goog.R
import io.reactivex.subjects.BehaviorSubject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.cloud.CloudServer
import standin.robot.LocalBroker
import standin.robot.RobotStandIn
import java.lang.ref.WeakReference
import java.time.Duration
import java.util.UUID

/**
 * The settings screens' surroundings: the cloud stand-in with one signed-in owner and their
 * robot, the robot stand-in on a local broker, and the robot's controller connected to it over
 * the LAN session, as DeviceSessionManager joins them after discovery.
 *
 * DeviceSessionManager and DeviceController are reached by name, and each test names its screen:
 * they enter the build together with every screen the activity base class leads to; until then
 * the tests are skipped.
 */
class SettingsRig(firmware: String = "4.1.0") {
    val cloud: CloudServer
    val broker: LocalBroker
    val deviceId: String = UUID.randomUUID().toString()
    val robot: RobotStandIn
    val userId: String
    private val sessions: Any
    private val controller: Any
    private val session = MqttClientImpl(UUID.fromString(deviceId))
    private val opened = mutableListOf<ActivityController<out Activity>>()
    // The session holds its listener weakly: the rig keeps it.
    private val connection = object : ConnectionListener {
        override fun onConnected(client: MqttClient) {
            call(controller, "attachSession", session)
        }

        override fun onConnectResult(bAuthFailed: Boolean, client: MqttClient) {}
    }

    init {
        assumeTrue(built(CONTROLLER))
        cloud = CloudServer().start(0)
        // The cloud brokers' address: a controller that reaches for the cloud finds the same robot.
        broker = AppDriver.broker
        robot = RobotStandIn(deviceId, broker.uri, tickMillis = 100, firmware = firmware).start()
        System.setProperty("robohome.cloud", cloud.baseUrl)
        DefaultAppInitializer.initialize()
        val user = cloud.state.users.create(mapOf("account" to ACCOUNT, "email" to ACCOUNT, "password" to PASSWORD), true)
        userId = user["user_id"] as String
        cloud.state.devices.add(deviceId, userId, mapOf("device_name" to "Robo", "manufacturer_id" to 1,
            "model_id" to 1, "model" to "R1", "software_version" to firmware))
        // Signed in as the login screen leaves it: the session of the secondary user.
        UserManager.secondaryUser.reset()
        UserManager.primaryUser.reset()
        val tokens = CloudClient.getEuInstance().login(ACCOUNT, PASSWORD).blockingGet()
        CloudClient.getInstance().login(ACCOUNT, PASSWORD).blockingGet()
        UserManager.secondaryUser.updateRefreshToken(tokens.refreshToken!!)
        UserManager.secondaryUser.updateRetainedAccount(ACCOUNT)
        UserManager.secondaryUser.saveUser(CloudClient.getEuInstance().getCurrentUser().blockingGet())

        val managerClass = Class.forName("app.device.DeviceSessionManager")
        val companion = managerClass.getField("Companion").get(null)
        sessions = companion.javaClass.getMethod("getInstance").invoke(companion)
        call(sessions, "updateDevice", CloudClient.getEuInstance().getDeviceInfo(deviceId).blockingGet())
        controller = (call(sessions, "findDeviceRefById", deviceId) as WeakReference<*>).get()!!
        session.connect(RuntimeEnvironment.getApplication(), "127.0.0.1", broker.port, "app-$deviceId", "", "", connection)
        waitFor { state() == DeviceState.CHARGING }
    }

    /** The settings hub, opened as the device screen's settings button opens it. */
    val hub: Activity by lazy { openHub(deviceId).also { opened += it }.get() }

    /** The screen the hub's row of [cell] opens, which must be [screen], reached by tapping the row. */
    fun open(cell: GenericCell.CellType, screen: String): Activity {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(screen) as Class<Activity>
        return fromHub(hub, cell, cls).also { opened += it }.get()
    }

    /** Reads the robot's state as its command thread leaves it. */
    fun <T> robot(read: RobotStandIn.() -> T): T = synchronized(robot) { robot.read() }

    /** The controller's view of the robot. */
    fun state(): DeviceState? = (call(controller, "getStateSubject") as BehaviorSubject<*>).value as DeviceState?

    fun device(): DeviceMoshi = call(controller, "getDevice") as DeviceMoshi

    /** Whether the app still keeps the device (DeviceSessionManager). */
    fun isKept(): Boolean = call(sessions, "findDeviceRefById", deviceId) != null

    /** The robot stops answering and the heartbeat gives it up. */
    fun goOffline() {
        robot.stop()
        call(controller, "onDisconnect")
    }

    fun stop() {
        // Screens end first: an answer they still wait for would otherwise land in a later test.
        opened.filterNot { it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        call(sessions, "removeDevice", deviceId)
        session.disconnect()
        robot.stop()
        cloud.stop()
    }

    private fun call(target: Any, name: String, vararg args: Any): Any? =
        target.javaClass.methods.first { it.name == name && it.parameterCount == args.size }.invoke(target, *args)

    companion object {
        const val ACCOUNT = "owner@example.com"
        const val PASSWORD = "secret-1"
        const val CONTROLLER = "app.device.DeviceController"
        const val SETTINGS = "com.dorrinia.android.robohome.views.settings."

        fun built(name: String): Boolean = try {
            Class.forName(name)
            true
        } catch (e: ClassNotFoundException) {
            false
        }

        /** The settings hub with the intent the device screen's settings button sends (DeviceActivity). */
        fun openHub(deviceId: String): ActivityController<DeviceSettingActivity> = Robolectric.buildActivity(DeviceSettingActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), DeviceSettingActivity::class.java).putExtra("INTENT.INTENT_DEVICE_ID", deviceId)).setup()

        /** The clickable part of the hub's row of [type], scrolled into view, whose title shows. */
        fun cell(hub: Activity, type: GenericCell.CellType): View {
            val list = hub.findViewById<RecyclerView>(R.id.recycler_settings)!!
            for (position in 0 until list.adapter!!.itemCount) {
                list.scrollToPosition(position)
                val cell = AppDriver.laidOut(list).findViewHolderForAdapterPosition(position)?.itemView as? GenericCell ?: continue
                if (cell.cellType != type) continue
                val title = cell.findViewById<TextView>(R.id.generic_cell_title)!!
                assertTrue("$type row shown with its title", title.isShown && title.text.isNotEmpty())
                return cell.findViewById(R.id.generic_cell_parent)!!
            }
            throw AssertionError("no $type row in the settings")
        }

        /** Taps the hub's row of [type] and creates the screen the hub starts, which must be [screen]. */
        fun <T : Activity> fromHub(hub: Activity, type: GenericCell.CellType, screen: Class<T>): ActivityController<T> {
            cell(hub, type).performClick()
            val started = shadowOf(hub).nextStartedActivity
            assertEquals(screen.name, started?.component?.className)
            return Robolectric.buildActivity(screen, started).setup()
        }

        /** A finger put on the bar, laid out on a phone-sized screen, where it shows [progress], and lifted there. */
        fun drag(bar: SeekBar, progress: Int) {
            val size = { px: Int -> View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY) }
            bar.rootView.apply { measure(size(1080), size(1920)); layout(0, 0, 1080, 1920) }
            assertTrue("the bar shown", bar.isShown && bar.isEnabled)
            val x = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * (progress - bar.min).toFloat() / (bar.max - bar.min)
            val y = bar.height / 2f
            val time = SystemClock.uptimeMillis()
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)) {
                bar.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
            }
        }

        /** Runs the main looper, its clock with it, until the condition holds (10 s at most). */
        fun waitFor(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (!condition() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                Thread.sleep(20)
            }
            assertTrue(condition())
        }
    }
}
