/*
 * Tests a schedule row holder and the schedule adapter against a listener that records each
 * callback as a string, so a test can assert the exact order and count of calls. One test binds a
 * row, turns its switch off, binds again and taps delete; the other updates a schedule whose id
 * the adapter does not list.
 */
package app.schedule

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Switch
import app.model.RepeatType
import app.model.ScheduleDuration
import app.model.ScheduleMode
import app.feedback.DateUtils
import com.dorrinia.android.common_models.moshi.ScheduledTaskMoshi
import com.tesla.android.vacuum.goog.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.ref.WeakReference
import java.util.Date

/** A schedule row: its switch changes the schedule, its delete button removes it. */
@RunWith(RobolectricTestRunner::class)
class ScheduleViewHolderTest {
    /**
     * Entries are kept in call order; the changed entry holds the enabled flag of the schedule
     * passed in.
     */
    private val calls = ArrayList<String>()
    private val listener = object : ScheduleActionListener {
        override fun onScheduleChanged(schedule: ScheduledTaskMoshi) {
            calls += "changed enabled=${schedule.enabled}"
        }

        override fun onScheduleSelected(schedule: ScheduledTaskMoshi) {
            calls += "selected"
        }

        override fun onScheduleRemoved(schedule: ScheduledTaskMoshi) {
            calls += "removed"
        }
    }

    private val schedule = ScheduledTaskMoshi(
        taskId = "t1", task = ScheduleMode.SWEEP.value, startDate = DateUtils.formatIsoDate(Date()),
        enabled = true, repeat = RepeatType.EVERYDAY.value, maxDurationMinutes = ScheduleDuration.UNLIMITED.minutes
    )

    @Test
    fun switchChangesTheScheduleAndDeleteRemovesIt() {
        val context = RuntimeEnvironment.getApplication()
        val row = LayoutInflater.from(context).inflate(R.layout.view_schedule_sweep, FrameLayout(context), false) as ViewGroup
        // The holder gets the listener weakly; this test's field keeps it reachable while the test
        // runs.
        val holder = ScheduleViewHolder(row, WeakReference(listener))

        holder.bind(schedule, false, ScheduleHealth.FINE)
        row.findViewById<Switch>(R.id.switch_schedule)!!.isChecked = false
        // Binding again, with true as the second argument, adds no entry: the expected list holds
        // only the change from the switch and the removal from delete.
        holder.bind(schedule, true, ScheduleHealth.FINE)
        row.findViewById<View>(R.id.button_delete)!!.performClick()

        assertEquals(listOf("changed enabled=false", "removed"), calls)
    }

    @Test
    fun updateOfAScheduleNoLongerListedLeavesTheListAsItIs() {
        val adapter = ScheduleAdapter(WeakReference(listener))
        adapter.setSchedules(listOf(schedule))

        // The copy differs only in its task id; since t2 is not listed, it is not appended and the
        // count stays at 1.
        adapter.updateSchedule(schedule.copy(taskId = "t2"))

        assertEquals(1, adapter.itemCount)
    }
}
