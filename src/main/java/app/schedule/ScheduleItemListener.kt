/*
 * Receives a click on a schedule item, with that schedule, and back navigation.
 */
package app.schedule

import com.dorrinia.android.common_models.moshi.ScheduledTaskMoshi

public interface ScheduleItemListener {
    fun onScheduleClicked(schedule: ScheduledTaskMoshi)
    fun onBackClicked()
}
