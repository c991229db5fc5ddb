package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.Moshi
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DeviceMoshiTest {
    private val adapter = Moshi.Builder().build().adapter(DeviceMoshi::class.java)

    private fun device(fields: String) = adapter.fromJson("""{"device_id":"d1"$fields}""")!!

    @Test
    fun trialDeviceHasExpiredOnlyWhenItsExpirationIsPast() {
        assertTrue(device(""","is_trial":true,"expiration":"2001-02-03T04:05:06.789+0000"""").hasExpired())
        assertFalse(device(""","is_trial":true,"expiration":"2999-02-03T04:05:06.789+0000"""").hasExpired())
        assertFalse(device(""","is_trial":true""").hasExpired())
    }

    @Test
    fun trialIsViewOnlyWhenItsFirstAuthorityIsView() {
        assertTrue(device(""","is_trial":true,"authorities":["VIEW"]""").isTrialViewOnly())
        assertFalse(device(""","is_trial":true,"authorities":["OPERATE","VIEW"]""").isTrialViewOnly())
        assertFalse(device(""","is_trial":false,"authorities":["VIEW"]""").isTrialViewOnly())
        assertFalse(device(""","authorities":["VIEW"]""").isTrialViewOnly())
    }
}
