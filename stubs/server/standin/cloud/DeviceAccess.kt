// Stand-in for the cloud REST service (portal, EU portal and functions host) that the app calls
// over HTTP; compiled with the tests. This file: the devices a user has (/api/devices?user=), a
// user leaving a device (/api/devices/{id}/users/{uid}) and the firmware the cloud offers for a
// device's model (/api/devices/{id}/flashes).
package standin.cloud

/** Firmware records (FirmwareMoshi objects) of every model, published or not. */
class Firmwares {
    val all = mutableListOf<Map<String, Any?>>()

    /** The published firmware of the device's model. */
    fun of(device: Map<String, Any?>): List<Map<String, Any?>> = all.filter {
        it["published"] == true && number(it["manufacturer_id"]) == number(device["manufacturer_id"]) &&
            number(it["model_id"]) == number(device["model_id"])
    }

    /** JSON numbers arrive as Double, seeded ones as Int. */
    private fun number(value: Any?): Long? = (value as? Number)?.toLong()
}

/** The devices the user may use. */
fun Devices.ofUser(userId: String): List<MutableMap<String, Any?>> =
    users.filterValues { userId in it }.keys.mapNotNull { find(it) }

/** The owner leaving unbinds the device from everyone; anyone else leaves alone. */
fun Devices.removeUser(device: MutableMap<String, Any?>, userId: String) {
    val deviceId = device["device_id"] as String
    if (device["owner_id"] == userId) {
        users[deviceId]?.clear()
        device["owner_id"] = null
    } else {
        users[deviceId]?.remove(userId)
    }
    device["last_updated"] = isoTime()
}

fun Router.deviceAccessRoutes(state: CloudState) {
    // The devices of the user whose account, e-mail or phone is ?user=, one page at a time.
    route("GET", "/api/devices") { request ->
        val me = state.authorizeUser(request)
        val user = state.users.findByAccount(request.query["user"] ?: "") ?: apiError(404, "NOT_FOUND", "User not found")
        if (user !== me) apiError(403, "FORBIDDEN", "A user can list only their own devices")
        val all = state.devices.ofUser(me["user_id"] as String)
        val size = request.query["size"]?.toIntOrNull()?.takeIf { it > 0 } ?: 20
        val page = request.query["page"]?.toIntOrNull() ?: 0
        val content = all.drop(page * size).take(size).map {
            // a trial device carries the user's trial
            state.trials.viewFor(state.devices.view(it, state, request.query["with_users"] == "true"), me["user_id"] as String)
        }
        Reply(200, pageOf(content, all.size, page, size))
    }

    // Only the user themself or the owner may remove someone.
    route("DELETE", "/api/devices/([^/:]+)/users/([^/:]+)") { request ->
        val me = state.authorizeUser(request)["user_id"] as String
        val device = state.deviceOf(request, request.params[0])
        val userId = request.params[1]
        if (userId != me && device["owner_id"] != me) apiError(403, "FORBIDDEN", "Only the owner can remove another user")
        if (state.devices.users[device["device_id"]]?.contains(userId) != true) {
            apiError(404, "NOT_FOUND", "User $userId does not use this device")
        }
        state.devices.removeUser(device, userId)
        Reply(200)
    }

    route("GET", "/api/devices/([^/:]+)/flashes") { request ->
        Reply(200, state.firmwares.of(state.deviceOf(request, request.params[0])))
    }
}

/** A PageMoshi object of one page of content. */
fun pageOf(content: List<Any?>, total: Int, page: Int, size: Int): Map<String, Any?> {
    val pages = (total + size - 1) / size
    return mapOf(
        "content" to content,
        "totalElements" to total,
        "totalPages" to pages,
        "last" to (page >= pages - 1),
        "first" to (page == 0),
        "size" to size,
        "number" to page,
        "numberOfElements" to content.size
    )
}
