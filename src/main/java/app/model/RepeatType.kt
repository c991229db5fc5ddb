package app.model

import java.util.Calendar

/**
 * Days a schedule repeats on, as bits of one Int: Sunday is bit 0 up to Saturday bit 6, so a
 * schedule's repeat value is the OR of its days. NO_REPEAT (0) runs once; EVERYDAY, WEEKEND and
 * WORKDAY are the usual combinations. calendarDay is the java.util.Calendar day of a single day
 * and 0 for the others.
 */
enum class RepeatType(val value: Int, val calendarDay: Int) {
    NO_REPEAT(0, 0),
    SUNDAY(1, Calendar.SUNDAY),
    MONDAY(1 shl 1, Calendar.MONDAY),
    TUESDAY(1 shl 2, Calendar.TUESDAY),
    WEDNESDAY(1 shl 3, Calendar.WEDNESDAY),
    THURSDAY(1 shl 4, Calendar.THURSDAY),
    FRIDAY(1 shl 5, Calendar.FRIDAY),
    SATURDAY(1 shl 6, Calendar.SATURDAY),
    EVERYDAY(0x7F, 0),
    WEEKEND(0x41, 0),
    WORKDAY(0x3E, 0)
}
