// Stand-in for the cloud REST service (portal, EU portal and functions host) that the app calls
// over HTTP; compiled with the tests. This file: the devices' scheduled cleanings
// (/api/devices/{id}/scheduled-tasks...).
package standin.cloud

import java.util.UUID

/** Per device id, its scheduled tasks as the JSON objects of the app's ScheduledTaskMoshi. */
class Schedules {
    val byDevice = HashMap<String, MutableList<MutableMap<String, Any?>>>()

    fun of(deviceId: String): MutableList<MutableMap<String, Any?>> = byDevice.getOrPut(deviceId) { mutableListOf() }

    fun find(deviceId: String, taskId: String): MutableMap<String, Any?>? =
        of(deviceId).firstOrNull { it["scheduled_task_id"] == taskId }

    companion object {
        /** The task kinds a schedule may start. */
        val TASKS = setOf("SweepAction", "SweepRegionAction", "SmartSweepAction")

        /** The fields the app sends and the service keeps, as sent. */
        val FIELDS = listOf("task", "start_date", "enabled", "repeat", "max_duration_in_minutes", "info")
    }
}

/**
 * The body's schedule fields, checked: a known task, a start date, the enabled flag, the repeat
 * mask and the duration are required; info (a JSON string) is optional.
 */
private fun scheduleFields(body: Map<String, Any?>): Map<String, Any?> {
    if (body["task"] !in Schedules.TASKS) apiError(400, "BAD_REQUEST", "task must be one of ${Schedules.TASKS}")
    if (body["start_date"] !is String) apiError(400, "BAD_REQUEST", "start_date is required")
    if (body["enabled"] !is Boolean) apiError(400, "BAD_REQUEST", "enabled is required")
    val repeat = body["repeat"] as? Number ?: apiError(400, "BAD_REQUEST", "repeat is required")
    val duration = body["max_duration_in_minutes"] as? Number ?: apiError(400, "BAD_REQUEST", "max_duration_in_minutes is required")
    if (body["info"] != null && body["info"] !is String) apiError(400, "BAD_REQUEST", "info must be a string")
    return Schedules.FIELDS.associateWith { body[it] } + mapOf("repeat" to repeat.toInt(), "max_duration_in_minutes" to duration.toInt())
}

/** The "code" of the error bodies of these endpoints; the app's ApiErrorCode raw values of the same names. */
object ScheduleCodes {
    const val SCHEDULED_TASK_UPDATE_CONFLICT = 474
    const val SCHEDULED_TASK_NOT_FOUND = 475
}

private fun notFound(taskId: String): Nothing =
    apiError(404, "NOT_FOUND", "Scheduled task $taskId not found", ScheduleCodes.SCHEDULED_TASK_NOT_FOUND)

fun Router.scheduleRoutes(state: CloudState) {
    route("GET", "/api/devices/([^/:]+)/scheduled-tasks") { request ->
        state.deviceOf(request, request.params[0])
        Reply(200, state.schedules.of(request.params[0]))
    }

    route("POST", "/api/devices/([^/:]+)/scheduled-tasks") { request ->
        state.deviceOf(request, request.params[0])
        val task = LinkedHashMap(scheduleFields(request.json()))
        task["scheduled_task_id"] = UUID.randomUUID().toString()
        task["version"] = 1
        task["last_updated"] = isoTime()
        state.schedules.of(request.params[0]) += task
        Reply(201, task)
    }

    // The version sent must be the one kept: a schedule changed meanwhile is not overwritten.
    route("PUT", "/api/devices/([^/:]+)/scheduled-tasks/([^/]+)") { request ->
        state.deviceOf(request, request.params[0])
        val task = state.schedules.find(request.params[0], request.params[1]) ?: notFound(request.params[1])
        val body = request.json()
        if ((body["version"] as? Number)?.toInt() != task["version"]) {
            apiError(409, "CONFLICT", "Scheduled task ${request.params[1]} was changed meanwhile", ScheduleCodes.SCHEDULED_TASK_UPDATE_CONFLICT)
        }
        task.putAll(scheduleFields(body))
        task["version"] = task["version"] as Int + 1
        task["last_updated"] = isoTime()
        Reply(200, task)
    }

    route("DELETE", "/api/devices/([^/:]+)/scheduled-tasks/([^/]+)") { request ->
        state.deviceOf(request, request.params[0])
        val task = state.schedules.find(request.params[0], request.params[1]) ?: notFound(request.params[1])
        state.schedules.of(request.params[0]).remove(task)
        Reply(200)
    }
}
