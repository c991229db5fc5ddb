// Stand-in for the cloud REST service (portal, EU portal and functions host) that the app calls
// over HTTP; compiled with the tests. This file: the maps the robots uploaded (/api/maps/{id} and
// /api/maps/{id}/binary, the cells in the app.map.MapCodec format, Base64).
package standin.cloud

import standin.robot.RobotMap
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID

/** Maps, each its MapMoshi JSON object, the device it belongs to and its cells. */
class Maps {
    class StoredMap(val deviceId: String, val meta: MutableMap<String, Any?>, val cells: ByteArray) {
        /** The body of /binary: the run-length encoded cells, Base64. */
        val binary: ByteArray = Base64.getEncoder().encode(RobotMap.encode(cells))
    }

    private val byId = LinkedHashMap<String, StoredMap>()

    fun find(mapId: String): StoredMap? = byId[mapId]

    /**
     * A map of dimensionX x dimensionY cells of resolution metres whose corner is (realX, realY);
     * kind "explore" (0 unknown, 1-127 floor, 128+ wall) or "dyeing" (room ids). fields are further
     * MapMoshi fields (v_walls, v_areas, v_forbidden_areas, pose, dock_pose).
     */
    fun add(
        deviceId: String, kind: String, realX: Float, realY: Float, resolution: Float,
        dimensionX: Int, dimensionY: Int, cells: ByteArray, fields: Map<String, Any?> = emptyMap()
    ): StoredMap {
        require(cells.size == dimensionX * dimensionY) { "cells must be dimensionX x dimensionY" }
        val mapId = UUID.randomUUID().toString()
        val now = isoTime()
        val meta = LinkedHashMap<String, Any?>(fields)
        val encoded = RobotMap.encode(cells)
        meta["map_id"] = mapId
        meta["kind"] = kind
        meta["type"] = "RLE"
        meta["size"] = encoded.size
        meta["resource_key"] = "maps/$mapId"
        meta["checksum"] = MessageDigest.getInstance("MD5").digest(encoded).joinToString("") { "%02x".format(it) }
        meta["realX"] = realX
        meta["realY"] = realY
        meta["resolutionX"] = resolution
        meta["resolutionY"] = resolution
        meta["dimensionX"] = dimensionX
        meta["dimensionY"] = dimensionY
        meta["created"] = now
        meta["last_updated"] = now
        return StoredMap(deviceId, meta, cells).also { byId[mapId] = it }
    }
}

/** The map of the path for the user of the token: 404 when unknown, 403 when its device is not theirs. */
private fun CloudState.mapOf(request: Request): Maps.StoredMap {
    val map = maps.find(request.params[0]) ?: apiError(404, "NOT_FOUND", "Map ${request.params[0]} not found")
    deviceOf(request, map.deviceId)
    return map
}

fun Router.mapRoutes(state: CloudState) {
    route("GET", "/api/maps/([^/:]+)") { request ->
        Reply(200, state.mapOf(request).meta)
    }

    route("GET", "/api/maps/([^/:]+)/binary") { request ->
        Reply(200, state.mapOf(request).binary, mapOf("Content-Type" to "text/plain;charset=US-ASCII"))
    }
}
