package com.dorrinia.android.robohome.views.settings.sweep_history

import android.graphics.Bitmap
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import activity.TransientStore
import app.device.OwnedRobot
import app.sweep.SweepTaskViewModel
import app.ui.GenericCell
import app.ui.TitleBarPart
import com.dorrinia.android.robohome.views.AppDriver
import com.dorrinia.android.robohome.views.share.ShareActivity
import com.tesla.android.vacuum.goog.R
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.cloud.recordCleaning
import standin.robot.RobotMap

@RunWith(RobolectricTestRunner::class)
class SweepHistoryActivityTest {
    private val robot = OwnedRobot()

    @After
    fun tearDown() = robot.stop()

    @Test
    fun finishedCleaningIsListedWithItsMapAndShared() {
        val room = RobotMap()
        val map = robot.cloud.state.maps.add(robot.deviceId, "explore", room.origin, room.origin, room.resolution, room.size, room.size, room.explore)
        val end = System.currentTimeMillis()
        // The run starts 30 * 60_000 ms before it ends, so the screen's total time shows "30". The
        // map_id of the stored map ties this record to that map.
        robot.cloud.state.recordCleaning(robot.deviceId, "SweepAction", "Finished", end - 30 * 60_000, end, 12.4,
            map.meta["map_id"] as String, listOf(0f to 0f, 0.5f to 0f, 1f to 0.2f))

        val screen = robot.open(GenericCell.CellType.SWEEP_RESULT, SweepHistoryActivity::class.java).get()
        val list = screen.findViewById<RecyclerView>(R.id.recycler_history)!!
        robot.waitFor { list.findViewHolderForAdapterPosition(0) != null }
        // An area of 12.4 is expected as "13", so the screen rounds the area up. "1" is the count
        // of recorded runs.
        assertEquals(listOf("13", "30", "1"), listOf(R.id.text_data_total_area, R.id.text_data_total_time, R.id.text_data_count)
            .map { screen.findViewById<TextView>(it)!!.text.toString() })

        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.sweep_history_cell)!!.performClick()
        // Because the provider is built on the screen itself, it hands back the model instance the
        // screen uses, so its loaded state can be inspected here.
        val model = ViewModelProvider(screen)[SweepTaskViewModel::class.java]
        robot.waitFor { model.obstacleLayer.current() != null && model.points != null }
        // The loaded layer carries the map's explore data unchanged.
        assertArrayEquals(room.explore, model.obstacleLayer.current()!!.data)
        assertEquals(3, model.points!!.size)

        AppDriver.tapTitleBar(screen, TitleBarPart.RIGHT_BUTTON_ONE)
        assertEquals(ShareActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(TransientStore.take("SHARE_BITMAP") is Bitmap)
    }
}
