package app.model

/**
 * Longest a scheduled clean may run, in minutes as max_duration_in_minutes stores it. UNLIMITED
 * is stored as -1, which ScheduledTaskMoshi.resolveMaxDuration reads back as UNLIMITED.
 */
enum class ScheduleDuration(val minutes: Int) {
    UNLIMITED(-1),
    HALF_AN_HOUR(30),
    AN_HOUR(60),
    AN_HOUR_AND_A_HALF(90),
    TWO_HOURS(120)
}
