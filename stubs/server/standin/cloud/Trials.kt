// Stand-in for the cloud REST service (portal, EU portal and functions host) that the app calls
// over HTTP; compiled with the tests. This file: trial sharing (/api/trials/devices...): the owner
// offers a device for trials (who may do what, how many users, at which hours of the day, for how
// long), other accounts list the offered devices and start a trial, which makes them a user of the
// device until the trial expires; after that the device's endpoints refuse them.
package standin.cloud

class Trials {
    /** One account's trial of a device. */
    class Trial(val expiresAt: Long, val authorities: List<String>)

    /** Per device id, the owner's offer as the JSON object of the app's TrialDeviceConfigMoshi. */
    val configs = HashMap<String, Map<String, Any?>>()

    /** Per device id, the trials by user id. */
    val trials = HashMap<String, MutableMap<String, Trial>>()

    /** The service's clock in milliseconds; tests move it to let trials expire. */
    var now: () -> Long = System::currentTimeMillis

    fun trialOf(deviceId: String, userId: String): Trial? = trials[deviceId]?.get(userId)

    fun isExpired(trial: Trial): Boolean = trial.expiresAt <= now()

    fun activeTrials(deviceId: String): Int = trials[deviceId].orEmpty().values.count { !isExpired(it) }

    /**
     * The offer's window is in minutes of the UTC day; an end before the start spans midnight.
     */
    fun isTrialTime(config: Map<String, Any?>): Boolean {
        val minute = ((now() / 60_000) % (24 * 60)).toInt()
        val start = number(config["start_minute_of_day"]) ?: 0
        val end = number(config["end_minute_of_day"]) ?: 24 * 60
        return if (start <= end) minute in start until end else minute >= start || minute < end
    }

    fun start(deviceId: String, userId: String, config: Map<String, Any?>) {
        val minutes = number(config["expiration_in_minutes"]) ?: 0
        @Suppress("UNCHECKED_CAST")
        val authorities = (config["authorities"] as? List<String>).orEmpty()
        trials.getOrPut(deviceId) { LinkedHashMap() }[userId] = Trial(now() + minutes * 60_000L, authorities)
    }

    /** The device as the user sees it in their list: a trial device carries its trial. */
    fun viewFor(device: Map<String, Any?>, userId: String): Map<String, Any?> {
        val trial = trialOf(device["device_id"] as String, userId) ?: return device
        return device + mapOf(
            "is_trial" to true,
            "authorities" to trial.authorities,
            "expiration" to isoTime(trial.expiresAt),
            "is_expired" to isExpired(trial)
        )
    }

    /** 403 when the user's trial of the device has expired; the app then shows the trial as expired. */
    fun refuseExpired(deviceId: String, userId: String) {
        val trial = trialOf(deviceId, userId) ?: return
        if (isExpired(trial)) apiError(403, "FORBIDDEN", "The trial of device $deviceId has expired")
    }

    companion object {
        /** JSON numbers arrive as Double. */
        private fun number(value: Any?): Int? = (value as? Number)?.toInt()

        val CONFIG_FIELDS = setOf("authorities", "max_trial_users", "start_minute_of_day", "end_minute_of_day", "expiration_in_minutes")
    }
}

fun Router.trialRoutes(state: CloudState) {
    val trials = state.trials

    // The devices offered for a trial that the user does not use yet.
    route("GET", "/api/trials/devices") { request ->
        val me = state.authorizeUser(request)["user_id"] as String
        val offered = trials.configs.mapNotNull { (deviceId, config) ->
            state.devices.find(deviceId)?.takeIf { !state.devices.isUser(it, me) }?.let { device ->
                val owner = state.users.find(device["owner_id"] as String) ?: return@mapNotNull null
                config + mapOf(
                    "device_id" to deviceId,
                    "device_name" to (device["device_name"] ?: ""),
                    "manufacturer" to (device["manufacturer"] ?: ""),
                    "manufacturer_id" to device["manufacturer_id"],
                    "model" to (device["model"] ?: ""),
                    "model_id" to device["model_id"],
                    "owner_id" to device["owner_id"],
                    "owner_display_name" to Sharing.nameOf(owner),
                    "properties" to device["properties"],
                    "current_trial_users" to trials.activeTrials(deviceId)
                )
            }
        }
        Reply(200, offered)
    }

    // The owner's offer; an empty object while the device is not offered.
    route("GET", "/api/trials/devices/([^/:]+):share") { request ->
        state.ownedDevice(request, request.params[0])
        Reply(200, trials.configs[request.params[0]] ?: emptyMap<String, Any?>())
    }

    route("POST", "/api/trials/devices/([^/:]+):share") { request ->
        state.ownedDevice(request, request.params[0])
        val config = request.json().filterKeys { it in Trials.CONFIG_FIELDS }
        if ((config["authorities"] as? List<*>).isNullOrEmpty()) apiError(400, "BAD_REQUEST", "authorities are required")
        trials.configs[request.params[0]] = config
        Reply(200)
    }

    // Ends the offer (whether or not there was one); trials already started run on.
    route("DELETE", "/api/trials/devices/([^/:]+):share") { request ->
        state.ownedDevice(request, request.params[0])
        trials.configs.remove(request.params[0])
        Reply(200)
    }

    // The user's trial of the device, as the app's TrialDeviceStatusMoshi.
    route("GET", "/api/trials/devices/([^/:]+)") { request ->
        val me = state.authorizeUser(request)["user_id"] as String
        val device = state.devices.find(request.params[0]) ?: apiError(404, "NOT_FOUND", "Device not found")
        val trial = trials.trialOf(request.params[0], me)
        Reply(200, mapOf(
            "is_device_user" to state.devices.isUser(device, me),
            "is_trial" to (trial != null),
            "is_expired" to (trial != null && trials.isExpired(trial)),
            "expiration" to (trial?.let { isoTime(it.expiresAt) } ?: ""),
            "authorities" to trial?.authorities.orEmpty()
        ))
    }

    // Starts a trial: only while the device is offered, at the offered hours, with room for one
    // more user, and for an account that does not use the device yet.
    route("POST", "/api/trials/devices/([^/:]+):trial") { request ->
        val me = state.authorizeUser(request)
        val deviceId = request.params[0]
        val device = state.devices.find(deviceId) ?: apiError(404, "NOT_FOUND", "Device $deviceId not found")
        val config = trials.configs[deviceId] ?: apiError(404, "NOT_FOUND", "Device $deviceId is not offered for a trial")
        if (state.devices.isUser(device, me["user_id"] as String)) apiError(400, "BAD_REQUEST", "The account already uses the device")
        if (!trials.isTrialTime(config)) apiError(400, "BAD_REQUEST", "User ${me["account"]} is not allowed to trial at current time")
        val max = (config["max_trial_users"] as? Number)?.toInt() ?: 0
        if (trials.activeTrials(deviceId) >= max) apiError(400, "BAD_REQUEST", "The device has no room for another trial user")
        trials.start(deviceId, me["user_id"] as String, config)
        state.devices.addGuest(device, me)
        Reply(200)
    }
}
