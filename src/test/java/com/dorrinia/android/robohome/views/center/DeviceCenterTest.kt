/*
 * Signs in an account that owns two robots in the cloud state and checks the device center's
 * cards. It covers names with live status, the info row and clean button for the first card, and a
 * guest's view of a shared robot. It also covers a quick clean, a rename that survives a restart,
 * and alert and unread-message handling. The robots are RobotStandIn objects from AppDriver.robot,
 * stopped after each test, and commands and reports go as JSON on per-device broker topics. Cards
 * are read through shown(), which scrolls the pager to each position in turn.
 */
package com.dorrinia.android.robohome.views.center

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.devicecontrol.DeviceListAdapter
import app.model.DeviceState
import com.dorrinia.android.robohome.views.AppDriver
import com.dorrinia.android.robohome.views.launch.LaunchActivity
import com.tesla.android.vacuum.goog.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import protocol.CommandType
import protocol.ReportType
import standin.cloud.addGuest
import standin.robot.RobotStandIn
import java.util.UUID

/**
 * The device center after login: the account's two robots from the cloud stand-in, each card
 * following its robot on the broker.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceCenterTest {
    private val account = "center-${UUID.randomUUID()}@example.com"
    private val password = "secret-1"
    /**
     * These are the ids of the robots named Kitchen and Hall in setUp; docked is added first, so
     * robots[0] is its robot.
     */
    private val docked = UUID.randomUUID().toString()
    private val cleaning = UUID.randomUUID().toString()
    private val robots = ArrayList<RobotStandIn>()

    @Before
    fun setUp() {
        AppDriver.freshInstall(AppDriver.DEVICE_CENTER)
        val owner = AppDriver.account(account, password)["user_id"] as String
        robots.add(AppDriver.robot(owner, docked, "Kitchen"))
        robots.add(AppDriver.robot(owner, cleaning, "Hall"))
        // Started as another app would start it, on the same broker.
        AppDriver.publish("device/$cleaning/robot", "{\"f\":${CommandType.SWEEP.value()}}")
    }

    /**
     * Stops every robot added in setUp, after each test.
     */
    @After
    fun tearDown() = AppDriver.stopRobots(robots)

    /**
     * Lays out the card list before returning it, so its view holders can be read.
     */
    private fun cards(center: Activity): RecyclerView = AppDriver.laidOut(center.findViewById(R.id.recycler_devices)!!)

    /** The status shown on each device card by its name (the pager shows one card at a time). */
    private fun shown(center: Activity): Map<String, String> {
        val list = cards(center)
        // The last adapter position is the add page, not a robot card, so it is left out; with two
        // robots itemCount is 3 and positions 0 and 1 are read.
        return (0 until list.adapter!!.itemCount - 1).mapNotNull { position ->
            list.scrollToPosition(position)
            // The list is laid out again after each scroll; a holder that is still missing is
            // skipped by mapNotNull, and cards with the same name would collapse into one map
            // entry.
            AppDriver.laidOut(list).findViewHolderForAdapterPosition(position)?.itemView?.let {
                it.findViewById<TextView>(R.id.text_device_name)!!.text.toString() to
                    it.findViewById<TextView>(R.id.text_device_status)!!.text.toString()
            }
        }.toMap()
    }

    @Test
    fun listsTheAccountsRobotsWithTheirLiveState() {
        val center = AppDriver.signIn(account, password)
        // Kitchen was never started, so it should read charging; Hall was sent SWEEP in setUp, so
        // it should read cleaning.
        val expected = mapOf("Kitchen" to center.getString(R.string.device_status_charging),
            "Hall" to center.getString(R.string.device_status_cleaning))
        AppDriver.waitUntil("both cards with live state") { shown(center) == expected }
    }

    @Test
    fun infoRowAndCleanButtonFollowTheFirstCardOnceShown() {
        val center = AppDriver.signIn(account, password)
        // shown runs twice per check, and each call scrolls through the whole pager.
        AppDriver.waitUntil("both cards connected") { shown(center).size == 2 && shown(center).values.none { it == center.getString(R.string.device_status_connecting) } }
        // No swipe: the first page's robot fills the info row and names the button.
        val first = (cards(center).adapter as DeviceListAdapter).devices[0].deviceId
        // The order of devices comes from the adapter, so the expected word is chosen at run time:
        // pause when the first card is the cleaning robot, clean otherwise.
        val word = center.getString(if (first == cleaning) R.string.activity_device_control_button_pause else R.string.activity_device_control_button_clean)
        AppDriver.waitUntil("the info row and the button's word") {
            // The battery text must be digits only, while area and time only need to be non-empty.
            center.findViewById<TextView>(R.id.button_sweep)!!.text.toString() == word &&
                center.findViewById<TextView>(R.id.text_battery_data)!!.text.matches(Regex("\\d+")) &&
                center.findViewById<TextView>(R.id.text_area_data)!!.text.isNotEmpty() && center.findViewById<TextView>(R.id.text_time_data)!!.text.isNotEmpty()
        }
    }

    @Test
    fun sharedRobotsCardNamesItsOwner() {
        val friend = "friend-${UUID.randomUUID()}@example.com"
        val friendUser = AppDriver.account(friend, password)
        // The docked robot is shared with the friend as a guest, under the state's lock, so the
        // friend's list holds only Kitchen.
        synchronized(AppDriver.cloud.state) { AppDriver.cloud.state.devices.addGuest(AppDriver.cloud.state.devices.find(docked)!!, friendUser) }
        val center = AppDriver.signIn(friend, password)
        AppDriver.waitUntil("the shared card") { shown(center).keys == setOf("Kitchen") }
        val card = cards(center).findViewHolderForAdapterPosition(0)!!.itemView
        AppDriver.waitUntil("the owner's name") {
            // The expected text is the share format string filled with the owner's e-mail.
            card.findViewById<TextView>(R.id.text_share_from)!!.text.toString() == center.getString(R.string.activity_device_center_text_share_from, account)
        }
    }

    @Test
    fun quickCleanFromTheCardStartsTheDockedRobot() {
        val center = AppDriver.signIn(account, password)
        AppDriver.waitUntil("the docked card connected") { shown(center)["Kitchen"] == center.getString(R.string.device_status_charging) }
        // Swiped through every card to the add page, then back to the docked robot's card.
        val page = (cards(center).adapter as DeviceListAdapter).devices.indexOfFirst { it.deviceId == docked }
        // last is the index of the add page. With two robots it is 2; if docked sits at page 0,
        // the test swipes forward twice and back twice.
        val last = cards(center).adapter!!.itemCount - 1
        repeat(last) { AppDriver.swipe(center.findViewById(R.id.recycler_devices)!!, true) }
        AppDriver.waitUntil("the add button on the last page") { center.findViewById<View>(R.id.button_add)!!.isShown }
        repeat(last - page) { AppDriver.swipe(center.findViewById(R.id.recycler_devices)!!, false) }
        // The click waits until the docked card is the first fully visible item and the info row
        // is shown.
        AppDriver.waitUntil("the docked robot's card in view") {
            (cards(center).layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition() == page &&
                center.findViewById<View>(R.id.layout_sweep_info)!!.isShown
        }
        center.findViewById<TextView>(R.id.button_sweep)!!.performClick()
        AppDriver.waitUntil("the card to show cleaning") { shown(center)["Kitchen"] == center.getString(R.string.device_status_cleaning) }
        // Besides the card's text, the robot itself must now be SWEEPING.
        assertEquals(DeviceState.SWEEPING, robots[0].state)
    }

    @Test
    fun renameFromTheCardIsKeptAfterAReload() {
        val center = AppDriver.signIn(account, password)
        AppDriver.waitUntil("the cards") { shown(center).keys == setOf("Kitchen", "Hall") }
        val page = (cards(center).adapter as DeviceListAdapter).devices.indexOfFirst { it.deviceId == docked }
        // The list is scrolled to the docked robot's page and laid out before the holder is taken,
        // so that holder exists.
        val card = AppDriver.laidOut(cards(center).apply { scrollToPosition(page) }).findViewHolderForAdapterPosition(page)!!.itemView
        card.findViewById<View>(R.id.image_edit_device_name)!!.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.input_name)!!.setText("Pantry")
        AppDriver.ok(dialog)
        // Waiting on the cloud's device_name before the restart means the reload can only pass if
        // the rename reached the cloud.
        AppDriver.waitUntil("the stand-in to keep the name") { synchronized(AppDriver.cloud.state) { AppDriver.cloud.state.devices.find(docked)!!["device_name"] } == "Pantry" }
        // The app started again opens the list, which fetches the devices again.
        val reloaded = AppDriver.next(Robolectric.buildActivity(LaunchActivity::class.java).setup().get(), AppDriver.DEVICE_CENTER)
        // The new LaunchActivity goes on to the device center without another sign-in, and its
        // cards must show Pantry in place of Kitchen.
        AppDriver.waitUntil("the new name on the card") { shown(reloaded).keys == setOf("Pantry", "Hall") }
    }

    @Test
    fun robotAlertPopsUpAndUnreadMessagesShowTheBadge() {
        synchronized(AppDriver.cloud.state) {
            // An unread device message for the owner is placed in the cloud before sign-in; the
            // toolbar marks it with the new-message icon.
            AppDriver.cloud.state.messages.addDeviceMessage(AppDriver.cloudUser(account)!!["user_id"] as String, "Brush stuck", "Clean the brush",
                """{"device_id":"$cleaning","device_name":"Hall","message_type":"text","message":"Clean the brush","created_time":"2026-01-02 03:04:05+0000"}""")
        }
        val center = AppDriver.signIn(account, password)
        AppDriver.waitUntil("the unread badge") { badgeShown(center.findViewById(R.id.toolbar)!!) }
        // The alert is published only after Hall shows cleaning, the live state that comes from
        // the broker.
        AppDriver.waitUntil("the cards connected") { shown(center)["Hall"] == center.getString(R.string.device_status_cleaning) }
        // A SYSTEM_EVENT report on the robot's app topic, as the robot sends an alert.
        AppDriver.publish("device/$cleaning/app", """{"f":${ReportType.SYSTEM_EVENT.value()},"p":{"alert_key":"device.dustbox.error","type":"ALERT","created_time":"2026-01-02 03:04:05+0000","message":"Dust box missing"}}""")
        var alert: AlertDialog? = null
        // alert is assigned inside the wait, so it holds the dialog that was showing when the wait
        // ended.
        AppDriver.waitUntil("the alert dialog") { alert = ShadowDialog.getLatestDialog() as? AlertDialog; alert?.isShowing == true }
        assertEquals("Dust box missing", AppDriver.message(alert!!))
    }

    /** Whether an image in the toolbar shows the new-message icon. */
    private fun badgeShown(view: View): Boolean = when (view) {
        is ImageView -> view.drawable?.let { shadowOf(it).createdFromResId } == R.mipmap.activity_message_notification_new
        is ViewGroup -> (0 until view.childCount).any { badgeShown(view.getChildAt(it)) }
        else -> false
    }
}
