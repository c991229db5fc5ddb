package com.dorrinia.android.robohome.views.settings.schedule

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.device.OwnedRobot
import app.ui.GenericCell
import com.tesla.android.vacuum.goog.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScheduleSweepActivityTest {
    private val robot = OwnedRobot()

    @After
    fun tearDown() = robot.stop()

    private fun open() = robot.open(GenericCell.CellType.SCHEDULE, ScheduleSweepActivity::class.java)

    private fun ScheduleSweepActivity.list() = findViewById<RecyclerView>(R.id.recycler_schedule)!!

    @Test
    fun addedScheduleIsListedAfterAReloadAndGoneAfterADelete() {
        val first = open()
        var screen = first.get()
        robot.waitFor { screen.list().adapter != null && screen.findViewById<View>(R.id.button_add_new_schedule) != null }

        screen.findViewById<View>(R.id.button_add_new_schedule)!!.performClick()
        robot.waitFor { screen.findViewById<View>(R.id.time_layout) != null }
        robot.clickText(screen.window.decorView, screen.getString(R.string.activity_device_button_save))
        robot.waitFor { robot.cloud.state.schedules.of(robot.deviceId).size == 1 }
        first.pause().stop().destroy()

        screen = open().get()
        robot.waitFor { screen.list().adapter?.itemCount == 1 }
        assertEquals("SweepAction", robot.cloud.state.schedules.of(robot.deviceId)[0]["task"])

        robot.clickText(screen.window.decorView, screen.getString(R.string.activity_device_center_button_edit))
        robot.waitFor { screen.list().findViewHolderForAdapterPosition(0)?.itemView?.findViewById<View>(R.id.button_delete)?.visibility == View.VISIBLE }
        screen.list().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.button_delete)!!.performClick()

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
        robot.waitFor { screen.findViewById<View>(R.id.time_layout) == null && screen.list().adapter?.itemCount == 1 }

        robot.clickText(screen.window.decorView, screen.getString(R.string.activity_device_center_button_edit))
        robot.waitFor { screen.list().findViewHolderForAdapterPosition(0)?.itemView?.findViewById<View>(R.id.button_delete)?.visibility == View.VISIBLE }
    }
}
