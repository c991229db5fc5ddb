/*
 * Tests DeviceMoshi's trial checks, parsed from JSON built around a fixed device_id, and how
 * ScheduledTaskMoshi moves a one-off start when it is enabled.
 */
package com.dorrinia.android.common_models.moshi

import app.feedback.DateUtils
import app.model.RepeatType
import app.model.ScheduleMode
import com.squareup.moshi.Moshi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date

class DeviceMoshiTest {
    private val adapter = Moshi.Builder().build().adapter(DeviceMoshi::class.java)

    /**
     * Each fields string is spliced in after device_id, so it starts with a comma.
     */
    private fun device(fields: String) = adapter.fromJson("""{"device_id":"d1"$fields}""")!!

    @Test
    fun trialDeviceHasExpiredOnlyWhenItsExpirationIsPast() {
        assertTrue(device(""","is_trial":true,"expiration":"2001-02-03T04:05:06.789+0000"""").hasExpired())
        assertFalse(device(""","is_trial":true,"expiration":"2999-02-03T04:05:06.789+0000"""").hasExpired())
        // A trial without an expiration does not count as expired.
        assertFalse(device(""","is_trial":true""").hasExpired())
    }

    @Test
    fun trialIsViewOnlyWhenItsFirstAuthorityIsView() {
        assertTrue(device(""","is_trial":true,"authorities":["VIEW"]""").isTrialViewOnly())
        // View-only needs is_trial true and VIEW as the first authority: VIEW second, or a false
        // or missing is_trial, each give false.
        assertFalse(device(""","is_trial":true,"authorities":["OPERATE","VIEW"]""").isTrialViewOnly())
        assertFalse(device(""","is_trial":false,"authorities":["VIEW"]""").isTrialViewOnly())
        assertFalse(device(""","authorities":["VIEW"]""").isTrialViewOnly())
    }

    private fun oneOffTask(start: Date) = ScheduledTaskMoshi(task = ScheduleMode.SWEEP.value, startDate = DateUtils.formatIsoDate(start),
        enabled = false, repeat = RepeatType.NO_REPEAT.value, maxDurationMinutes = 60)

    @Test
    fun enablingAOneOffTaskKeepsAStartStillAheadAndRollsAPastOneForward() {
        val day = 24 * 3600_000L
        val ahead = Date(System.currentTimeMillis() + 3 * day)
        // This start lies three days and one hour back. Adding whole days keeps its time of day,
        // and three days would still lie in the past, so four is the first that lands ahead.
        val past = Date(System.currentTimeMillis() - 3 * day - 3600_000L)

        assertEquals(DateUtils.formatIsoDate(ahead), oneOffTask(ahead).apply { enableAndReschedule(true) }.startDate)
        // The next time its hour of day comes round, 23 hours from now.
        assertEquals(DateUtils.formatIsoDate(Date(past.time + 4 * day)), oneOffTask(past).apply { enableAndReschedule(true) }.startDate)
    }
}
