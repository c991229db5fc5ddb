// Stand-in for the cloud REST service (portal, EU portal and functions host) that the app calls
// over HTTP; compiled with the tests. This file: devices (/api/devices...): the devices of each
// user, renaming, a user leaving a device, and the firmware the cloud offers for a device's model
// (/api/devices/{id}/flashes).
package standin.cloud

import java.time.Instant

/** Devices, each kept as the JSON object of the app's DeviceMoshi, with its users in device_users. */
class Devices {
    private val byId = LinkedHashMap<String, MutableMap<String, Any?>>()

    /** Published and unpublished firmware (FirmwareMoshi objects) of every model. */
    val firmwares = mutableListOf<Map<String, Any?>>()

    /** Binds the device to its owner; fields are DeviceMoshi's (device_id is required). */
    fun add(fields: Map<String, Any?>, owner: Map<String, Any?>): MutableMap<String, Any?> {
        val now = Instant.now().toString()
        val device = LinkedHashMap(fields)
        device["owner_id"] = owner["user_id"]
        device["device_users"] = mutableListOf(deviceUser(owner, true))
        device.putIfAbsent("properties", LinkedHashMap<String, String>())
        device["created"] = now
        device["last_updated"] = now
        byId[device["device_id"] as String] = device
        return device
    }

    fun find(deviceId: String): MutableMap<String, Any?>? = byId[deviceId]

    fun ofUser(userId: String): List<MutableMap<String, Any?>> = byId.values.filter { isUser(it, userId) }

    fun isUser(device: Map<String, Any?>, userId: String): Boolean = users(device).any { it["user_id"] == userId }

    /** The owner leaving unbinds the device from everyone; anyone else leaves alone. */
    fun removeUser(device: MutableMap<String, Any?>, userId: String) {
        if (device["owner_id"] == userId) {
            users(device).clear()
            device["owner_id"] = null
        } else {
            users(device).removeAll { it["user_id"] == userId }
        }
        device["last_updated"] = Instant.now().toString()
    }

    /** The name and the properties sent; properties are merged into the stored ones. */
    fun update(device: MutableMap<String, Any?>, fields: Map<String, Any?>) {
        (fields["device_name"] as? String)?.let { device["device_name"] = it }
        @Suppress("UNCHECKED_CAST")
        (fields["properties"] as? Map<String, Any?>)?.let { properties(device).putAll(it.mapValues { (_, v) -> v?.toString() }) }
        device["last_updated"] = Instant.now().toString()
    }

    @Suppress("UNCHECKED_CAST")
    fun properties(device: MutableMap<String, Any?>): MutableMap<String, String?> =
        device["properties"] as MutableMap<String, String?>

    /** The device as the endpoints send it: its users only when asked for. */
    fun view(device: Map<String, Any?>, withUsers: Boolean): Map<String, Any?> =
        if (withUsers) device else device.filterKeys { it != "device_users" }

    /** The published firmware of the device's model. */
    fun flashes(device: Map<String, Any?>): List<Map<String, Any?>> = firmwares.filter {
        it["published"] == true && number(it["manufacturer_id"]) == number(device["manufacturer_id"]) &&
            number(it["model_id"]) == number(device["model_id"])
    }

    @Suppress("UNCHECKED_CAST")
    private fun users(device: Map<String, Any?>): MutableList<Map<String, Any?>> =
        device["device_users"] as MutableList<Map<String, Any?>>

    private fun deviceUser(user: Map<String, Any?>, owner: Boolean): Map<String, Any?> = mapOf(
        "user_id" to user["user_id"],
        "account" to user["account"],
        "display_name" to user["nickname"],
        "email" to user["email"],
        "phone" to user["phone"],
        "owner" to owner
    )

    /** JSON numbers arrive as Double, seeded ones as Int. */
    private fun number(value: Any?): Long? = (value as? Number)?.toLong()
}

/** The device, when the token's user is one of its users: 404 for an unknown id, 403 otherwise. */
fun CloudState.deviceOfUser(request: Request, deviceId: String): MutableMap<String, Any?> {
    val user = authorizeUser(request)
    val device = devices.find(deviceId) ?: apiError(404, "NOT_FOUND", "Device $deviceId not found")
    if (!devices.isUser(device, user["user_id"] as String)) apiError(403, "FORBIDDEN", "Not a user of device $deviceId")
    trials.refuseExpired(deviceId, user["user_id"] as String)
    return device
}

fun Router.deviceRoutes(state: CloudState) {
    // The devices of the user whose account, e-mail or phone is ?user=, one page at a time.
    route("GET", "/api/devices") { request ->
        val me = state.authorizeUser(request)
        val user = state.users.findByAccount(request.query["user"] ?: "") ?: apiError(404, "NOT_FOUND", "User not found")
        if (user !== me) apiError(403, "FORBIDDEN", "A user can list only their own devices")
        val all = state.devices.ofUser(me["user_id"] as String)
        val size = request.query["size"]?.toIntOrNull()?.takeIf { it > 0 } ?: 20
        val page = request.query["page"]?.toIntOrNull() ?: 0
        val content = all.drop(page * size).take(size)
            .map { state.trials.viewFor(state.devices.view(it, request.query["with_users"] == "true"), me["user_id"] as String) }
        val pages = (all.size + size - 1) / size
        Reply(200, mapOf(
            "content" to content,
            "totalElements" to all.size,
            "totalPages" to pages,
            "last" to (page >= pages - 1),
            "first" to (page == 0),
            "size" to size,
            "number" to page,
            "numberOfElements" to content.size
        ))
    }

    route("GET", "/api/devices/([^/:]+)") { request ->
        val device = state.deviceOfUser(request, request.params[0])
        Reply(200, state.devices.view(device, request.query["with_users"] == "true"))
    }

    route("PUT", "/api/devices/([^/:]+)") { request ->
        val device = state.deviceOfUser(request, request.params[0])
        state.devices.update(device, request.json())
        Reply(200, state.devices.view(device, false))
    }

    // A user leaves the device; only the user themself or the owner may remove someone.
    route("DELETE", "/api/devices/([^/:]+)/users/([^/:]+)") { request ->
        val me = state.authorizeUser(request)["user_id"] as String
        val device = state.deviceOfUser(request, request.params[0])
        val userId = request.params[1]
        if (userId != me && device["owner_id"] != me) apiError(403, "FORBIDDEN", "Only the owner can remove another user")
        if (!state.devices.isUser(device, userId)) apiError(404, "NOT_FOUND", "User $userId does not use this device")
        state.devices.removeUser(device, userId)
        Reply(200)
    }

    route("GET", "/api/devices/([^/:]+)/flashes") { request ->
        Reply(200, state.devices.flashes(state.deviceOfUser(request, request.params[0])))
    }
}
