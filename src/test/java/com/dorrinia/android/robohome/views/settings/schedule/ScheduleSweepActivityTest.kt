/*
 * Checks the schedule screen against the cloud's schedule records for one device. Each test opens
 * the screen through OwnedRobot from the hub's SCHEDULE row, adds, edits or deletes through the
 * UI, and checks both the list and robot.cloud.state.schedules. JUnit builds a new OwnedRobot for
 * each test instance, and tearDown stops it. list() reads the RecyclerView from whichever activity
 * it is called on, so it still works after the screen is reopened.
 */
package com.dorrinia.android.robohome.views.settings.schedule

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.device.DeviceSessionManager
import app.device.OwnedRobot
import app.ui.GenericCell
import com.tesla.android.vacuum.goog.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ScheduleSweepActivityTest {
    private val robot = OwnedRobot()

    @After
    fun tearDown() = robot.stop()

    /**
     * Returns the ActivityController, so that a test can finish a screen and open a fresh one that
     * has to reload from the cloud.
     */
    private fun open() = robot.open(GenericCell.CellType.SCHEDULE, ScheduleSweepActivity::class.java)

    private fun ScheduleSweepActivity.list() = findViewById<RecyclerView>(R.id.recycler_schedule)!!

    @Test
    fun addedScheduleIsListedAfterAReloadAndGoneAfterADelete() {
        val first = open()
        var screen = first.get()
        // Both the adapter and the add button must exist before the first tap.
        robot.waitFor { screen.list().adapter != null && screen.findViewById<View>(R.id.button_add_new_schedule) != null }

        screen.findViewById<View>(R.id.button_add_new_schedule)!!.performClick()
        robot.waitFor { screen.findViewById<View>(R.id.time_layout) != null }
        robot.clickText(screen.window.decorView, screen.getString(R.string.activity_device_button_save))
        // The cloud's list for this device is the proof that the schedule was saved.
        robot.waitFor { robot.cloud.state.schedules.of(robot.deviceId).size == 1 }
        // The first screen is finished, so the next open has to reload the list from the cloud
        // instead of showing the list it already holds.
        first.pause().stop().destroy()

        screen = open().get()
        robot.waitFor { screen.list().adapter?.itemCount == 1 }
        // A schedule added with the editor's defaults is saved with the SweepAction task.
        assertEquals("SweepAction", robot.cloud.state.schedules.of(robot.deviceId)[0]["task"])

        robot.clickText(screen.window.decorView, screen.getString(R.string.activity_device_center_button_edit))
        // Edit mode shows each row's delete button; the wait makes sure the first row's button is
        // visible before it is tapped.
        robot.waitFor { screen.list().findViewHolderForAdapterPosition(0)?.itemView?.findViewById<View>(R.id.button_delete)?.visibility == View.VISIBLE }
        screen.list().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.button_delete)!!.performClick()

        // A delete must clear both the cloud record and the screen's list.
        robot.waitFor { robot.cloud.state.schedules.of(robot.deviceId).isEmpty() && screen.list().adapter?.itemCount == 0 }
    }

    @Test
    fun editTakesOneTapBackFromTheEditor() {
        val screen = open().get()
        robot.waitFor { screen.list().adapter != null && screen.findViewById<View>(R.id.button_add_new_schedule) != null }
        robot.clickText(screen.window.decorView, screen.getString(R.string.activity_device_center_button_edit))
        screen.findViewById<View>(R.id.button_add_new_schedule)!!.performClick()
        robot.waitFor { screen.findViewById<View>(R.id.time_layout) != null }
        robot.clickText(screen.window.decorView, screen.getString(R.string.activity_device_button_save))
        // The editor has closed and the new schedule is listed.
        robot.waitFor { screen.findViewById<View>(R.id.time_layout) == null && screen.list().adapter?.itemCount == 1 }

        // A single tap of Edit after the editor closes must bring the delete button back.
        robot.clickText(screen.window.decorView, screen.getString(R.string.activity_device_center_button_edit))
        robot.waitFor { screen.list().findViewHolderForAdapterPosition(0)?.itemView?.findViewById<View>(R.id.button_delete)?.visibility == View.VISIBLE }
    }

    /** A saved room schedule opened on a robot whose firmware cannot run room schedules still shows its time and days. */
    @Test
    fun aRoomScheduleOpenedWithoutRoomSupportShowsItsTimeAndDays() {
        // The robot's record with no firmware version, as the device list passes it on: room schedules are not supported.
        DeviceSessionManager.instance.updateDevice(robot.device.copy(softwareVersion = null))
        // A fixed local start at 07:30 with zero seconds and milliseconds, so the editor's time
        // text must read exactly 07:30.
        val start = Calendar.getInstance().apply { set(2030, Calendar.JANUARY, 7, 7, 30, 0); set(Calendar.MILLISECOND, 0) }
        // The record is appended straight to the cloud's list with a SmartSweepAction task and a
        // rooms payload in info; the repeat value is what the workday label assertion below
        // checks.
        robot.cloud.state.schedules.of(robot.deviceId) += mutableMapOf("scheduled_task_id" to "rooms-1", "task" to "SmartSweepAction",
            "start_date" to SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(start.time), "enabled" to true,
            "repeat" to 0x3E, "max_duration_in_minutes" to 60, "version" to 1, "info" to """{"smart_sweep":{"rooms":[{"id":1,"count":1}]}}""")
        val screen = open().get()
        robot.waitFor { screen.list().adapter?.itemCount == 1 }

        robot.clickText(screen.window.decorView, screen.getString(R.string.activity_device_center_button_edit))
        robot.waitFor { screen.list().findViewHolderForAdapterPosition(0)?.itemView?.findViewById<View>(R.id.button_delete)?.visibility == View.VISIBLE }
        // In edit mode, tapping the row itself opens the editor for that schedule.
        screen.list().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        robot.waitFor { screen.findViewById<View>(R.id.time_layout) != null }

        assertEquals("07:30", screen.findViewById<TextView>(R.id.time_text)!!.text.toString())
        assertEquals(screen.getString(R.string.fragment_schedule_task_text_workday), screen.findViewById<TextView>(R.id.repeat_text)!!.text.toString())
    }
}
