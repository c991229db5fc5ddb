/*
 * Wraps the list of invitations that a device's JSON object carries under one key.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class DeviceInvitationMoshi(
    @Json(name = "invitations")
    val invitations: List<InvitationMoshi>
)
