/*
 * Row status the schedule adapter derives from how many targeted rooms are selected.
 */
package app.schedule

internal enum class ScheduleHealth {
    FINE,
    WARNING,
    ERROR
}
