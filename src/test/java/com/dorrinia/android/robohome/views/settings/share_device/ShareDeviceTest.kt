/*
 * Checks device sharing between the owner and a friend, both held by SharingRig. The owner shares
 * from the share screen reached through the settings hub, and the friend's side is then read
 * through the friend's screens or straight from CloudClient after signing in as the friend. Each
 * test instance builds its own rig. tearDown removes the device from the DeviceSessionManager
 * instance, where openShareScreen registered it, and then stops the rig.
 */
package com.dorrinia.android.robohome.views.settings.share_device

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.cloud.CloudClient
import app.device.DeviceSessionManager
import app.lanteto.LanteToViewModel
import app.ui.GenericCell
import app.ui.TitleBarPart
import com.dorrinia.android.common_models.moshi.InvitationStatus
import com.dorrinia.android.robohome.views.AppDriver
import com.dorrinia.android.robohome.views.device_trial.DeviceTrialListActivity
import com.dorrinia.android.robohome.views.device_trial.SharingRig
import com.dorrinia.android.robohome.views.device_trial.SharingRig.Companion.FRIEND
import com.dorrinia.android.robohome.views.device_trial.SharingRig.Companion.OWNER
import com.dorrinia.android.robohome.views.device_trial.SharingRig.Companion.waitFor
import com.dorrinia.android.robohome.views.message_center.MessageCenterActivity
import com.dorrinia.android.robohome.views.settings.SettingsRig
import com.tesla.android.vacuum.goog.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import standin.cloud.addGuest
import standin.cloud.isUser
import java.util.Calendar

/** The owner's share screen (from the device settings) and what the friend's account then sees. */
@RunWith(RobolectricTestRunner::class)
class ShareDeviceTest {
    private val rig = SharingRig()

    @After
    fun tearDown() {
        // DeviceSessionManager.instance is reached statically, so a device left registered there
        // would still be found by the next test.
        DeviceSessionManager.instance.removeDevice(rig.deviceId)
        rig.stop()
    }

    /** Opens the screen from the settings' share row, with the owner's robot controller present. */
    private fun openShareScreen(): ShareDeviceActivity {
        rig.signIn(OWNER)
        // Registers the owner's device record with the session manager before the hub opens, so
        // that the hub is opened with a controller for it.
        DeviceSessionManager.instance.updateDevice(CloudClient.getInstance().getDeviceInfo(rig.deviceId).blockingGet())
        val screen = SettingsRig.fromHub(SettingsRig.openHub(rig.deviceId).get(), GenericCell.CellType.SHARE_DEVICE, ShareDeviceActivity::class.java).get()
        val menu = screen.findViewById<RecyclerView>(R.id.recycler_view_share_device)!!
        // The share menu has three rows: as the tests use them, row 0 opens the shared-users list,
        // row 1 adds a share by account, and row 2 opens random share.
        waitFor { menu.childCount == 3 }
        return screen
    }

    /** The share menu's row at [position], once the menu shows again. */
    private fun menuRow(screen: ShareDeviceActivity, position: Int): View {
        // The row is looked up again after each wait rather than kept, so the row returned is the
        // one the menu shows now.
        waitFor { screen.findViewById<RecyclerView>(R.id.recycler_view_share_device)?.childCount == 3 }
        return screen.findViewById<RecyclerView>(R.id.recycler_view_share_device)!!.getChildAt(position)
    }

    /** Taps the row and sets its time picker to [hour]:[minute]. */
    private fun pickTime(row: View, hour: Int, minute: Int) {
        row.performClick()
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        // updateTime sets the picker's hour and minute, and the positive button passes them on to
        // the page.
        picker.updateTime(hour, minute)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * Only a dialog that is still showing counts, so an alert that was dismissed earlier is never
     * tapped again.
     */
    private fun latestAlert(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    /**
     * Reads the friend's device list straight from the cloud client, without going through any
     * screen.
     */
    private fun friendsDevices() = CloudClient.getEuInstance().getDevices(FRIEND, null, 0, 20).blockingGet().content

    @Test
    fun sharedDeviceJoinsTheFriendsDevicesOnceAccepted() {
        val screen = openShareScreen()
        screen.findViewById<RecyclerView>(R.id.recycler_view_share_device)!!.getChildAt(1).performClick()
        waitFor { screen.findViewById<EditText>(R.id.fragment_add_share_account_edit) != null }
        screen.findViewById<EditText>(R.id.fragment_add_share_account_edit)!!.setText(FRIEND)
        screen.findViewById<View>(R.id.fragment_add_share_btn_ok)!!.performClick()
        // The confirm panel appears once the account has been looked up, and it shows the matched
        // user's display name.
        waitFor { screen.findViewById<View>(R.id.fragment_add_share_sure_constraint)!!.visibility == View.VISIBLE }
        assertEquals("Fred", screen.findViewById<TextView>(R.id.fragment_add_share_account_tv)!!.text.toString())
        screen.findViewById<View>(R.id.fragment_add_share_btn_sure)!!.performClick()
        waitFor { latestAlert() != null }
        latestAlert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // An empty back stack means that the add-share page closed after the invitation was
        // confirmed.
        waitFor { screen.supportFragmentManager.backStackEntryCount == 0 }

        val center = rig.signInFromStart(FRIEND)
        // Exactly one invitation must be pending for the friend; single() fails on zero or
        // several.
        val invitation = CloudClient.getEuInstance().getInvitations(InvitationStatus.INVITED).blockingGet().invitations.single()
        assertEquals(rig.deviceId, invitation.deviceId)
        // Before accepting, the friend has no devices.
        assertEquals(listOf<String>(), friendsDevices().map { it.deviceId })
        // The friend agrees in the message center's invitation list, opened from the device list's title bar.
        AppDriver.tapTitleBar(center, TitleBarPart.RIGHT_BUTTON_ONE)
        val messages = AppDriver.next(center, MessageCenterActivity::class.java.name)
        val hub = messages.findViewById<RecyclerView>(R.id.recycler_view_message_center)!!
        // The message center's hub list has three rows, and row 1 leads to the invitations.
        waitFor { hub.childCount == 3 }
        hub.getChildAt(1).performClick()
        // The list counts only while it is shown, so the wait is not satisfied by a hidden list
        // from another page.
        val invitations = { messages.findViewById<RecyclerView>(R.id.recycler_view)?.takeIf { it.isShown } }
        waitFor { invitations()?.childCount == 1 }
        val row = invitations()!!.getChildAt(0)
        assertEquals("Robo", row.findViewById<TextView>(R.id.text_invitation_from)!!.text.toString())
        row.findViewById<View>(R.id.btn_invitation_agree)!!.performClick()
        // Accepting the invitation adds the owner's device to the friend's list.
        waitFor { friendsDevices().isNotEmpty() }
        assertEquals(listOf(rig.deviceId), friendsDevices().map { it.deviceId })
    }

    @Test
    fun removedUserLosesTheDevice() {
        synchronized(rig.cloud.state) {
            // The friend is made a guest directly in the cloud state, under the same lock this
            // test takes whenever it touches that state.
            rig.cloud.state.devices.addGuest(rig.cloud.state.devices.find(rig.deviceId)!!, rig.cloud.state.users.find(rig.friendId)!!)
        }
        val screen = openShareScreen()
        // The list shows the rows the share screen loaded and reloads them; the stand-in holds that
        // reload until the removal is asked for, so the rows tapped are the ones the removal reads.
        val shared = ViewModelProvider(screen)[LanteToViewModel::class.java]
        // The share screen must have loaded the one shared user before the list is opened.
        waitFor { shared.getDeviceUsers().size == 1 }
        synchronized(rig.cloud.state) {
            screen.findViewById<RecyclerView>(R.id.recycler_view_share_device)!!.getChildAt(0).performClick()
            waitFor { screen.findViewById<RecyclerView>(R.id.recycler_view_share_manager) != null }
            val row = AppDriver.laidOut(screen.findViewById(R.id.recycler_view_share_manager)!!).getChildAt(0)
            assertEquals("Shared with Fred", row.findViewById<TextView>(R.id.share_manager_device_text)!!.text.toString())
            row.findViewById<View>(R.id.share_manager_cancel_btn)!!.performClick()
            latestAlert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // These waits run after the lock is released, so the cloud can now answer the removal and
        // the reload.
        waitFor { screen.findViewById<View>(R.id.share_manager_constraint)!!.visibility == View.VISIBLE }
        // The friend must no longer be a user of the device in the cloud state.
        waitFor { synchronized(rig.cloud.state) { !rig.cloud.state.devices.isUser(rig.cloud.state.devices.find(rig.deviceId)!!, rig.friendId) } }

        rig.signIn(FRIEND)
        // Signed in as the friend, the cloud now lists no devices for them.
        assertEquals(listOf<String>(), friendsDevices().map { it.deviceId })
    }

    @Test
    fun randomShareOffersTheDeviceForATrial() {
        val screen = openShareScreen()
        // Random share is switched on with the page's default hours; the page then shows them to change.
        menuRow(screen, 2).performClick()
        // On the first visit, random share is switched on; saving from the title bar and coming
        // back brings up the page with its time rows.
        waitFor { screen.findViewById<View>(R.id.random_share_exit_share_btn) != null }
        AppDriver.tapTitleBar(screen, TitleBarPart.RIGHT_TEXT)
        waitFor { screen.supportFragmentManager.backStackEntryCount == 0 }
        menuRow(screen, 2).performClick()
        waitFor { screen.findViewById<View>(R.id.fragment_random_share_start_time_constraint)?.isShown == true }
        // Trial hours from an hour ago to an hour ahead, as picked on the page.
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // Both hours wrap around midnight: at hour 0 the start is (0 + 23) % 24 = 23:00, and at
        // hour 23 the end is (23 + 1) % 24 = 0:59.
        pickTime(screen.findViewById(R.id.fragment_random_share_start_time_constraint)!!, (hour + 23) % 24, 0)
        pickTime(screen.findViewById(R.id.fragment_random_share_end_time_constraint)!!, (hour + 1) % 24, 59)
        AppDriver.tapTitleBar(screen, TitleBarPart.RIGHT_TEXT)
        waitFor { screen.supportFragmentManager.backStackEntryCount == 0 }

        rig.signIn(FRIEND)
        // The friend's trial list is built directly instead of being navigated to.
        val list = Robolectric.buildActivity(DeviceTrialListActivity::class.java).setup().get()
        val grid = list.findViewById<RecyclerView>(R.id.recyclerview_random_try)!!
        // The owner's device is the only one offered for a trial.
        waitFor { grid.childCount == 1 }
        assertEquals("Robo", grid.getChildAt(0).findViewById<TextView>(R.id.text_trail_device_name)!!.text.toString())
        grid.getChildAt(0).performClick()
        latestAlert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming the trial finishes the list screen.
        waitFor { list.isFinishing }
        // The friend now has exactly one device, and it is marked as a trial.
        assertEquals(listOf(true), friendsDevices().map { it.isTrial })
    }
}
