/*
 * Wraps a JSON object's invitations array, parsed into a list of InvitationMoshi entries.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class DeviceInvitationMoshi(
    @Json(name = "invitations")
    val invitations: List<InvitationMoshi>
)
