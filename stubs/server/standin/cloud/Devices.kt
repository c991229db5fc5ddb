// Stand-in for the cloud REST service (portal, EU portal and functions host) that the app calls
// over HTTP; compiled with the tests. This file: the devices, their users and their properties
// (/api/devices/{id}, /api/devices/{id}/properties...) and binding a new device to an account
// (/api/devices/{id}:init).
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
        // A newly bound device learns its model from the app's first update.
        fields.filterKeys { it in MODEL_FIELDS && device[it] == null }.forEach { (name, value) -> (value as? Number)?.let { device[name] = it.toInt() } }
        device["last_updated"] = isoTime()
    }

    /**
     * The device as the endpoints send it, with its owner's display name; with users, its
     * device_users as DeviceUserMoshi objects.
     */
    fun view(device: Map<String, Any?>, state: CloudState, withUsers: Boolean): Map<String, Any?> {
        val owned = device + ("owner_display_name" to state.users.find(device["owner_id"] as String)?.let { Sharing.nameOf(it) })
        if (!withUsers) return owned
        val ids = users[device["device_id"]] ?: emptySet<String>()
        return owned + ("device_users" to ids.mapNotNull { state.users.find(it) }.map { user ->
            mapOf(
                "user_id" to user["user_id"], "account" to user["account"], "display_name" to user["display_name"],
                "email" to user["email"], "phone" to user["phone"], "icon" to user["icon"],
                "owner" to (user["user_id"] == device["owner_id"])
            )
        })
    }

    companion object {
        private val CHANGEABLE_FIELDS = setOf("device_name", "software_version", "hardware_version", "status")
        private val MODEL_FIELDS = setOf("manufacturer_id", "model_id")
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
    // The robot the user holds is bound to the user's account: an unknown device is created with the
    // user as its owner; a device the user does not use yet changes hands (it was reset).
    route("PUT", "/api/devices/([^/:]+):init") { request ->
        val user = state.authorizeUser(request)["user_id"] as String
        val deviceId = request.params[0]
        val known = state.devices.find(deviceId)
        val device = when {
            known == null -> state.devices.add(deviceId, user)
            state.devices.users[deviceId]?.contains(user) == true -> known
            else -> state.devices.add(deviceId, user, known).also { state.devices.users[deviceId] = linkedSetOf(user) }
        }
        Reply(200, state.devices.view(device, state, false))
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
