/*
 * Backs a RecyclerView list of schedules, sorted so repeating ones come first, and binds each row
 * with a health status. For region and smart schedules, the health compares the rooms a schedule
 * targets against the ids given to setRegions or setSmartSweeps. All of them selected gives FINE,
 * none gives ERROR, and some gives WARNING. Each data setter replaces its list and redraws every
 * row. setEditMode only stores the flag, which takes effect on the next bind.
 */
package app.schedule

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.feedback.DateUtils
import app.model.RepeatType
import app.model.ScheduleMode
import com.dorrinia.android.common_models.moshi.ScheduleRegionData
import com.dorrinia.android.common_models.moshi.ScheduledTaskMoshi
import com.tesla.android.vacuum.goog.R
import java.lang.ref.WeakReference

/**
 * The listener is held weakly and handed to every view holder created here.
 */
internal class ScheduleAdapter(private val listener: WeakReference<ScheduleActionListener>) : RecyclerView.Adapter<ScheduleViewHolder>() {
    private val schedules: ArrayList<ScheduledTaskMoshi> = ArrayList()
    private val selectedRegions: ArrayList<Int> = ArrayList()
    private val selectedSmartSweeps: ArrayList<Int> = ArrayList()
    private val comparator: Comparator<ScheduledTaskMoshi> = Comparator { lhs, rhs -> this.compareSchedules(lhs, rhs) }
    private var editMode: Boolean = false

    // Repeating schedules are listed before one-off schedules
    private fun compareSchedules(lhs: ScheduledTaskMoshi, rhs: ScheduledTaskMoshi): Int {
        // Two repeating schedules are ordered by time of day, two one-off schedules by full start
        // instant.
        val lnr = lhs.repeat != RepeatType.NO_REPEAT.value
        val rnr = rhs.repeat != RepeatType.NO_REPEAT.value
        return if (lnr && !rnr) -1
        else if (!lnr && rnr) 1
        else if (lnr && rnr) DateUtils.compareTimes(lhs.startDate, rhs.startDate)
        else DateUtils.compareInstants(lhs.startDate, rhs.startDate)
    }

    public override fun onBindViewHolder(holder: ScheduleViewHolder, position: Int) {
            schedules[position].let { schedule ->

                val scheduleHealth = if (schedule.task == ScheduleMode.REGION.value) {
                    val scheduleInfo = schedule.parseScheduleInfo()
                    val regions = scheduleInfo?.region?.regions
                    // A region schedule with no parsed region list is treated as healthy.
                    if (regions == null) ScheduleHealth.FINE
                    else {
                        // Keeps the targeted regions whose id is in selectedRegions. For example,
                        // 3 targeted regions with 2 selected gives WARNING, 0 selected gives
                        // ERROR, and 3 gives FINE. An empty list matches size 0 == 0 and counts as
                        // FINE.
                        val regionsToTest = regions.fold(arrayListOf<ScheduleRegionData>()
                        ) { result, region ->
                            if (selectedRegions.contains(region.regionId)) {
                                result.add(region)
                            }
                            result
                        }
                        if (regionsToTest.size == regions.size) ScheduleHealth.FINE
                        else if (regionsToTest.size == 0) ScheduleHealth.ERROR
                        else ScheduleHealth.WARNING
                    }
                } else if (schedule.task == ScheduleMode.SMART.value) {
                    val scheduleInfo = schedule.parseScheduleSmartSweepInfo()
                    // Only rooms with a positive count are tested. Rooms with counts [2, 0, 1]
                    // leave two rooms to check.
                    val regions = scheduleInfo?.smartSweep?.rooms?.fold(arrayListOf<ScheduleRegionData>()
                    ) { result, region ->
                        if (0 < region.count) {
                            result.add(region)
                        }
                        result
                    }
                    // With no positive-count rooms, there is nothing to test, so the row is FINE.
                    if (regions == null || regions.size == 0) {
                        ScheduleHealth.FINE
                    } else {
                        val regionsToTest = regions.fold(arrayListOf<ScheduleRegionData>()) { result, region ->
                            if (selectedSmartSweeps.contains(region.regionId)) {
                                result.add(region)
                            }
                            result
                        }
                        if (regionsToTest.size == regions.size) ScheduleHealth.FINE
                        else if (regionsToTest.size == 0) ScheduleHealth.ERROR
                        else ScheduleHealth.WARNING
                    }
                } else {
                    ScheduleHealth.FINE
                }
                holder.bind(schedule, editMode, scheduleHealth)
            }
    }

    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScheduleViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return ScheduleViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_schedule_sweep, parent, false) as ViewGroup, listener)
    }

    public fun setRegions(regions: List<Int>) {
        selectedRegions.clear()
        selectedRegions.addAll(regions)
        notifyDataSetChanged()
    }

    public fun setSmartSweeps(smartSweeps: List<Int>) {
        selectedSmartSweeps.clear()
        selectedSmartSweeps.addAll(smartSweeps)
        notifyDataSetChanged()
    }

    public fun updateSchedule(schedule: ScheduledTaskMoshi) {
        // Matching is by taskId, and a null taskId never matches. An unknown schedule is ignored.
        // The replacement keeps its old position and is not re-sorted.
        val index = schedules.indexOfFirst { it.taskId != null && it.taskId == schedule.taskId }
        if (index < 0) return
        schedules.removeAt(index)
        schedules.add(index, schedule)
        notifyDataSetChanged()
    }

    public fun setSchedules(data: List<ScheduledTaskMoshi>) {
        // Sorts a copy of the input, then replaces the whole list.
        val list = data.sortedWith(comparator)
        schedules.clear()
        schedules.addAll(list)
        notifyDataSetChanged()
    }

    public fun setEditMode(editMode: Boolean) {
        // No notify is sent, so rows already on screen keep the old mode until they are rebound.
        this.editMode = editMode
    }

    public override fun getItemCount(): Int = schedules.size
}
