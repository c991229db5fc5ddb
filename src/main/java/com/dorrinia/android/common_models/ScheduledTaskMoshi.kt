/*
 * Holds one scheduled task as read from and written to JSON through Moshi, with the schedule's
 * extra settings kept as a nested JSON string in info. Its methods turn the raw fields into domain
 * values: the minute limit into a MaxDuration bucket and the repeat bitmask into RepeatOption
 * entries. isUpcoming and setEnabledAndRollStartDate parse startDate through DateUtils and compare
 * it with the current time, and the latter writes a rolled date back. overlaps calls getRepeatDays
 * on both tasks to look for a shared day, then compares their times of day.
 */
package com.dorrinia.android.common_models

import app.model.RepeatType as RepeatOption
import app.model.ScheduleDuration as MaxDuration
import app.feedback.DateUtils
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import app.logging.Logger

@JsonClass(generateAdapter = true)
data class ScheduledTaskMoshi(
    @Json(name = "scheduled_task_id") val taskId: String? = null,
    @Json(name = "task") var task: String,
    @Json(name = "start_date") var startDate: String,
    @Json(name = "enabled") var enabled: Boolean,
    @Json(name = "repeat") var repeat: Int,
    @Json(name = "max_duration_in_minutes") var maxDurationMinutes: Int,
    @Json(name = "last_updated") val lastUpdated: String? = null,
    @Json(name = "version") var version: Int = 0,
    @Json(name = "info") var info: String? = null
) {
    /**
     * Decodes info as a ScheduleInfo, and returns null for null or empty info without calling
     * Moshi. A new Moshi instance and adapter are built on every call. info holds whichever
     * payload was stored last, so the caller must know which kind the task carries. Malformed JSON
     * makes Moshi throw rather than return null.
     */
    fun getScheduleInfo(): ScheduleInfo? {
        if (info == null) {
            return null
        }

        if (info!!.isEmpty()) {
            return null
        }

        return Moshi.Builder().build().adapter(ScheduleInfo::class.java).fromJson(info!!)
    }

    /**
     * Reads the same info string as getScheduleInfo, but decodes it as a ScheduleSmartSweepInfo.
     */
    fun getSmartSweepInfo(): ScheduleSmartSweepInfo? {
        if (info == null) {
            return null
        }

        if (info!!.isEmpty()) {
            return null
        }

        return Moshi.Builder().build().adapter(ScheduleSmartSweepInfo::class.java).fromJson(info!!)
    }

    /**
     * Replaces info with the JSON of scheduleInfo, which overwrites any smart sweep payload stored
     * before, because both setters share the one field.
     */
    fun setScheduleInfo(scheduleInfo: ScheduleInfo) {
        this.info = Moshi.Builder().build().adapter(ScheduleInfo::class.java).toJson(scheduleInfo)
    }

    fun setSmartSweepInfo(smartSweepInfo: ScheduleSmartSweepInfo) {
        this.info = Moshi.Builder().build().adapter(ScheduleSmartSweepInfo::class.java).toJson(smartSweepInfo)
    }

    /**
     * Buckets maxDurationMinutes into a MaxDuration by comparing it with each bucket's own minutes
     * value.
     */
    fun getMaxDuration(): MaxDuration {
        var maxDuration = MaxDuration.HALF_AN_HOUR
        val halfHour = MaxDuration.HALF_AN_HOUR.minutes
        val anHour = MaxDuration.AN_HOUR.minutes
        val anHourAndAHalf = MaxDuration.AN_HOUR_AND_A_HALF.minutes
        val twoHours = MaxDuration.TWO_HOURS.minutes

        // Branches are checked in order and each range includes both ends. A value equal to a
        // boundary, such as exactly AN_HOUR.minutes, therefore matches the earlier branch,
        // AN_HOUR, and not AN_HOUR_AND_A_HALF.
        if (maxDurationMinutes >= 0 && halfHour >= maxDurationMinutes) {
            maxDuration = MaxDuration.HALF_AN_HOUR
        } else if (halfHour <= maxDurationMinutes && anHour >= maxDurationMinutes) {
            maxDuration = MaxDuration.AN_HOUR
        } else if (anHour <= maxDurationMinutes && anHourAndAHalf >= maxDurationMinutes) {
            maxDuration = MaxDuration.AN_HOUR_AND_A_HALF
        } else if (anHourAndAHalf <= maxDurationMinutes && twoHours >= maxDurationMinutes) {
            maxDuration = MaxDuration.TWO_HOURS
        } else {
            // Values above TWO_HOURS.minutes, and any value no earlier range accepts, map to
            // UNLIMITED.
            maxDuration = MaxDuration.UNLIMITED
        }

        return maxDuration
    }

    /**
     * Decodes the repeat bitmask into the list of options it stands for.
     */
    fun getRepeatDays(): List<RepeatOption> {
        val result = mutableListOf<RepeatOption>()

        // The four composite values are matched exactly and returned alone before any bit is
        // tested, so EVERYDAY, WEEKEND and WORKDAY are never expanded into their days here.
        val noRepeat = RepeatOption.NO_REPEAT.value
        if (repeat == noRepeat) {
            result.add(RepeatOption.NO_REPEAT)
            return result
        }

        val everyday = RepeatOption.EVERYDAY.value
        if (repeat == everyday) {
            result.add(RepeatOption.EVERYDAY)
            return result
        }

        val weekend = RepeatOption.WEEKEND.value
        if (repeat == weekend) {
            result.add(RepeatOption.WEEKEND)
            return result
        }

        val workday = RepeatOption.WORKDAY.value
        if (repeat == workday) {
            result.add(RepeatOption.WORKDAY)
            return result
        }

        // Otherwise each weekday bit present in repeat is added, from Sunday to Saturday, and a
        // mask with no matching bit yields an empty list. For example, the bitwise or of
        // MONDAY.value and FRIDAY.value, when it equals no composite value, gives [MONDAY,
        // FRIDAY].
        val sunday = RepeatOption.SUNDAY.value
        if ((repeat and sunday) == sunday) {
            result.add(RepeatOption.SUNDAY)
        }

        val monday = RepeatOption.MONDAY.value
        if ((repeat and monday) == monday) {
            result.add(RepeatOption.MONDAY)
        }

        val tuesday = RepeatOption.TUESDAY.value
        if ((repeat and tuesday) == tuesday) {
            result.add(RepeatOption.TUESDAY)
        }

        val wednesday = RepeatOption.WEDNESDAY.value
        if ((repeat and wednesday) == wednesday) {
            result.add(RepeatOption.WEDNESDAY)
        }

        val thursday = RepeatOption.THURSDAY.value
        if ((repeat and thursday) == thursday) {
            result.add(RepeatOption.THURSDAY)
        }

        val friday = RepeatOption.FRIDAY.value
        if ((repeat and friday) == friday) {
            result.add(RepeatOption.FRIDAY)
        }

        val saturday = RepeatOption.SATURDAY.value
        if ((repeat and saturday) == saturday) {
            result.add(RepeatOption.SATURDAY)
        }

        return result
    }

    /**
     * Compares a one-off start with now field by field: year, then day of year, then hour, then
     * minute. Seconds are ignored and a start in the current minute is not upcoming. For example,
     * a start of 14:05 today gives false with now at 14:05:40 and true with now at 14:04.
     */
    fun isUpcoming(): Boolean {
        // Any repeating task counts as upcoming without its date being read.
        if (repeat != RepeatOption.NO_REPEAT.value) {
            return true
        }

        // now and cal both use the default time zone, so the fields are compared in local time.
        val now = Calendar.getInstance()

        val date = DateUtils.parseIsoDate(startDate)
        if (date != null) {
            val cal = Calendar.getInstance()
            cal.time = date

            // Check years
            if (cal.get(Calendar.YEAR) < now.get(Calendar.YEAR)) {
                return false
            } else if (cal.get(Calendar.YEAR) > now.get(Calendar.YEAR)) {
                return true
            }

            // Check by days
            if (cal.get(Calendar.DAY_OF_YEAR) < now.get(Calendar.DAY_OF_YEAR)) {
                return false
            } else if (cal.get(Calendar.DAY_OF_YEAR) > now.get(Calendar.DAY_OF_YEAR)) {
                return true
            }

            // Check by hours
            if (cal.get(Calendar.HOUR_OF_DAY) < now.get(Calendar.HOUR_OF_DAY)) {
                return false
            } else if (cal.get(Calendar.HOUR_OF_DAY) == now.get(Calendar.HOUR_OF_DAY)) {
                // Same hour: upcoming only if the minute is still ahead
                return cal.get(Calendar.MINUTE) > now.get(Calendar.MINUTE)
            } else {
                return true
            }
        }

        // A startDate that fails to parse makes a one-off task count as not upcoming.
        return false
    }

    /**
     * Stores the enabled flag and, for a one-off task being switched on, moves a past start
     * forward to its next occurrence at the same UTC time of day.
     */
    fun setEnabledAndRollStartDate(isEnabled: Boolean) {
        this.enabled = isEnabled
        // Disabling, or enabling a repeating task, only stores the flag.
        if (!isEnabled || this.repeat != RepeatOption.NO_REPEAT.value) {
            return
        }

        val date = DateUtils.parseIsoDate(startDate)
        if (date != null) {
            // Both calendars work in UTC, so the hour and minute compared and kept are the UTC
            // ones.
            val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            cal.time = date

            val nowCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            // advanceDay is true once the current UTC time of day has reached the start's hour and
            // minute. Seconds are ignored, so a start within the current minute counts as passed.
            val advanceDay = nowCal.get(Calendar.HOUR_OF_DAY) > cal.get(Calendar.HOUR_OF_DAY) || (nowCal.get(Calendar.HOUR_OF_DAY) == cal.get(Calendar.HOUR_OF_DAY) && nowCal.get(Calendar.MINUTE) >= cal.get(Calendar.MINUTE))

            // The date is only ever moved forward, never back. A start still ahead stays as it is.
            if (cal.before(nowCal)) {
                // YEAR is set before DAY_OF_YEAR so the day number is read within the current
                // year, while the old hour, minute and second are kept. For example, a start of
                // yesterday at 20:00 UTC with now at 09:30 UTC becomes today at 20:00, and
                // advanceDay stays false.
                cal.set(Calendar.YEAR, nowCal.get(Calendar.YEAR))
                cal.set(Calendar.DAY_OF_YEAR, nowCal.get(Calendar.DAY_OF_YEAR))
                if (advanceDay) {
                    // Keeps the stored hour and minute and moves the date to tomorrow. Calendar
                    // carries a day past the end of the year into the next year. For example, a
                    // start of 08:00 UTC with now at 09:30 UTC sets advanceDay, and the task moves
                    // to 08:00 tomorrow.
                    cal.add(Calendar.DAY_OF_YEAR, 1)
                }
            }

            // Reached on every successful parse, so even an unchanged date is rewritten by
            // DateUtils.formatIsoDate. A parse failure leaves startDate as it was, while enabled
            // is still set.
            val newStartDate = cal.time
            this.startDate = DateUtils.formatIsoDate(newStartDate)
        }
    }

    /**
     * Runs an optional day check, then a time-of-day check on the originally parsed dates. The two
     * repeat masks are merged first, with bitwise OR when either is EVERYDAY and AND otherwise,
     * and the day lists are compared only when the merged value equals NO_REPEAT.value. Returns
     * false if either startDate fails to parse.
     */
    fun overlaps(other: ScheduledTaskMoshi): Boolean {
        /** Returns true if the start times of this task and [other] are at most one hour apart.
         * When the merged repeat value is NO_REPEAT, the two tasks must also fall on a common day,
         * with weekends, workdays and everyday expanded into their individual days.
         */

        // Check if task occurs on same weekday
        var mergedRepeat: Int = 0
        val everyRepeat = RepeatOption.EVERYDAY.value
        mergedRepeat = if (repeat == everyRepeat || other.repeat == everyRepeat) {
            repeat.or(other.repeat)
        } else {
            repeat.and(other.repeat)
        }

        // cal holds the current moment, and the week of cal is used to place two repeating days.
        val cal = Calendar.getInstance()
        val selfDateNullable = DateUtils.parseIsoDate(startDate)
        if (selfDateNullable != null) {
            val otherDateNullable = DateUtils.parseIsoDate(other.startDate)
            if (otherDateNullable != null) {
                val selfDate = selfDateNullable!!
                val otherDate = otherDateNullable!!
                // Both calendars use the default time zone, and the loops below move them onto
                // candidate days.
                val selfCal = Calendar.getInstance()
                val otherCal = Calendar.getInstance()
                selfCal.time = selfDate
                otherCal.time = otherDate

                val noRepeat = RepeatOption.NO_REPEAT.value
                if (mergedRepeat == noRepeat) {
                    var validOverlap = false
                    // The lists are copied so the expansions below can remove and add entries.
                    val selfRepeatDays = ArrayList(this.getRepeatDays())
                    val otherRepeatDays = ArrayList(other.getRepeatDays())

                    // We change EVERYDAY and WEEKENDS and WORKDAYS to individual days
                    val weekend = RepeatOption.WEEKEND
                    // getRepeatDays returns a composite on its own, so at most one of the three
                    // replacements applies to each list and no day is added twice.
                    if (selfRepeatDays.contains(weekend)) {
                        selfRepeatDays.remove(weekend)
                        selfRepeatDays.add(RepeatOption.SUNDAY)
                        selfRepeatDays.add(RepeatOption.SATURDAY)
                    }

                    val workday = RepeatOption.WORKDAY
                    if (selfRepeatDays.contains(workday)) {
                        selfRepeatDays.remove(workday)
                        selfRepeatDays.add(RepeatOption.MONDAY)
                        selfRepeatDays.add(RepeatOption.TUESDAY)
                        selfRepeatDays.add(RepeatOption.WEDNESDAY)
                        selfRepeatDays.add(RepeatOption.THURSDAY)
                        selfRepeatDays.add(RepeatOption.FRIDAY)
                    }

                    val everyday = RepeatOption.EVERYDAY
                    if (selfRepeatDays.contains(everyday)) {
                        selfRepeatDays.remove(everyday)
                        selfRepeatDays.add(RepeatOption.SUNDAY)
                        selfRepeatDays.add(RepeatOption.MONDAY)
                        selfRepeatDays.add(RepeatOption.TUESDAY)
                        selfRepeatDays.add(RepeatOption.WEDNESDAY)
                        selfRepeatDays.add(RepeatOption.THURSDAY)
                        selfRepeatDays.add(RepeatOption.FRIDAY)
                        selfRepeatDays.add(RepeatOption.SATURDAY)
                    }

                    if (otherRepeatDays.contains(weekend)) {
                        otherRepeatDays.remove(weekend)
                        otherRepeatDays.add(RepeatOption.SUNDAY)
                        otherRepeatDays.add(RepeatOption.SATURDAY)
                    }

                    if (otherRepeatDays.contains(workday)) {
                        otherRepeatDays.remove(workday)
                        otherRepeatDays.add(RepeatOption.MONDAY)
                        otherRepeatDays.add(RepeatOption.TUESDAY)
                        otherRepeatDays.add(RepeatOption.WEDNESDAY)
                        otherRepeatDays.add(RepeatOption.THURSDAY)
                        otherRepeatDays.add(RepeatOption.FRIDAY)
                    }

                    if (otherRepeatDays.contains(everyday)) {
                        otherRepeatDays.remove(everyday)
                        otherRepeatDays.add(RepeatOption.SUNDAY)
                        otherRepeatDays.add(RepeatOption.MONDAY)
                        otherRepeatDays.add(RepeatOption.TUESDAY)
                        otherRepeatDays.add(RepeatOption.WEDNESDAY)
                        otherRepeatDays.add(RepeatOption.THURSDAY)
                        otherRepeatDays.add(RepeatOption.FRIDAY)
                        otherRepeatDays.add(RepeatOption.SATURDAY)
                    }

                    // Every pair of a self day and an other day is tried, and any one matching
                    // pair sets validOverlap. The loops do not stop early.
                    for (selfDay in selfRepeatDays) {
                        if (selfDay == RepeatOption.NO_REPEAT) {
                            for (otherDay in otherRepeatDays) {
                                if (otherDay == RepeatOption.NO_REPEAT) {
                                    // Both have a no repeat, compare dates
                                    if (selfCal.get(Calendar.YEAR) == otherCal.get(Calendar.YEAR) &&
                                        selfCal.get(Calendar.MONTH) == otherCal.get(Calendar.MONTH) &&
                                        selfCal.get(Calendar.DAY_OF_MONTH) == otherCal.get(Calendar.DAY_OF_MONTH)) {
                                        validOverlap = true
                                    }
                                } else {
                                    // Move otherCal to its weekday within the week of selfCal
                                    otherCal.set(Calendar.YEAR, selfCal.get(Calendar.YEAR))
                                    // Calendar resolves the date from YEAR, WEEK_OF_YEAR and
                                    // DAY_OF_WEEK when a field is next read, and the week
                                    // boundaries follow the default locale's first day of the
                                    // week.
                                    otherCal.set(Calendar.WEEK_OF_YEAR, selfCal.get(Calendar.WEEK_OF_YEAR))
                                    otherCal.set(Calendar.DAY_OF_WEEK, otherDay.calendarDay)
                                    // Logs both moved dates and their year, month and day fields,
                                    // with MONTH zero-based as Calendar returns it.
                                    Logger.log("self cal: ${selfCal.time}, other cal: ${otherCal.time}")
                                    Logger.log("self: ${selfCal.get(Calendar.YEAR)}-${selfCal.get(Calendar.MONTH)}-${selfCal.get(Calendar.DAY_OF_MONTH)}. " +
                                            "other: ${otherCal.get(Calendar.YEAR)}-${otherCal.get(Calendar.MONTH)}-${otherCal.get(Calendar.DAY_OF_MONTH)}")
                                    if (selfCal.get(Calendar.YEAR) == otherCal.get(Calendar.YEAR) &&
                                        selfCal.get(Calendar.MONTH) == otherCal.get(Calendar.MONTH) &&
                                        selfCal.get(Calendar.DAY_OF_MONTH) == otherCal.get(Calendar.DAY_OF_MONTH)) {
                                        validOverlap = true
                                    }
                                }
                            }
                        } else {
                            // Have selfCal match the day
                            selfCal.set(Calendar.YEAR, cal.get(Calendar.YEAR))
                            // Places the repeating day in the current week, and leaves the time of
                            // day untouched.
                            selfCal.set(Calendar.WEEK_OF_YEAR, cal.get(Calendar.WEEK_OF_YEAR))
                            selfCal.set(Calendar.DAY_OF_WEEK, selfDay.calendarDay)

                            for (otherDay in otherRepeatDays) {
                                if (otherDay == RepeatOption.NO_REPEAT) {
                                    // Move selfCal to its weekday within the week of otherCal
                                    selfCal.set(Calendar.YEAR, otherCal.get(Calendar.YEAR))
                                    // Overrides the placement just made by putting selfDay in the
                                    // one-off task's own week, so that it can land on that exact
                                    // date.
                                    selfCal.set(Calendar.WEEK_OF_YEAR, otherCal.get(Calendar.WEEK_OF_YEAR))
                                    selfCal.set(Calendar.DAY_OF_WEEK, selfDay.calendarDay)

                                    if (selfCal.get(Calendar.YEAR) == otherCal.get(Calendar.YEAR) &&
                                        selfCal.get(Calendar.MONTH) == otherCal.get(Calendar.MONTH) &&
                                        selfCal.get(Calendar.DAY_OF_MONTH) == otherCal.get(Calendar.DAY_OF_MONTH)) {
                                        validOverlap = true
                                    }
                                } else {
                                    // Have otherCal match the day
                                    otherCal.set(Calendar.YEAR, cal.get(Calendar.YEAR))
                                    // Two repeating days are both placed in the current week, so
                                    // they match only when they name the same weekday.
                                    otherCal.set(Calendar.WEEK_OF_YEAR, cal.get(Calendar.WEEK_OF_YEAR))
                                    otherCal.set(Calendar.DAY_OF_WEEK, otherDay.calendarDay)

                                    if (selfCal.get(Calendar.YEAR) == otherCal.get(Calendar.YEAR) &&
                                        selfCal.get(Calendar.MONTH) == otherCal.get(Calendar.MONTH) &&
                                        selfCal.get(Calendar.DAY_OF_MONTH) == otherCal.get(Calendar.DAY_OF_MONTH)) {
                                        validOverlap = true
                                    }
                                }
                            }
                        }
                    }

                    // No common day was found, so the tasks cannot overlap
                    if (!validOverlap) {
                        return false
                    }

                }

                // Formatting to HH:mm:ss and parsing back drops the date and leaves both times of
                // day on one base day in the default time zone. The calendars moved above are not
                // read here. The difference is in milliseconds, and 3600000 is one hour, so
                // 09:00:00 and 09:59:59 differ by 3599000 and overlap, while 09:00:00 and 10:00:01
                // do not. Times are not wrapped across midnight, so 23:30 and 00:15 differ by 23 h
                // 15 min.
                val formatter = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                val sTime = formatter.format(selfDate)
                val eTime = formatter.format(otherDate)
                val sDate = formatter.parse(sTime)
                if (sDate != null) {
                    val eDate = formatter.parse(eTime)
                    if (eDate != null) {
                        val diff = Math.abs(sDate.time - eDate.time)
                        return diff <= 3600000
                    }
                }
            }
        }

        // Reached when either startDate or a formatted time fails to parse.
        return false
    }
}
