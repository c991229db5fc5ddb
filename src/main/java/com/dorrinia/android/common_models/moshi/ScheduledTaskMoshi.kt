/*
 * Holds a scheduled task read from and written to JSON by Moshi, with helpers that decode its
 * repeat bitmask, check two tasks for a clash, bucket its duration limit and keep a one-off task's
 * date in the future. getRepeatDays turns repeat into markers or single weekdays, and overlapsWith
 * expands those to concrete dates before comparing start times. startDate is a string read through
 * DateUtils.parseIsoDate and written back by enableAndReschedule. The info field holds JSON for
 * either ScheduleInfo or ScheduleSmartSweepInfo: each set method overwrites it, and each parse
 * method decodes whatever string is stored there.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import app.model.RepeatType
import app.model.ScheduleDuration
import app.feedback.DateUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

/**
 * Field names map to snake_case JSON keys; taskId, lastUpdated, version and info have defaults and
 * may be absent, while task, startDate, enabled, repeat and maxDurationMinutes are required.
 */
@JsonClass(generateAdapter = true)
data class ScheduledTaskMoshi(
    @Json(name = "scheduled_task_id")
    val taskId: String? = null,
    @Json(name = "task")
    var task: String,
    @Json(name = "start_date")
    var startDate: String,
    @Json(name = "enabled")
    var enabled: Boolean,
    @Json(name = "repeat")
    var repeat: Int,
    @Json(name = "max_duration_in_minutes")
    var maxDurationMinutes: Int,
    @Json(name = "last_updated")
    val lastUpdated: String? = null,
    @Json(name = "version")
    val version: Int = 0,
    @Json(name = "info")
    var info: String? = null
) {
    /**
     * Returns true when both tasks can run on the same day and their start times
     * are at most one hour apart.
     */
    fun overlapsWith(other: ScheduledTaskMoshi): Boolean {
        // With either side EVERYDAY the masks are ORed, otherwise ANDed, so any shared weekday bit
        // gives a value other than NO_REPEAT's and skips straight to the time check; only a result
        // equal to NO_REPEAT's value goes through the day-by-day comparison below.
        val repeatValueCombined = if (repeat == RepeatType.EVERYDAY.value ||
            other.repeat == RepeatType.EVERYDAY.value) repeat or other.repeat else repeat and other.repeat
        // All three calendars use the default time zone; currentDateCal supplies the current week
        // when a repeating weekday must be placed on a real date.
        val currentDateCal = Calendar.getInstance()
        var startDateCal = Calendar.getInstance()
        var nextStartDateCal = Calendar.getInstance()
        // If either start date fails to parse, the tasks count as not overlapping.
        val startDate = DateUtils.parseIsoDate(startDate) ?: return false
        val nextStartDate = DateUtils.parseIsoDate(other.startDate) ?: return false
        startDateCal.time = startDate
        nextStartDateCal.time = nextStartDate

        val overlapDay = when (repeatValueCombined) {
            RepeatType.NO_REPEAT.value -> {
                var tmpOverlapInner = false
                // These are mutable copies, so composite markers can be swapped for the weekdays
                // they cover.
                val list1 = ArrayList(getRepeatDays())
                val list2 = ArrayList(other.getRepeatDays())

                // WEEKEND, WORKDAY and EVERYDAY are expanded so that every entry left is NO_REPEAT
                // or a single calendar weekday.
                if (list1.contains(RepeatType.WEEKEND)) {
                    list1.remove(RepeatType.WEEKEND)
                    list1.add(RepeatType.SUNDAY)
                    list1.add(RepeatType.SATURDAY)
                }
                if (list1.contains(RepeatType.WORKDAY)) {
                    list1.remove(RepeatType.WORKDAY)
                    list1.add(RepeatType.MONDAY)
                    list1.add(RepeatType.TUESDAY)
                    list1.add(RepeatType.WEDNESDAY)
                    list1.add(RepeatType.THURSDAY)
                    list1.add(RepeatType.FRIDAY)
                }
                if (list1.contains(RepeatType.EVERYDAY)) {
                    list1.remove(RepeatType.EVERYDAY)
                    list1.add(RepeatType.SUNDAY)
                    list1.add(RepeatType.MONDAY)
                    list1.add(RepeatType.TUESDAY)
                    list1.add(RepeatType.WEDNESDAY)
                    list1.add(RepeatType.THURSDAY)
                    list1.add(RepeatType.FRIDAY)
                    list1.add(RepeatType.SATURDAY)
                }
                if (list2.contains(RepeatType.WEEKEND)) {
                    list2.remove(RepeatType.WEEKEND)
                    list2.add(RepeatType.SUNDAY)
                    list2.add(RepeatType.SATURDAY)
                }
                if (list2.contains(RepeatType.WORKDAY)) {
                    list2.remove(RepeatType.WORKDAY)
                    list2.add(RepeatType.MONDAY)
                    list2.add(RepeatType.TUESDAY)
                    list2.add(RepeatType.WEDNESDAY)
                    list2.add(RepeatType.THURSDAY)
                    list2.add(RepeatType.FRIDAY)
                }
                if (list2.contains(RepeatType.EVERYDAY)) {
                    list2.remove(RepeatType.EVERYDAY)
                    list2.add(RepeatType.SUNDAY)
                    list2.add(RepeatType.MONDAY)
                    list2.add(RepeatType.TUESDAY)
                    list2.add(RepeatType.WEDNESDAY)
                    list2.add(RepeatType.THURSDAY)
                    list2.add(RepeatType.FRIDAY)
                    list2.add(RepeatType.SATURDAY)
                }
                // Each pair of entries is placed on concrete dates and compared by year, month and
                // day, and any match sets the result. The two calendars are changed in place, so
                // each pair starts from the fields left by the previous one.
                for (day1 in list1) {
                    if (day1 == RepeatType.NO_REPEAT) {
                        for (day2 in list2) {
                            if (day2 == RepeatType.NO_REPEAT) {
                                // Both tasks are one-off, so they overlap only when both start
                                // dates fall on the same calendar day.
                                if (startDateCal.get(Calendar.YEAR) == nextStartDateCal.get(Calendar.YEAR) &&
                                    startDateCal.get(Calendar.MONTH) == nextStartDateCal.get(Calendar.MONTH) &&
                                    startDateCal.get(Calendar.DAY_OF_MONTH) == nextStartDateCal.get(Calendar.DAY_OF_MONTH)
                                ) {
                                    tmpOverlapInner = true
                                }
                            } else {
                                // This task is one-off and the other repeats on day2, so the other
                                // calendar moves to day2 in the week holding this task's date; a
                                // match means this task's date is a day2.
                                nextStartDateCal.set(Calendar.YEAR, startDateCal.get(Calendar.YEAR))
                                nextStartDateCal.set(Calendar.WEEK_OF_YEAR, startDateCal.get(Calendar.WEEK_OF_YEAR))
                                nextStartDateCal.set(Calendar.DAY_OF_WEEK, day2.calendarDay)
                                if (startDateCal.get(Calendar.YEAR) == nextStartDateCal.get(Calendar.YEAR) &&
                                    startDateCal.get(Calendar.MONTH) == nextStartDateCal.get(Calendar.MONTH) &&
                                    startDateCal.get(Calendar.DAY_OF_MONTH) == nextStartDateCal.get(Calendar.DAY_OF_MONTH)
                                ) {
                                    tmpOverlapInner = true
                                }
                            }
                        }
                    } else {
                        // This task repeats on day1, so its calendar is first placed on day1 of
                        // the current week.
                        startDateCal.set(Calendar.YEAR, currentDateCal.get(Calendar.YEAR))
                        startDateCal.set(Calendar.WEEK_OF_YEAR, currentDateCal.get(Calendar.WEEK_OF_YEAR))
                        startDateCal.set(Calendar.DAY_OF_WEEK, day1.calendarDay)

                        for (day2 in list2) {
                            if (day2 == RepeatType.NO_REPEAT) {
                                // The other task is one-off, so day1 is moved into that task's
                                // week; a match means its date falls on day1.
                                startDateCal.set(Calendar.YEAR, nextStartDateCal.get(Calendar.YEAR))
                                startDateCal.set(Calendar.WEEK_OF_YEAR, nextStartDateCal.get(Calendar.WEEK_OF_YEAR))
                                startDateCal.set(Calendar.DAY_OF_WEEK, day1.calendarDay)
                                if (startDateCal.get(Calendar.YEAR) == nextStartDateCal.get(Calendar.YEAR) &&
                                    startDateCal.get(Calendar.MONTH) == nextStartDateCal.get(Calendar.MONTH) &&
                                    startDateCal.get(Calendar.DAY_OF_MONTH) == nextStartDateCal.get(Calendar.DAY_OF_MONTH)
                                ) {
                                    tmpOverlapInner = true
                                }
                            } else {
                                // Both tasks repeat and both calendars land in the current week,
                                // so they match exactly when day1 and day2 are the same weekday.
                                nextStartDateCal.set(Calendar.YEAR, currentDateCal.get(Calendar.YEAR))
                                nextStartDateCal.set(Calendar.WEEK_OF_YEAR, currentDateCal.get(Calendar.WEEK_OF_YEAR))
                                nextStartDateCal.set(Calendar.DAY_OF_WEEK, day2.calendarDay)
                                if (startDateCal.get(Calendar.YEAR) == nextStartDateCal.get(Calendar.YEAR) &&
                                    startDateCal.get(Calendar.MONTH) == nextStartDateCal.get(Calendar.MONTH) &&
                                    startDateCal.get(Calendar.DAY_OF_MONTH) == nextStartDateCal.get(Calendar.DAY_OF_MONTH)
                                ) {
                                    tmpOverlapInner = true
                                }
                            }
                        }
                    }
                }
                tmpOverlapInner
            }
            else -> true
        }
        // The start times are compared only after a shared day has been found.
        if (!overlapDay) return false
        // Formatting to HH:mm:ss and parsing back drops the date, leaving two times of day on one
        // base date. For example, 08:30:00 and 09:15:00 differ by 2,700,000 ms, within the
        // 3,600,000 ms limit, so the result is true; 08:30 and 09:31 give false, while exactly one
        // hour apart still counts.
        val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        val startTime = timeFormat.format(startDate)
        val nextStartTime = timeFormat.format(nextStartDate)
        val startTimeParsed = timeFormat.parse(startTime) ?: return false
        val nextStartTimeParsed = timeFormat.parse(nextStartTime) ?: return false

        val diff =
            abs(startTimeParsed.time - nextStartTimeParsed.time) <= 1000 * 60 * 60

        return diff
    }

    /**
     * Returns null when info is null or empty; otherwise it decodes info as ScheduleInfo with a
     * new Moshi instance, and malformed JSON makes fromJson throw instead of returning null.
     */
    fun parseScheduleInfo(): ScheduleInfo? {
        val scheduleInfoStr = info
        if (scheduleInfoStr != null && scheduleInfoStr.isNotEmpty()) {
            val moshi = Moshi.Builder()
                .build()

            val jsonAdapter = moshi.adapter(ScheduleInfo::class.java)
            return jsonAdapter.fromJson(scheduleInfoStr)
        }
        return null
    }

    /**
     * Works like parseScheduleInfo but decodes the same info string as ScheduleSmartSweepInfo.
     */
    fun parseScheduleSmartSweepInfo(): ScheduleSmartSweepInfo? {
        val scheduleSmartSweepInfoStr = info
        if (scheduleSmartSweepInfoStr != null && scheduleSmartSweepInfoStr.isNotEmpty()) {
            val moshi = Moshi.Builder()
                .build()

            val jsonAdapter = moshi.adapter(ScheduleSmartSweepInfo::class.java)
            return jsonAdapter.fromJson(scheduleSmartSweepInfoStr)
        }
        return null
    }

    /**
     * Picks the bucket whose range, from just above the previous bucket's minutes up to and
     * including its own, holds the value, testing HALF_AN_HOUR, AN_HOUR, AN_HOUR_AND_A_HALF and
     * TWO_HOURS in order; anything above TWO_HOURS falls to UNLIMITED. The first range starts at
     * 0, so a negative value never lands in HALF_AN_HOUR.
     */
    fun resolveMaxDuration(): ScheduleDuration {
        return if (maxDurationMinutes in 0..ScheduleDuration.HALF_AN_HOUR.minutes) ScheduleDuration.HALF_AN_HOUR
        else if (maxDurationMinutes > ScheduleDuration.HALF_AN_HOUR.minutes &&
            maxDurationMinutes <= ScheduleDuration.AN_HOUR.minutes
        ) ScheduleDuration.AN_HOUR
        else if (maxDurationMinutes > ScheduleDuration.AN_HOUR.minutes &&
            maxDurationMinutes <= ScheduleDuration.AN_HOUR_AND_A_HALF.minutes
        ) ScheduleDuration.AN_HOUR_AND_A_HALF
        else if (maxDurationMinutes > ScheduleDuration.AN_HOUR_AND_A_HALF.minutes &&
            maxDurationMinutes <= ScheduleDuration.TWO_HOURS.minutes
        ) ScheduleDuration.TWO_HOURS
        else ScheduleDuration.UNLIMITED

    }

    /**
     * An exact match with the NO_REPEAT, EVERYDAY, WEEKEND or WORKDAY value yields that single
     * marker. Any other value is read as a weekday bitmask and yields each day whose bits are all
     * set, from Sunday to Saturday, and a value with none of them set gives an empty list.
     */
    fun getRepeatDays(): List<RepeatType> {
        val repeatDays = ArrayList<RepeatType>()
        when {
            repeat == RepeatType.NO_REPEAT.value ->
                repeatDays.add(RepeatType.NO_REPEAT)
            repeat == RepeatType.EVERYDAY.value ->
                repeatDays.add(RepeatType.EVERYDAY)
            repeat == RepeatType.WEEKEND.value ->
                repeatDays.add(RepeatType.WEEKEND)
            repeat == RepeatType.WORKDAY.value ->
                repeatDays.add(RepeatType.WORKDAY)
            else -> {
                if ((repeat and RepeatType.SUNDAY.value) == RepeatType.SUNDAY.value)
                    repeatDays.add(RepeatType.SUNDAY)
                if ((repeat and RepeatType.MONDAY.value) == RepeatType.MONDAY.value)
                    repeatDays.add(RepeatType.MONDAY)
                if ((repeat and RepeatType.TUESDAY.value) == RepeatType.TUESDAY.value)
                    repeatDays.add(RepeatType.TUESDAY)
                if ((repeat and RepeatType.WEDNESDAY.value) == RepeatType.WEDNESDAY.value)
                    repeatDays.add(RepeatType.WEDNESDAY)
                if ((repeat and RepeatType.THURSDAY.value) == RepeatType.THURSDAY.value)
                    repeatDays.add(RepeatType.THURSDAY)
                if ((repeat and RepeatType.FRIDAY.value) == RepeatType.FRIDAY.value)
                    repeatDays.add(RepeatType.FRIDAY)
                if ((repeat and RepeatType.SATURDAY.value) == RepeatType.SATURDAY.value)
                    repeatDays.add(RepeatType.SATURDAY)
            }
        }
        return repeatDays
    }

    /**
     * A repeating task always counts as upcoming. A one-off task counts only if its start,
     * compared in the default time zone from year down to minute, is strictly later than now, so a
     * task in the current minute counts as past, and an unparseable date gives false.
     */
    fun isUpcoming(): Boolean {
        if (repeat != RepeatType.NO_REPEAT.value) return true
        val currentDateCal = Calendar.getInstance()
        val taskDate = DateUtils.parseIsoDate(startDate) ?: return false
        val taskDateCal = Calendar.getInstance()
        taskDateCal.time = taskDate
        val taskYear = taskDateCal.get(Calendar.YEAR)
        val currentYear = currentDateCal.get(Calendar.YEAR)
        if (taskYear < currentYear) return false
        else if (taskYear > currentYear) return true
        val taskDayOfYear = taskDateCal.get(Calendar.DAY_OF_YEAR)
        val currentDayOfYear = currentDateCal.get(Calendar.DAY_OF_YEAR)
        if (taskDayOfYear < currentDayOfYear) return false
        else if (taskDayOfYear > currentDayOfYear) return true
        val taskHour = taskDateCal.get(Calendar.HOUR_OF_DAY)
        val currentHour = currentDateCal.get(Calendar.HOUR_OF_DAY)
        if (taskHour < currentHour) return false
        else if (taskHour > currentHour) return true
        val taskMinutes = taskDateCal.get(Calendar.MINUTE)
        val currentMinutes = currentDateCal.get(Calendar.MINUTE)
        return taskMinutes > currentMinutes
    }

    /**
     * Serialises scheduleInfo into info, replacing any JSON already there, including smart sweep
     * info.
     */
    fun setScheduleInfo(scheduleInfo: ScheduleInfo) {
        val moshi = Moshi.Builder()
            .build()
        val jsonAdapter = moshi.adapter(ScheduleInfo::class.java)
        val scheduleInfoStr = jsonAdapter.toJson(scheduleInfo)
        info = scheduleInfoStr
    }

    /**
     * Serialises smartSweepInfo into the same info field, replacing any ScheduleInfo JSON stored
     * there.
     */
    fun setSmartSweepInfo(smartSweepInfo: ScheduleSmartSweepInfo) {
        val moshi = Moshi.Builder()
            .build()
        val jsonAdapter = moshi.adapter(ScheduleSmartSweepInfo::class.java)
        val scheduleInfoStr = jsonAdapter.toJson(smartSweepInfo)
        info = scheduleInfoStr
    }

    /**
     * Sets the enabled flag; a one-off task that gets enabled is moved to the
     * next day on which it can still run.
     */
    fun enableAndReschedule(enabled: Boolean) {
        // The flag is stored before any check, so disabling a task, or enabling a repeating one,
        // changes only enabled and leaves startDate untouched.
        this.enabled = enabled
        if (!enabled || repeat != RepeatType.NO_REPEAT.value) return

        // If the start date cannot be parsed, the date stays as it was, but the new enabled value
        // is kept.
        val startDate = DateUtils.parseIsoDate(startDate) ?: return

        // Both calendars use UTC, so the time-of-day comparison and the day roll happen in UTC,
        // not local time.
        val taskDateCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        taskDateCal.time = startDate

        val currentDateCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))

        var tomorrow = false

        // tomorrow is set when the current UTC time of day has reached or passed the task's; for
        // example, with the task at 08:00 and now at 08:00, the task moves to tomorrow.
        if (currentDateCal.get(Calendar.HOUR_OF_DAY) > taskDateCal.get(Calendar.HOUR_OF_DAY) ||
            (currentDateCal.get(Calendar.HOUR_OF_DAY) == taskDateCal.get(Calendar.HOUR_OF_DAY) &&
                    currentDateCal.get(Calendar.MINUTE) >= taskDateCal.get(Calendar.MINUTE))
        ) tomorrow = true

        // A past date moves to today, or to tomorrow when its time has passed, keeping the task's
        // hour and minute. For example, a task at 08:00 enabled at 09:15 UTC is set to 08:00 tomorrow.
        if (taskDateCal.before(currentDateCal)) {
            // YEAR is set before DAY_OF_YEAR. The calendar is lenient by default, so adding 1 on
            // the last day of a year rolls over into the next year.
            taskDateCal.set(Calendar.YEAR, currentDateCal.get(Calendar.YEAR))
            taskDateCal.set(
                Calendar.DAY_OF_YEAR, currentDateCal.get(Calendar.DAY_OF_YEAR) + if (tomorrow) 1 else 0
            )
        }

        // startDate is written back even when the date did not move, so it always ends up in the
        // form produced by formatIsoDate.
        this.startDate = DateUtils.formatIsoDate(taskDateCal.time)
    }
}
