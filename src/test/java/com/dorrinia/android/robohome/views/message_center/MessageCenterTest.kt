/*
 * Exercises the message center end to end. setUp starts a CloudServer, points the app at it
 * through a system property and seeds two device messages for a new account plus one notification
 * for the app's name. It then signs in and opens the message center from the device list's title
 * bar. Tests tap hub rows, list rows, toolbar texts and dialogs on the screen activity, then check
 * both the server's message store and the app-wide MessageRepository. Nearly every check goes
 * through waitFor, which advances the main looper and sleeps in turns until a condition holds,
 * because answers arrive on other threads.
 */
package com.dorrinia.android.robohome.views.message_center

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.broadcast.BroadcastMessageFragment
import app.broadcast.DeviceMessageFragment
import app.broadcast.MessageDetailFragment
import app.broadcast.MessageRepository
import app.config.AppConfig
import app.config.DefaultAppInitializer
import app.ui.TitleBarPart
import com.dorrinia.android.robohome.views.AppDriver
import com.tesla.android.vacuum.goog.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.android.controller.ActivityController
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.cloud.CloudServer
import java.time.Duration

/** The message center against the cloud stand-in, signed in as one account with two device messages and one notification. */
@RunWith(RobolectricTestRunner::class)
class MessageCenterTest {
    /**
     * Started in setUp and stopped in tearDown; its state is where tests seed messages and check
     * what the app changed.
     */
    private lateinit var server: CloudServer
    /**
     * The account's id from the server, the key for its device messages and read marks.
     */
    private lateinit var userId: String
    /**
     * The device center after sign-in; the message center is opened from its title bar, again when
     * a test reopens it.
     */
    private lateinit var center: Activity
    /**
     * Kept so that tearDown, and the test that reopens the screen, can close the message center
     * being driven.
     */
    private lateinit var controller: ActivityController<out Activity>
    /**
     * The message center's activity; every view lookup goes through it, and it is replaced
     * whenever the screen is reopened.
     */
    private lateinit var screen: FragmentActivity

    @Before
    fun setUp() {
        server = CloudServer().start(0)
        AppDriver.freshInstall(AppDriver.DEVICE_CENTER)
        // A stand-in of this class's own: the app's notifications reach every account on it.
        System.setProperty("robohome.cloud", server.baseUrl)
        // Called once the property is set, so the app is initialized against this test's server.
        DefaultAppInitializer.initialize()
        // create returns a map whose "user_id" entry keys this account's messages below.
        userId = server.state.users.create(mapOf("account" to ACCOUNT, "email" to ACCOUNT, "password" to PASSWORD), true)["user_id"] as String
        val messages = server.state.messages
        // The list shows these newest first: "Battery low", added last, sits at position 0 and
        // "Brush stuck" at position 1.
        messages.addDeviceMessage(userId, "Brush stuck", "Clean the brush", device("Clean the main brush"))
        messages.addDeviceMessage(userId, "Battery low", "Charge it", device("Back to the dock"))
        // Keyed by the app's name rather than by the user, with its content as a JSON payload of
        // type text.
        messages.addBroadcast(AppConfig.instance.name, "New firmware", "Version 2", """{"type":"text","data":"Version 2 is out"}""")
        center = AppDriver.signIn(ACCOUNT, PASSWORD)
        openFromTheDeviceList()
    }

    /** The message center, from the device list's title-bar messages icon. */
    private fun openFromTheDeviceList() {
        AppDriver.tapTitleBar(center, TitleBarPart.RIGHT_BUTTON_ONE)
        controller = AppDriver.nextController(center, MessageCenterActivity::class.java.name)
        screen = controller.get() as FragmentActivity
    }

    @After
    fun tearDown() {
        // Closed, so its lists stop following the app-wide message repository in later tests.
        controller.close()
        server.stop()
    }

    @Test
    fun hubShowsUnreadCounts() {
        // Row 0 counts the two device messages and row 2 the one notification; the counts come
        // from the server, hence the wait.
        waitFor { badge(0) == "2" && badge(2) == "1" }
        // Row 1 keeps its dot hidden, as nothing is seeded for it.
        assertEquals(View.GONE, row(1).findViewById<View>(R.id.text_message_red_dot_tip)!!.visibility)
    }

    @Test
    fun deviceMessagesOpenOneThenDeleteSeveral() {
        waitFor { badge(0) == "2" }
        row(0).performClick()
        waitFor { visibleList() != null && visibleList()!!.childCount == 2 }
        // The last one added, shown at the top, so clicking position 0 opens it.
        val newest = server.state.messages.deviceMessages[userId]!!.last()
        visibleList()!!.getChildAt(0).performClick()
        // Opening the detail is expected to mark that message read on the server.
        waitFor { current() is MessageDetailFragment && server.state.messages.isRead(userId, newest.id) }

        AppDriver.tapTitleBar(screen, TitleBarPart.BACK)
        waitFor { current() is DeviceMessageFragment }
        // Edit, then Select all, then the delete button, which asks for confirmation before
        // anything is removed.
        toolbarText(screen.getString(R.string.activity_device_center_button_edit)).performClick()
        toolbarText(screen.getString(R.string.fragment_message_button_select_all)).performClick()
        screen.findViewById<View>(R.id.btn_delete_device_message)!!.performClick()
        confirm()
        // Both the server and the app's repository must end up empty, so the delete reached the
        // cloud and its result came back to the app.
        waitFor { server.state.messages.deviceMessages[userId]!!.isEmpty() && MessageRepository.instance.getDeviceMessageList().isEmpty() }
    }

    @Test
    fun notificationsMarkSeveralRead() {
        waitFor { badge(2) == "1" }
        row(2).performClick()
        waitFor { current() is BroadcastMessageFragment && visibleList()?.childCount == 1 }
        toolbarText(screen.getString(R.string.activity_device_center_button_edit)).performClick()
        toolbarText(screen.getString(R.string.fragment_message_button_select_all)).performClick()
        screen.findViewById<View>(R.id.btn_as_read_notification_message)!!.performClick()
        // single() fails unless exactly one notification exists for the app's name.
        val broadcast = server.state.messages.broadcasts[AppConfig.instance.name]!!.single()
        waitFor { server.state.messages.isRead(userId, broadcast.id) && MessageRepository.instance.getUnreadBroadcastCount() == 0 }
    }

    @Test
    fun deletedRowsLeaveTheListAndEditShowsCheckBoxesAgain() {
        waitFor { badge(0) == "2" }
        row(0).performClick()
        waitFor { visibleList()?.childCount == 2 }
        // Opened and back, as a user reads one before tidying up.
        visibleList()!!.getChildAt(0).performClick()
        waitFor { current() is MessageDetailFragment }
        AppDriver.tapTitleBar(screen, TitleBarPart.BACK)
        waitFor { current() is DeviceMessageFragment && visibleList()?.childCount == 2 }

        toolbarText(screen.getString(R.string.activity_device_center_button_edit)).performClick()
        // Check boxes show only in edit mode, and only once the list has laid out again.
        waitFor { checkBox(0)?.isShown == true }
        checkBox(0)!!.performClick()
        screen.findViewById<View>(R.id.btn_delete_device_message)!!.performClick()
        confirm()
        waitFor { server.state.messages.deviceMessages[userId]!!.size == 1 }
        // After a delete the list drops the row and leaves edit mode, hiding the boxes; the lines
        // below show that edit mode can be entered again.
        waitFor { visibleList()?.childCount == 1 && checkBox(0)?.isShown == false }

        toolbarText(screen.getString(R.string.activity_device_center_button_edit)).performClick()
        waitFor { checkBox(0)?.isShown == true }
    }

    @Test
    fun openedNotificationCountsReadWhenTheCloudAnswersLate() {
        server.state.messages.addBroadcast(AppConfig.instance.name, "Maintenance", "Tonight", """{"type":"text","data":"Down tonight"}""")
        // The message center left by its back arrow and opened again, with both notifications unread.
        AppDriver.tapTitleBar(screen, TitleBarPart.BACK)
        // The back arrow finishes the message center rather than leaving it in the back stack.
        assertTrue(screen.isFinishing)
        // Closed before reopening, so the finished screen's lists no longer follow the repository.
        controller.close()
        openFromTheDeviceList()
        // Now counts both notifications: the seeded one and the one added at the start of this
        // test.
        waitFor { badge(2) == "2" }
        row(2).performClick()
        waitFor { current() is BroadcastMessageFragment && visibleList()?.childCount == 2 }
        // The cloud answers only once the detail has replaced the list, as over a slow network.
        synchronized(server.state) {
            visibleList()!!.getChildAt(0).performClick()
            // The notification list gone from the view tree shows that the detail has replaced it.
            waitFor { current() is MessageDetailFragment && screen.findViewById<View>(R.id.recycler_view_notification_message) == null }
        }
        // The app counts one unread once the cloud has the opened one read, and the list shows it so.
        waitFor { MessageRepository.instance.getUnreadBroadcastCount() == 1 }
        AppDriver.tapTitleBar(screen, TitleBarPart.BACK)
        // Of the two rows, only the one not opened still shows its unread dot after returning.
        waitFor { unreadDots() == 1 }
    }

    @Test
    fun listsFollowEditsAfterAMessageWasOpened() {
        // Device messages: one opened and back, then all marked read: no unread dot stays.
        waitFor { badge(0) == "2" }
        row(0).performClick()
        // Of the two device messages, one stays unread once the first is opened.
        openFirstAndComeBack { MessageRepository.instance.getDeviceMessageList().count { !it.read } == 1 }
        waitFor { current() is DeviceMessageFragment && unreadDots() == 1 }
        // RIGHT_TEXT enters edit mode and LEFT_TEXT selects all, the same pair the Edit and Select
        // all texts are in the other tests.
        AppDriver.tapTitleBar(screen, TitleBarPart.RIGHT_TEXT)
        AppDriver.tapTitleBar(screen, TitleBarPart.LEFT_TEXT)
        screen.findViewById<View>(R.id.btn_as_read_device_message)!!.performClick()
        // The repository is checked first, then the dots on screen, which follow it.
        waitFor { MessageRepository.instance.getDeviceMessageList().none { !it.read } }
        waitFor { unreadDots() == 0 }

        // Notifications: the one opened and back, then deleted: it leaves the screen.
        AppDriver.tapTitleBar(screen, TitleBarPart.BACK)
        waitFor { badge(2) == "1" }
        row(2).performClick()
        openFirstAndComeBack { MessageRepository.instance.getBroadcastMessageList().none { !it.read } }
        waitFor { current() is BroadcastMessageFragment && visibleList()?.childCount == 1 }
        AppDriver.tapTitleBar(screen, TitleBarPart.RIGHT_TEXT)
        waitFor { checkBox(0)?.isShown == true }
        checkBox(0)!!.performClick()
        screen.findViewById<View>(R.id.btn_delete_notification_message)!!.performClick()
        confirm()
        waitFor { MessageRepository.instance.getBroadcastMessageList().isEmpty() }
        // With the last notification gone, the list is hidden or removed, so visibleList() is null
        // and the empty view shows instead.
        waitFor { visibleList() == null && screen.findViewById<View>(R.id.broadcast_message_empty)!!.isShown }
    }

    /** The list's first message opened, and the list again by the back arrow once the app counts it [read]. */
    private fun openFirstAndComeBack(read: () -> Boolean) {
        // Rows load asynchronously, so it waits until at least one is attached before clicking.
        waitFor { visibleList()?.childCount?.let { it > 0 } == true }
        visibleList()!!.getChildAt(0).performClick()
        waitFor { current() is MessageDetailFragment && read() }
        AppDriver.tapTitleBar(screen, TitleBarPart.BACK)
    }

    @Test
    fun selectAllTakesOneTapAfterADelete() {
        waitFor { badge(0) == "2" }
        row(0).performClick()
        waitFor { visibleList()?.childCount == 2 }
        // All selected but the second, and the first deleted.
        AppDriver.tapTitleBar(screen, TitleBarPart.RIGHT_TEXT)
        AppDriver.tapTitleBar(screen, TitleBarPart.LEFT_TEXT)
        waitFor { checkBox(1)?.isShown == true }
        // Unchecks the second row, leaving only the first selected for the delete.
        checkBox(1)!!.performClick()
        screen.findViewById<View>(R.id.btn_delete_device_message)!!.performClick()
        confirm()
        waitFor { visibleList()?.childCount == 1 && checkBox(0)?.isShown == false }

        AppDriver.tapTitleBar(screen, TitleBarPart.RIGHT_TEXT)
        AppDriver.tapTitleBar(screen, TitleBarPart.LEFT_TEXT)
        // A single Edit and Select all must leave the remaining row's box both shown and checked.
        waitFor { (checkBox(0) as? CheckBox)?.let { it.isShown && it.isChecked } == true }
    }

    /**
     * Null when no list is shown; otherwise counts the attached rows whose unread icon is visible.
     */
    private fun unreadDots(): Int? = visibleList()?.let { list ->
        (0 until list.childCount).count { list.getChildAt(it).findViewById<View>(R.id.iv_message_item_unread)!!.visibility == View.VISIBLE }
    }

    /**
     * By child index among attached rows; null when no list is shown or no such row exists.
     */
    private fun checkBox(position: Int): View? = visibleList()?.getChildAt(position)?.findViewById(R.id.check_message_item)

    @Test
    fun detailShowsTextAndDeletes() {
        waitFor { badge(0) == "2" }
        row(0).performClick()
        waitFor { visibleList()?.childCount == 2 }
        visibleList()!!.getChildAt(1).performClick()
        waitFor { current() is MessageDetailFragment }
        assertEquals("Brush stuck", screen.findViewById<TextView>(R.id.content_title)!!.text.toString())
        assertEquals("Clean the main brush", screen.findViewById<TextView>(R.id.content_desc)!!.text.toString())

        toolbarText(screen.getString(R.string.fragment_content_delete)).performClick()
        confirm()
        waitFor { current() is DeviceMessageFragment }
        assertEquals(listOf("Battery low"), server.state.messages.deviceMessages[userId]!!.map { it.title })
    }

    companion object {
        const val ACCOUNT = "messages@example.com"
        const val PASSWORD = "secret-1"
    }

    /**
     * Message JSON for one fixed device; text is inserted unescaped, so it must not contain quotes
     * or backslashes.
     */
    private fun device(text: String) =
        """{"device_id":"0b6a4f0e-6c1f-4d4e-9d36-2f1f3a1b2c3d","device_name":"Robo","message_type":"text","message":"$text","created_time":"2026-01-02 03:04:05+0000"}"""

    private fun hubList(): RecyclerView = screen.findViewById<RecyclerView>(R.id.recycler_view_message_center)!!

    /**
     * Hub rows in display order: 0 holds device messages and 2 notifications, while row 1 is only
     * checked for a hidden dot.
     */
    private fun row(position: Int): View = hubList().getChildAt(position)

    /**
     * Null while the dot is hidden or the row is not yet attached, so a comparison with a count
     * keeps waiting until the count shows.
     */
    private fun badge(position: Int): String? =
        hubList().getChildAt(position)?.findViewById<TextView>(R.id.text_message_red_dot_tip)
            ?.takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    /**
     * The last fragment the manager holds, taken as the one on screen.
     */
    private fun current() = screen.supportFragmentManager.fragments.lastOrNull()

    /**
     * The device list if present, else the notification list, and only while shown; null on the
     * hub and on a detail page.
     */
    private fun visibleList(): RecyclerView? =
        (screen.findViewById<RecyclerView>(R.id.recycler_view_device_message)
            ?: screen.findViewById(R.id.recycler_view_notification_message))?.takeIf { it.isShown }

    /** The visible text of the toolbar with this label (its left or right button). */
    private fun toolbarText(label: String): View {
        // The label may appear only after a mode change, so it waits before the final lookup.
        waitFor { findText(screen.findViewById<View>(R.id.toolbar)!!, label) != null }
        return findText(screen.findViewById<View>(R.id.toolbar)!!, label)!!
    }

    private fun findText(view: View, label: String): View? {
        // Depth-first search that returns the first shown TextView whose text equals the label.
        if (view is TextView && view.isShown && view.text.toString() == label) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findText(view.getChildAt(i), label)?.let { return it }
        return null
    }

    /** Presses OK in the confirmation dialog showing now. */
    private fun confirm() {
        // Waits until the latest dialog is a showing AlertDialog, then presses its positive
        // button.
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * Polls the condition until it holds and fails with "timed out" after 10 seconds; a condition
     * already true on entry returns at once.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            // Each round runs 20 ms of main-looper time, then sleeps 20 ms of real time so the
            // server and io threads can answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }
}
