// Stand-in for the cloud REST service (portal, EU portal and functions host) that the app calls
// over HTTP; compiled with the tests. This file: the app installations registered for push
// notifications (/api/notifications/users/{id}).
package standin.cloud

class Notifications {
    /** Per user id, the app infos (NotificationAppInfoMoshi objects) sent, one per device_token. */
    val appInfos = HashMap<String, MutableList<Map<String, Any?>>>()
}

fun Router.notificationRoutes(state: CloudState) {
    route("PUT", "/api/notifications/users/([^/]+)") { request ->
        state.authorize(request)
        val userId = request.params[0]
        state.users.find(userId) ?: apiError(404, "NOT_FOUND", "User not found")
        val info = request.json()
        val token = info["device_token"] as? String ?: apiError(400, "BAD_REQUEST", "device_token is required")
        val infos = state.notifications.appInfos.getOrPut(userId) { mutableListOf() }
        infos.removeAll { it["device_token"] == token }
        infos += info
        Reply(200)
    }

    route("DELETE", "/api/notifications/users/([^/]+)") { request ->
        state.authorize(request)
        val userId = request.params[0]
        state.users.find(userId) ?: apiError(404, "NOT_FOUND", "User not found")
        val token = request.json()["device_token"]
        state.notifications.appInfos[userId]?.removeAll { it["device_token"] == token }
        Reply(200)
    }
}
