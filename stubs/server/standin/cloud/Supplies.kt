// Stand-in for the cloud REST service (portal, EU portal and functions host) that the app calls
// over HTTP; compiled with the tests. This file: the consumables of each device
// (/api/supplies/devices/{id}): how long each has been used, and resetting one when it is replaced.
package standin.cloud

import java.time.Instant
import java.util.concurrent.TimeUnit

class Supplies {
    /** Per device id, its stats (SupplyMoshi objects): filter, side brush, brush bar. */
    private val byDevice = HashMap<String, MutableList<MutableMap<String, Any?>>>()

    /** The device's stats; a device starts with new parts of the usual lifetimes. */
    fun of(deviceId: String): MutableList<MutableMap<String, Any?>> = byDevice.getOrPut(deviceId) {
        DEFAULTS.mapIndexedTo(mutableListOf()) { index, (name, hours) ->
            mutableMapOf(
                "category" to mapOf("category_id" to index, "name" to name),
                "supply" to mutableMapOf<String, Any?>(
                    "supply_id" to index,
                    "name" to name,
                    "duration" to TimeUnit.HOURS.toMillis(hours),
                    "usage_time" to 0L,
                    "created" to Instant.now().toString()
                )
            )
        }
    }

    /** Milliseconds the part of the category has been used (the robot's cleaning time). */
    fun setUsage(deviceId: String, categoryId: Int, usageMillis: Long) {
        supply(deviceId, categoryId)?.set("usage_time", usageMillis)
    }

    /** A new part: no usage since now. False for an unknown category. */
    fun reset(deviceId: String, categoryId: Int): Boolean {
        val supply = supply(deviceId, categoryId) ?: return false
        supply["usage_time"] = 0L
        supply["created"] = Instant.now().toString()
        return true
    }

    @Suppress("UNCHECKED_CAST")
    private fun supply(deviceId: String, categoryId: Int): MutableMap<String, Any?>? =
        of(deviceId).firstOrNull { (it["category"] as Map<String, Any?>)["category_id"] == categoryId }
            ?.get("supply") as MutableMap<String, Any?>?

    companion object {
        /** Category names and lifetimes in hours, in the order the cloud lists them. */
        val DEFAULTS = listOf("FILTER" to 150L, "SIDEBRUSH" to 200L, "BRUSHBAR" to 300L)
    }
}

fun Router.supplyRoutes(state: CloudState) {
    route("GET", "/api/supplies/devices/([^/:]+)") { request ->
        val device = state.deviceOf(request, request.params[0])
        Reply(200, mapOf("stats" to state.supplies.of(device["device_id"] as String)))
    }

    route("POST", "/api/supplies/devices/([^/:]+)/categories/(\\d+)") { request ->
        val device = state.deviceOf(request, request.params[0])
        if (!state.supplies.reset(device["device_id"] as String, request.params[1].toInt())) {
            apiError(404, "NOT_FOUND", "No consumable of category ${request.params[1]}")
        }
        Reply(200)
    }
}
