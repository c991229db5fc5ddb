// Stand-in for the cloud REST service (portal, EU portal and functions host) that the app calls
// over HTTP; compiled with the tests. This file: sharing a device with another account
// (/api/invitations...): the owner invites, the invitee accepts (and becomes a user of the
// device) or declines, the owner lists and cancels the invitations of a device.
package standin.cloud

/** Invitations, each kept as the JSON object of the app's InvitationMoshi. */
class Sharing {
    val invitations = mutableListOf<MutableMap<String, Any?>>()

    fun find(deviceId: String, inviteeId: String): MutableMap<String, Any?>? =
        invitations.lastOrNull { it["device_id"] == deviceId && it["invitee_id"] == inviteeId }

    fun invite(device: Map<String, Any?>, owner: Map<String, Any?>, invitee: Map<String, Any?>): MutableMap<String, Any?> {
        val now = isoTime()
        val invitation = linkedMapOf<String, Any?>(
            "device_id" to device["device_id"],
            "device_name" to device["device_name"],
            "device_model_id" to device["model_id"],
            "device_manufacturer_id" to device["manufacturer_id"],
            "device_owner_id" to owner["user_id"],
            "device_owner_name" to nameOf(owner),
            "invitee_id" to invitee["user_id"],
            "invitee_name" to nameOf(invitee),
            "status" to INVITED,
            "created" to now,
            "last_updated" to now
        )
        invitations += invitation
        return invitation
    }

    fun setStatus(invitation: MutableMap<String, Any?>, status: String) {
        invitation["status"] = status
        invitation["last_updated"] = isoTime()
    }

    companion object {
        const val INVITED = "INVITED"
        const val ACCEPTED = "ACCEPTED"
        const val REJECTED = "REJECTED"
        const val DISMISSED = "DISMISSED"

        /** The body code the app reads as ApiErrorCode.INVALID_INVITEE (the invitee already uses the device). */
        const val INVALID_INVITEE = 472

        fun nameOf(user: Map<String, Any?>): String = (user["display_name"] ?: user["account"]) as String
    }
}

/** The app sends the status as the enum's name (INVITED) or its raw value (invited). */
private fun statusFilter(request: Request): String? = request.query["status"]?.uppercase()

/** The device of the path, for its owner only: 404 for an unknown id, 403 for anyone else (a guest cannot share). */
fun CloudState.ownedDevice(request: Request, deviceId: String): Pair<Map<String, Any?>, MutableMap<String, Any?>> {
    val me = authorizeUser(request)
    val device = devices.find(deviceId) ?: apiError(404, "NOT_FOUND", "Device $deviceId not found")
    if (device["owner_id"] != me["user_id"]) apiError(403, "FORBIDDEN", "Only the owner may share device $deviceId")
    return me to device
}

fun Router.sharingRoutes(state: CloudState) {
    val sharing = state.sharing

    // The invitations sent to the user of the token.
    route("GET", "/api/invitations") { request ->
        val me = state.authorizeUser(request)["user_id"]
        val status = statusFilter(request)
        Reply(200, mapOf("invitations" to sharing.invitations.filter {
            it["invitee_id"] == me && (status == null || it["status"] == status)
        }))
    }

    // The invitations the owner sent for the device.
    route("GET", "/api/invitations/devices/([^/:]+)") { request ->
        val deviceId = request.params[0]
        state.ownedDevice(request, deviceId)
        val status = statusFilter(request)
        Reply(200, mapOf("invitations" to sharing.invitations.filter {
            it["device_id"] == deviceId && (status == null || it["status"] == status)
        }))
    }

    // The owner invites; the invitee is named by user id or by account.
    route("POST", "/api/invitations/devices/([^/:]+)/users/([^/:]+)") { request ->
        val (owner, device) = state.ownedDevice(request, request.params[0])
        val invitee = state.users.find(request.params[1]) ?: state.users.findByAccount(request.params[1])
            ?: apiError(404, "NOT_FOUND", "User not found")
        val inviteeId = invitee["user_id"] as String
        if (state.devices.isUser(device, inviteeId)) {
            apiError(400, "BAD_REQUEST", "The invitee already uses the device", Sharing.INVALID_INVITEE)
        }
        val pending = sharing.find(request.params[0], inviteeId)?.takeIf { it["status"] == Sharing.INVITED }
        Reply(200, pending ?: sharing.invite(device, owner, invitee))
    }

    // The invitee accepts and becomes a user of the device.
    route("PUT", "/api/invitations/devices/([^/:]+)/users/([^/:]+)") { request ->
        val me = state.authorizeUser(request)
        val (deviceId, inviteeId) = request.params
        if (me["user_id"] != inviteeId) apiError(403, "FORBIDDEN", "Only the invitee may accept")
        val invitation = sharing.find(deviceId, inviteeId)?.takeIf { it["status"] == Sharing.INVITED }
            ?: apiError(404, "NOT_FOUND", "No invitation to device $deviceId")
        val device = state.devices.find(deviceId) ?: apiError(404, "NOT_FOUND", "Device $deviceId not found")
        sharing.setStatus(invitation, Sharing.ACCEPTED)
        if (!state.devices.isUser(device, inviteeId)) state.devices.addGuest(device, me)
        Reply(200)
    }

    // The invitee declines, or the owner withdraws the invitation.
    route("DELETE", "/api/invitations/devices/([^/:]+)/users/([^/:]+)") { request ->
        val me = state.authorizeUser(request)["user_id"]
        val (deviceId, inviteeId) = request.params
        val invitation = sharing.find(deviceId, inviteeId)?.takeIf { it["status"] == Sharing.INVITED }
            ?: apiError(404, "NOT_FOUND", "No invitation to device $deviceId")
        when (me) {
            inviteeId -> sharing.setStatus(invitation, Sharing.REJECTED)
            invitation["device_owner_id"] -> sharing.setStatus(invitation, Sharing.DISMISSED)
            else -> apiError(403, "FORBIDDEN", "Only the invitee or the owner may end an invitation")
        }
        Reply(200)
    }
}

/** Whether the user may use the device (its owner, a user by invitation or by trial). */
fun Devices.isUser(device: Map<String, Any?>, userId: String): Boolean =
    users[device["device_id"]]?.contains(userId) == true

/** Adds a user who is not the owner to the device's users. */
fun Devices.addGuest(device: MutableMap<String, Any?>, user: Map<String, Any?>) {
    users.getOrPut(device["device_id"] as String) { LinkedHashSet() }.add(user["user_id"] as String)
    device["last_updated"] = isoTime()
}
