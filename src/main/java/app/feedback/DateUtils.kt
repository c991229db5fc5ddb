/*
 * Converts between the string forms of date and time: full timestamps in the pattern
 * yyyy-MM-dd'T'HH:mm:ss.SSSZ, dash timestamps without the T or milliseconds, dotted display forms,
 * and HH:mm times of day shifted between UTC and the device's default zone. Each SimpleDateFormat
 * is created inside the method that uses it, so no formatter instance is shared between threads.
 * Most parse failures are absorbed: comparisons fall back to 0, conversions return null, and the
 * time-of-day shifts return their input. parseIsoDate feeds compareTimes and formatDateTime, and
 * formatMinutes feeds minutesToLocalTime.
 */
package app.feedback

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateUtils {

    /**
     * Parses both strings with java.time, whose Z accepts offsets such as +0000, and returns the
     * result of Instant.compareTo; if either string fails to parse, the result is 0, the same as
     * for equal instants.
     */
    fun compareInstants(t1: String, t2: String): Int {
        val DF = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
        try {
            val iTest = Instant.from(DF.parse(t1))
            val iReference = Instant.from(DF.parse(t2))
            return iTest.compareTo(iReference)
        } catch (e: DateTimeParseException) {
        }

        return 0
    }

    /**
     * Compares only the time of day in the default zone. Each timestamp is formatted to HH:mm and
     * parsed back, which puts both on the same default day, so 09:30 against 08:00 gives 1
     * whatever calendar days the inputs carry. Seconds and milliseconds are dropped, and an
     * unparseable input gives 0.
     */
    fun compareTimes(t1: String, t2: String): Int {
        var c = 0
        val dl = DateUtils.parseIsoDate(t1) ?: return 0
        val dr = DateUtils.parseIsoDate(t2) ?: return 0

        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
        val dlf = sdf.format(dl)
        val drf = sdf.format(dr)

        val d1 = sdf.parse(dlf) ?: return 0
        val d2 = sdf.parse(drf) ?: return 0
        if (d1.before(d2)) {
            c = -1
        } else if (d1.after(d2)) {
            c = 1
        }

        return c
    }

    /**
     * m is zero-based and nothing is zero-padded, so a month of 0 and a day of 5 produce "-1-5"
     * after the year.
     */
    fun formatYmd(y: Int, m: Int, d: Int): String {
        return "" + y + "-" +
                (m + 1) + "-" +
                d
    }

    fun normalizeTimeString(original: String): String {
        val hml = original.split(":")
        if (hml.size == 3) {
            val vHour = hml.toString()
            val vMins = hml.toString()
        }
        return original
    }

    /**
     * Formats in the default zone, so Z is written as the device's offset, for example +0200 in a
     * zone two hours ahead of UTC.
     */
    fun formatIsoDate(date: Date): String {
        val iso_date_format = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
        return SimpleDateFormat(iso_date_format, Locale.getDefault()).format(date)
    }

    /**
     * dateStyle and timeStyle take DateFormat style constants such as DateFormat.SHORT; the output
     * follows the default locale and zone, and an unparseable input gives null.
     */
    fun formatDateTime(date: String, dateStyle: Int, timeStyle: Int): String? {
        val d = parseIsoDate(date) ?: return null

        val dtf = SimpleDateFormat.getDateTimeInstance(
            dateStyle,
            timeStyle
        )
        return dtf.format(d)
    }

    /**
     * Reads the HH:mm text in the default zone and writes it in UTC, so in a zone two hours ahead
     * "10:30" becomes "08:30". The parse fills in the missing date with the epoch day, and that
     * day's offset is the one applied. parse(String) stops at the end of the pattern, so trailing
     * ":00" seconds are ignored; any failure returns the text as it stood after
     * normalizeTimeString.
     */
    fun localTimeToUtc(time: String): String {
        var localTime = time
        try {
            localTime = normalizeTimeString(localTime)
            val sdf = SimpleDateFormat("HH:mm")
            sdf.timeZone = TimeZone.getDefault()
            val date = sdf.parse(localTime)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            return sdf.format(date)
        } catch (e: Exception) {
            return localTime
        }
    }

    /**
     * Turns a minute count into HH:mm with formatMinutes, treats the result as UTC and rewrites it
     * in the default zone: 90 gives "01:30" UTC, shown as "03:30" two hours ahead of UTC. Failures
     * return the unshifted HH:mm text.
     */
    fun minutesToLocalTime(minutes: Int): String {
        var localTime = DateUtils.formatMinutes(minutes)
        try {
            val sdf = SimpleDateFormat("HH:mm")
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            val date = sdf.parse(localTime) ?: return localTime
            sdf.timeZone = TimeZone.getDefault()
            localTime = sdf.format(date)
            return localTime
        } catch (e: Exception) {
            return localTime
        }
    }

    /**
     * Reverse of localTimeToUtc: parses in UTC and formats in the default zone, returning the
     * input on any failure.
     */
    fun utcTimeToLocal(time: String): String {
        var localTime = time
        try {
            localTime = normalizeTimeString(localTime)
            val sdf = SimpleDateFormat("HH:mm")
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            val date = sdf.parse(localTime)
            sdf.timeZone = TimeZone.getDefault()
            return sdf.format(date)
        } catch (e: Exception) {
            return localTime
        }
    }

    /**
     * Writes the instant in the default zone as yyyy.MM.dd HH:mm; a parse failure is printed and
     * gives null.
     */
    fun convertIsoToDotDateTime(str: String): String? {
        val dtInputFormat =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault())
        val dtOutputFormat = SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault())
        try {
            val date = dtInputFormat.parse(str) ?: return null
            return dtOutputFormat.format(date)
        } catch (e: ParseException) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Same as convertIsoToDotDateTime, but keeps only the dotted date.
     */
    fun convertIsoToDotDate(str: String): String? {
        val dtInputFormat =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault())
        val dtOutputFormat = SimpleDateFormat("yyyy.MM.dd", Locale.getDefault())
        try {
            val date = dtInputFormat.parse(str) ?: return null
            return dtOutputFormat.format(date)
        } catch (e: ParseException) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * The input uses a space instead of T and has no milliseconds before the offset.
     */
    fun convertDashDateTimeToDot(str: String): String? {
        val dtInputFormat =
            SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.getDefault())
        val dtOutputFormat = SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault())
        try {
            val date = dtInputFormat.parse(str) ?: return null
            return dtOutputFormat.format(date)
        } catch (e: ParseException) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Parses and formats with the same pattern, so the same instant comes back written with the
     * default zone's offset; a null or unparseable input gives null.
     */
    fun reformatIsoDate(isoDateTime: String?): String? {
        val sdf_input = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault())

        try {
            val d = sdf_input.parse(isoDateTime ?: return null) ?: return null
            return sdf_input.format(d)
        } catch (e: ParseException) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Unlike the other parsers here, it lets a ParseException from a malformed string reach the
     * caller.
     */
    fun parseDashDate(str: String): Date? {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return sdf.parse(str)
    }

    /**
     * Returns null instead of throwing when the text does not match the pattern.
     */
    fun parseIsoDate(date: String): Date? {
        val iso_date_format = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
        val sdf = SimpleDateFormat(iso_date_format, Locale.getDefault())

        try {
            return sdf.parse(date)
        } catch (e: ParseException) {
        }

        return null
    }

    fun parseDateTime(date: String): Date? {
        val dashDateTimeFormat = "yyyy-MM-dd HH:mm:ssZ"
        val sdf = SimpleDateFormat(dashDateTimeFormat)
        try {
            return sdf.parse(date)
        } catch (e: ParseException) {
        }

        return null
    }

    /**
     * Splits a minute count into two-digit hours and minutes: 90 gives "01:30" and 605 gives
     * "10:05". ss holds the minutes, and hours are not wrapped at 24, so 1500 gives "25:00".
     */
    fun formatMinutes(mins: Int): String {
        val hh = mins / 60
        val ss = mins % 60
        val time = ("" + (if (hh < 10) "0" + hh else hh) + ":"
                + if (ss < 10) "0" + ss else ss)
        return time
    }

    /**
     * Keeps only the default-zone HH:mm of an ISO timestamp; a null or unparseable input gives
     * null.
     */
    fun isoToTime(strIsoTime: String?): String? {
        val dtInputFormat =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault())
        val dtOutputFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        try {
            val date = dtInputFormat.parse(strIsoTime ?: return null) ?: return null
            return dtOutputFormat.format(date)
        } catch (e: ParseException) {
            e.printStackTrace()
            return null
        }
    }
}
