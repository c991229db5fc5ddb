package com.dorrinia.android.robohome.views

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.config.DefaultAppInitializer
import app.broadcast.MessageRepository
import app.device.DeviceSessionManager
import app.device.MqttBrokerManager
import app.mqtt.MqttServiceClient
import app.state.UserManager
import app.ui.GenericCell
import app.ui.TitleBarPart
import com.dorrinia.android.robohome.views.controls.CenterToolbar
import com.tesla.android.vacuum.goog.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.cloud.CloudServer
import standin.cloud.CloudState
import standin.robot.LocalBroker
import standin.robot.RobotStandIn
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import java.net.URI
import java.util.UUID

/**
 * Runs the app in Robolectric against the cloud stand-in: screens are started from the intents the
 * app sends, and every wait runs the main looper while the stand-in answers on other threads.
 * Screens are named by class name, so a test is skipped while a screen it walks through is still
 * out of the build (build/excluded.txt).
 */
object AppDriver {
    private const val VIEWS = "com.dorrinia.android.robohome.views"
    const val LAUNCH = "$VIEWS.launch.LaunchActivity"
    const val LOGIN = "$VIEWS.login.LoginActivity"
    const val REGISTER = "$VIEWS.register.RegisterActivity"
    const val RESET_PASSWORD = "$VIEWS.resetpwd.ResetPwdActivity"
    const val DEVICE_CENTER = "$VIEWS.center.DeviceCenterActivity"
    const val ACCOUNT = "$VIEWS.account.AccountActivity"
    const val LANGUAGE = "$VIEWS.account.language.LanguageActivity"
    const val DELETE_ACCOUNT = "$VIEWS.account.deleteaccount.DeleteAccountActivity"
    const val ABOUT = "$VIEWS.about.AboutActivity"
    const val HELP = "$VIEWS.help.HelpActivity"
    const val USER_TERM = "$VIEWS.userTerm.UserTermActivity"

    /** One stand-in for the test JVM; tests use accounts of their own. */
    val cloud: CloudServer by lazy { CloudServer(CloudState()).start(0) }

    /**
     * One broker for the test JVM, at the address robohome.broker gives (the build sets it): the
     * app's broker clients are made once and keep that address.
     */
    val broker: LocalBroker by lazy {
        System.getProperty("robohome.broker")?.let { LocalBroker().start(URI(it).port) }
            ?: LocalBroker().start().also { System.setProperty("robohome.broker", it.uri) }
    }

    /**
     * Skips the test unless its screens are built. The app's singletons outlive each test's
     * Application, so both stored users are then signed out and forgotten and the messages dropped,
     * as on a fresh install.
     */
    fun freshInstall(vararg screens: String) {
        assumeTrue(screens.all { screen(it) != null })
        System.setProperty("robohome.cloud", cloud.baseUrl)
        broker
        DefaultAppInitializer.initialize()
        for (user in listOf(UserManager.secondaryUser, UserManager.primaryUser)) {
            user.reset()
            user.clearRetainedAccount()
            user.clearAccount()
        }
        MessageRepository.instance.clear()
        // A fresh install has no broker connection: what an earlier test left (a connection made
        // for another user, or a connect that will never complete) is dropped.
        MqttBrokerManager.disconnectAll()
    }

    @Suppress("UNCHECKED_CAST")
    private fun screen(name: String): Class<out Activity>? =
        try { Class.forName(name) as Class<out Activity> } catch (e: ClassNotFoundException) { null }

    /** An activated account on the stand-in. */
    fun account(email: String, password: String): Map<String, Any?> = synchronized(cloud.state) {
        cloud.state.users.create(mapOf("account" to email, "email" to email, "password" to password), true)
    }

    /** The stand-in's copy of the user of [account]. */
    fun cloudUser(account: String): Map<String, Any?>? = synchronized(cloud.state) { cloud.state.users.findByAccount(account)?.toMap() }

    /** The code the stand-in last mailed (or texted) to [to]. */
    fun lastCode(to: String): String = synchronized(cloud.state) { cloud.state.pins.sent.last { it.to == to }.code }

    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /**
     * A robot of [ownerId] on the cloud stand-in, a first-generation model of the app's vendor
     * (IQ500, as the device list's model filter needs), and its robot stand-in on the broker.
     */
    fun robot(ownerId: String, deviceId: String, name: String): RobotStandIn {
        synchronized(cloud.state) {
            cloud.state.devices.add(deviceId, ownerId, mapOf("device_name" to name, "manufacturer_id" to 0x5445,
                "model_id" to 0x110, "software_version" to "4.1.0"))
        }
        return RobotStandIn(deviceId, broker.uri).start()
    }

    /**
     * Stops the robots and ends their controllers as a logout does, so nothing of theirs runs on in
     * later tests. The app's broker clients outlive each test: a connect still under way now would
     * finish on a main looper that is gone and never complete, so it is dropped (connected clients
     * stay).
     */
    fun stopRobots(robots: List<RobotStandIn>) {
        robots.forEach { it.stop() }
        if (MqttServiceClient.providers.legacyClient.isConnecting() || MqttServiceClient.providers.frankfurtClient.isConnecting()) {
            MqttBrokerManager.disconnectAll()
        }
        DeviceSessionManager.instance.disconnectAll()
    }

    /** Publishes one MQTT message on the broker, as another client (the robot, another app) would. */
    fun publish(topic: String, json: String) {
        MqttClient(broker.uri, "test-" + UUID.randomUUID(), MemoryPersistence()).apply {
            connect()
            publish(topic, json.toByteArray(), 0, false)
            disconnect()
            close()
        }
    }

    /** A finger down and up on the view, as the device screen's operation buttons read touches. */
    fun tap(view: View) {
        view.layout(0, 0, 100, 100)
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50f, 50f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 50f, 50f, 0))
    }

    /** The class name of the screen [from] starts next, which is not created. */
    fun nextStarted(from: Activity): String {
        var started: Intent? = null
        waitUntil("a screen to start") { started = shadowOf(from).nextStartedActivity; started != null }
        return started!!.component!!.className
    }

    /** The screen [from] starts next, which must be [name], created and shown. */
    fun next(from: Activity, name: String): Activity {
        var started: Intent? = null
        waitUntil("$name to start") { started = shadowOf(from).nextStartedActivity; started != null }
        assertEquals(name, started!!.component!!.className)
        return Robolectric.buildActivity(screen(name)!!, started).setup().get()
    }

    /** The app from its launcher screen to the login screen (no session is stored). */
    fun launchToLogin(): Activity = next(Robolectric.buildActivity(screen(LAUNCH)!!).setup().get(), LOGIN)

    /** Fills the login form and taps the login button. */
    fun submitLogin(login: Activity, account: String, password: String) {
        type(login, R.id.edit_username, account)
        type(login, R.id.edit_password, password)
        login.findViewById<View>(R.id.button_login)!!.performClick()
    }

    /** Signs in from the app's start; the device list is the screen the app opens then. */
    fun signIn(account: String, password: String): Activity {
        val login = launchToLogin()
        submitLogin(login, account, password)
        return next(login, DEVICE_CENTER)
    }

    /** The account screen, from the device list's title-bar button. */
    fun openAccount(center: Activity): Activity {
        tapTitleBar(center, TitleBarPart.LEFT_BUTTON)
        return next(center, ACCOUNT)
    }

    /** Taps the view of [part] in the screen's title bar, which must show with its image or words. */
    fun tapTitleBar(screen: Activity, part: TitleBarPart) {
        val field = when (part) {
            TitleBarPart.BACK -> "backButton"
            TitleBarPart.LEFT_TEXT -> "leftButtonView"
            TitleBarPart.LEFT_BUTTON -> "leftImageButton"
            TitleBarPart.RIGHT_TEXT -> "rightButtonTextView"
            TitleBarPart.RIGHT_BUTTON_ONE -> "rightButton1"
            TitleBarPart.RIGHT_BUTTON_TWO -> "rightButton2"
        }
        val view = CenterToolbar::class.java.getDeclaredField(field).apply { isAccessible = true }.get(titleBar(screen.window.decorView)) as View?
        assertTrue("$part shown in the title bar", view != null && view.isShown &&
            ((view as? ImageView)?.drawable != null || (view as? TextView)?.text?.isNotEmpty() == true))
        view!!.performClick()
    }

    /** The screen's title bar. */
    fun titleBar(view: View): CenterToolbar? = view as? CenterToolbar
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { titleBar(group.getChildAt(it)) } }

    /** The list measured and laid out on a phone-sized screen, so its visible rows are bound. */
    fun laidOut(list: RecyclerView): RecyclerView {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list
    }

    /** The account screen's list, scrolled to the row at [position] (the last row for -1) and bound. */
    fun scrolledTo(account: Activity, position: Int): RecyclerView {
        val list = account.findViewById<RecyclerView>(R.id.account_recycle_view)!!
        list.scrollToPosition(if (position < 0) list.adapter!!.itemCount - 1 else position)
        return laidOut(list)
    }

    /** The clickable part of the account screen's row of [type], scrolled into view. */
    fun row(account: Activity, type: GenericCell.CellType): View {
        for (position in 0 until scrolledTo(account, 0).adapter!!.itemCount) {
            val cell = scrolledTo(account, position).findViewHolderForAdapterPosition(position)?.itemView as? GenericCell ?: continue
            if (cell.cellType == type) return cell.findViewById(R.id.generic_cell_parent)!!
        }
        throw AssertionError("no $type row")
    }

    fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id)!!.setText(text)

    /** Clicks the view and waits for the next alert (progress dialogs are not alerts). */
    fun clickForAlert(view: View): AlertDialog {
        val before = ShadowDialog.getLatestDialog()
        view.performClick()
        var alert: AlertDialog? = null
        waitUntil("an alert") {
            val latest: Dialog? = ShadowDialog.getLatestDialog()
            alert = latest as? AlertDialog
            latest !== before && alert?.isShowing == true
        }
        return alert!!
    }

    fun message(alert: AlertDialog): String = alert.findViewById<TextView>(android.R.id.message)!!.text.toString()

    fun ok(alert: AlertDialog) {
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** As [next], with the screen's controller, so that the test can end the screen. */
    fun nextController(from: Activity, name: String): org.robolectric.android.controller.ActivityController<out Activity> {
        var started: Intent? = null
        waitUntil("$name to start") { started = shadowOf(from).nextStartedActivity; started != null }
        assertEquals(name, started!!.component!!.className)
        return Robolectric.buildActivity(screen(name)!!, started).setup()
    }

    /**
     * A finger flung across the paged list, right to left for the next page ([forward]) or left
     * to right for the one before, then the frames run until the list has settled.
     */
    fun swipe(list: RecyclerView, forward: Boolean) {
        val y = list.height / 2f
        val from = list.width * (if (forward) 0.8f else 0.2f)
        val to = list.width * (if (forward) 0.2f else 0.8f)
        val down = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0))
        for (step in 1..5) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10L, MotionEvent.ACTION_MOVE, from + (to - from) * step / 5, y, 0))
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, to, y, 0))
        waitUntil("the list to settle") {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16))
            list.scrollState == RecyclerView.SCROLL_STATE_IDLE
        }
    }
}
