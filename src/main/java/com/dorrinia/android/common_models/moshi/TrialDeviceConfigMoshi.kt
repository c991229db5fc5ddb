/*
 * Holds trial settings decoded from JSON: a list of TrialAuthority entries plus four optional
 * integers, each defaulting to null when its key is missing and mutable after decoding.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TrialDeviceConfigMoshi (
        @Json(name = "authorities")
        public var authorities: List<TrialAuthority>? = null,
        @Json(name = "max_trial_users")
        public var maxTrialUsers: Int? = null,
        @Json(name = "start_minute_of_day")
        public var startMinuteOfDay: Int? = null,
        @Json(name = "end_minute_of_day")
        public var endMinuteOfDay: Int? = null,
        @Json(name = "expiration_in_minutes")
        public var expirationInMinutes: Int? = null
)
