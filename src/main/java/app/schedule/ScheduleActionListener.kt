/*
 * Receives change, selection and removal events, each carrying the affected schedule.
 */
package app.schedule

import com.dorrinia.android.common_models.moshi.ScheduledTaskMoshi

internal interface ScheduleActionListener {
    fun onScheduleChanged(schedule: ScheduledTaskMoshi)
    fun onScheduleSelected(schedule: ScheduledTaskMoshi)
    fun onScheduleRemoved(schedule: ScheduledTaskMoshi)
}
