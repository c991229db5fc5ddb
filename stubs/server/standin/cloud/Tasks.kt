// Stand-in for the cloud REST service (portal, EU portal and functions host) that the app calls
// over HTTP; compiled with the tests. This file: the cleanings the robots reported
// (/api/devices/{id}/tasks..., /api/sweeps/devices/{id}...).
package standin.cloud

import java.util.Base64
import java.util.UUID

/**
 * Per device id, its tasks as the JSON objects of the app's TaskMoshi (result: Base64 of the
 * TaskResultMoshi JSON), newest last, each with the area (m²) and duration (ms) it cleaned.
 */
class Tasks {
    class Task(val fields: MutableMap<String, Any?>, val area: Double, val duration: Long)

    val byDevice = HashMap<String, MutableList<Task>>()

    fun of(deviceId: String): MutableList<Task> = byDevice.getOrPut(deviceId) { mutableListOf() }

    fun find(deviceId: String, taskId: String): Task? = of(deviceId).firstOrNull { it.fields["task_id"] == taskId }

    companion object {
        /** The task list's default order key, as the app names it (sortby=lastUpdated). */
        private val SORT_KEYS = mapOf("lastupdated" to "last_updated", "created" to "created", "startedtime" to "started_time")

        fun sortKey(name: String?): String = SORT_KEYS[(name ?: "lastUpdated").lowercase()] ?: "last_updated"
    }
}

/**
 * Records a cleaning as the robot reports it when it ends: task is the action (SweepAction,
 * SweepRegionAction, ...), status Finished or Stopped, the times in milliseconds, the area in m²,
 * the map it cleaned (a map of this device in maps) and the path it drove in metres.
 */
fun CloudState.recordCleaning(
    deviceId: String, task: String, status: String, startedAt: Long, finishedAt: Long, area: Double,
    mapId: String, track: List<Pair<Float, Float>> = emptyList()
): Map<String, Any?> {
    val map = maps.find(mapId)?.takeIf { it.deviceId == deviceId } ?: error("Map $mapId is not a map of $deviceId")
    val result = mapOf(
        "explorer_map" to map.meta,
        "robotrack" to mapOf("path_points" to track.map { listOf(it.first, it.second) }),
        "dock_pose" to map.meta["dock_pose"]
    )
    val fields = linkedMapOf<String, Any?>(
        "task_id" to UUID.randomUUID().toString(),
        "task" to task,
        "status" to status,
        "type" to "cleaning",
        "result" to Base64.getEncoder().encodeToString(Json.write(result).toByteArray(Charsets.UTF_8)),
        "started_time" to isoTime(startedAt),
        "finished_time" to isoTime(finishedAt),
        "created" to isoTime(startedAt),
        "last_updated" to isoTime(finishedAt)
    )
    tasks.of(deviceId) += Tasks.Task(fields, area, finishedAt - startedAt)
    return fields
}

/** The tasks that end the cleanings counted in the totals and listed by default. */
private val ENDED = setOf("finished", "stopped")

fun Router.taskRoutes(state: CloudState) {
    // Filters: task (actions) and status, comma-separated; ordered by sortby and direction, at most
    // size tasks; with_result=false leaves the results out.
    route("GET", "/api/devices/([^/:]+)/tasks") { request ->
        state.deviceOf(request, request.params[0])
        val actions = request.query["task"]?.split(',')?.filter { it.isNotEmpty() }?.toSet()
        val statuses = (request.query["status"]?.split(',')?.map { it.lowercase() } ?: ENDED).toSet()
        val key = Tasks.sortKey(request.query["sortby"])
        var list: List<Map<String, Any?>> = state.tasks.of(request.params[0]).map { it.fields }
            .filter { actions == null || it["task"] in actions }
            .filter { (it["status"] as String).lowercase() in statuses }
            .sortedBy { it[key] as String }
        if (request.query["direction"] != "asc") list = list.reversed()
        list = list.take(request.query["size"]?.toIntOrNull() ?: 20)
        if (request.query["with_result"] == "false") list = list.map { it + ("result" to null) }
        Reply(200, list)
    }

    route("GET", "/api/devices/([^/:]+)/tasks/([^/]+)") { request ->
        state.deviceOf(request, request.params[0])
        val task = state.tasks.find(request.params[0], request.params[1])
            ?: apiError(404, "NOT_FOUND", "Task ${request.params[1]} not found")
        Reply(200, task.fields)
    }

    route("GET", "/api/sweeps/devices/([^/:]+)") { request ->
        state.deviceOf(request, request.params[0])
        val ended = state.tasks.of(request.params[0]).filter { (it.fields["status"] as String).lowercase() in ENDED }
        Reply(200, mapOf(
            "total_area_squre" to ended.sumOf { it.area },
            "total_duration" to ended.sumOf { it.duration },
            "sweep_count" to ended.size
        ))
    }

    route("GET", "/api/sweeps/devices/([^/:]+)/tasks/([^/]+)") { request ->
        state.deviceOf(request, request.params[0])
        val task = state.tasks.find(request.params[0], request.params[1])
            ?: apiError(404, "NOT_FOUND", "Task ${request.params[1]} not found")
        Reply(200, mapOf(
            "area_square" to task.area,
            "duration" to task.duration,
            "task_id" to task.fields["task_id"],
            "last_updated" to task.fields["last_updated"]
        ))
    }
}
