// Stand-in for the cloud REST service (portal, EU portal and functions host) that the app calls
// over HTTP; compiled with the tests. This file: the devices, their users and their properties
// (/api/devices/{id}, /api/devices/{id}/properties...).
package standin.cloud

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Devices, each kept as the JSON object of the app's DeviceMoshi; properties are strings. */
class Devices {
    private val byId = LinkedHashMap<String, MutableMap<String, Any?>>()

    fun find(deviceId: String): MutableMap<String, Any?>? = byId[deviceId]

    /**
     * A device that ownerId owns; fields are further DeviceMoshi fields (device_name, model_id,
     * manufacturer_id, software_version, properties...).
     */
    fun add(deviceId: String, ownerId: String, fields: Map<String, Any?> = emptyMap()): MutableMap<String, Any?> {
        val now = isoTime()
        val device = LinkedHashMap<String, Any?>(fields)
        device["device_id"] = deviceId
        device["owner_id"] = ownerId
        device["properties"] = LinkedHashMap((fields["properties"] as? Map<*, *>)?.entries?.associate { (k, v) -> k.toString() to v.toString() } ?: emptyMap())
        device["created"] = now
        device["last_updated"] = now
        byId[deviceId] = device
        users.getOrPut(deviceId) { LinkedHashSet() }.add(ownerId)
        return device
    }

    /** Per device id, the ids of the users that may use it, the owner first. */
    val users = HashMap<String, LinkedHashSet<String>>()

    @Suppress("UNCHECKED_CAST")
    fun properties(device: Map<String, Any?>): MutableMap<String, String> = device["properties"] as MutableMap<String, String>

    /** Takes the name and the properties given (merged with the kept ones); ids and owner stay. */
    fun update(device: MutableMap<String, Any?>, fields: Map<String, Any?>) {
        fields.filterKeys { it in CHANGEABLE_FIELDS }.forEach { (name, value) -> if (value != null) device[name] = value }
        (fields["properties"] as? Map<*, *>)?.forEach { (k, v) -> if (k != null && v != null) properties(device)[k.toString()] = v.toString() }
        device["last_updated"] = isoTime()
    }

    /** The device as the endpoints send it; with users, its device_users as DeviceUserMoshi objects. */
    fun view(device: Map<String, Any?>, state: CloudState, withUsers: Boolean): Map<String, Any?> {
        if (!withUsers) return device
        val ids = users[device["device_id"]] ?: emptySet<String>()
        return device + ("device_users" to ids.mapNotNull { state.users.find(it) }.map { user ->
            mapOf(
                "user_id" to user["user_id"], "account" to user["account"], "display_name" to user["display_name"],
                "email" to user["email"], "phone" to user["phone"], "icon" to user["icon"],
                "owner" to (user["user_id"] == device["owner_id"])
            )
        })
    }

    companion object {
        private val CHANGEABLE_FIELDS = setOf("device_name", "software_version", "hardware_version", "status")
    }
}

/** Now, or the given time, as the app's timestamps: yyyy-MM-dd'T'HH:mm:ss.SSSZ in UTC. */
fun isoTime(millis: Long = System.currentTimeMillis()): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis))

/** The device of the path for the user of the token: 404 when unknown, 403 when not theirs. */
fun CloudState.deviceOf(request: Request, deviceId: String): MutableMap<String, Any?> {
    val user = authorizeUser(request)
    val device = devices.find(deviceId) ?: apiError(404, "NOT_FOUND", "Device $deviceId not found")
    if (devices.users[deviceId]?.contains(user["user_id"]) != true) {
        apiError(403, "FORBIDDEN", "No access to device $deviceId")
    }
    trials.refuseExpired(deviceId, user["user_id"] as String)
    return device
}

fun Router.deviceRoutes(state: CloudState) {
    // The devices the user of ?user= (account, e-mail or phone) may use, one page at a time; a
    // trial device carries the user's trial.
    route("GET", "/api/devices") { request ->
        val me = state.authorizeUser(request)
        val user = state.users.findByAccount(request.query["user"] ?: "") ?: apiError(404, "NOT_FOUND", "User not found")
        if (user !== me) apiError(403, "FORBIDDEN", "A user can list only their own devices")
        val all = state.devices.users.filterValues { me["user_id"] in it }.keys.mapNotNull { state.devices.find(it) }
        val size = request.query["size"]?.toIntOrNull()?.takeIf { it > 0 } ?: 20
        val page = request.query["page"]?.toIntOrNull() ?: 0
        val content = all.drop(page * size).take(size).map {
            state.trials.viewFor(state.devices.view(it, state, request.query["with_users"] == "true"), me["user_id"] as String)
        }
        val pages = (all.size + size - 1) / size
        Reply(200, mapOf(
            "content" to content, "totalElements" to all.size, "totalPages" to pages, "last" to (page >= pages - 1),
            "first" to (page == 0), "size" to size, "number" to page, "numberOfElements" to content.size
        ))
    }

    // A user leaves the device, or its owner removes them.
    route("DELETE", "/api/devices/([^/:]+)/users/([^/:]+)") { request ->
        val me = state.authorizeUser(request)["user_id"]
        val device = state.deviceOf(request, request.params[0])
        val userId = request.params[1]
        if (userId != me && device["owner_id"] != me) apiError(403, "FORBIDDEN", "Only the owner can remove another user")
        if (state.devices.users[request.params[0]]?.remove(userId) != true) apiError(404, "NOT_FOUND", "User $userId does not use this device")
        Reply(200)
    }

    route("GET", "/api/devices/([^/:]+)") { request ->
        val device = state.deviceOf(request, request.params[0])
        Reply(200, state.devices.view(device, state, request.query["with_users"] == "true"))
    }

    route("PUT", "/api/devices/([^/:]+)") { request ->
        val device = state.deviceOf(request, request.params[0])
        state.devices.update(device, request.json())
        Reply(200, state.devices.view(device, state, false))
    }

    // Answered as a DeviceMoshi that carries only its id and properties.
    route("GET", "/api/devices/([^/:]+)/properties") { request ->
        val device = state.deviceOf(request, request.params[0])
        Reply(200, mapOf("device_id" to device["device_id"], "properties" to state.devices.properties(device)))
    }

    route("PUT", "/api/devices/([^/:]+)/properties") { request ->
        val device = state.deviceOf(request, request.params[0])
        val body = request.json()
        body["properties"] as? Map<*, *> ?: apiError(400, "BAD_REQUEST", "properties are required")
        state.devices.update(device, mapOf("properties" to body["properties"]))
        Reply(200, state.devices.view(device, state, false))
    }

    route("DELETE", "/api/devices/([^/:]+)/properties/([^/]+)") { request ->
        val device = state.deviceOf(request, request.params[0])
        state.devices.properties(device).remove(request.params[1])
        device["last_updated"] = isoTime()
        Reply(200, state.devices.view(device, state, false))
    }
}
