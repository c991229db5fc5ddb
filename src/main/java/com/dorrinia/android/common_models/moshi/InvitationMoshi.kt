package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Invitation
 *
 */
@JsonClass(generateAdapter = true)
data class InvitationMoshi(
        @Json(name = "device_id")
        val deviceId: String,
        @Json(name = "device_name")
        val deviceName: String?,
        @Json(name = "device_model_id")
        val modelId: Int,
        @Json(name = "device_manufacturer_id")
        val manufacturerId: Int,
        @Json(name = "device_owner_id")
        val ownerId: String,
        @Json(name = "device_owner_name")
        val ownerNickname: String,
        @Json(name = "invitee_id")
        val inviteeId: String,
        @Json(name = "invitee_name")
        val inviteeNickname: String,
        @Json(name = "status")
        val invitationStatus: InvitationStatus,
        @Json(name = "created")
        val created: String,
        @Json(name = "last_updated")
        val lastUpdated: String
)
