// Stand-in for the cloud REST service (portal, EU portal and functions host) that the app calls
// over HTTP; compiled with the tests. This file: each account's device messages (/api/messages:
// alerts and reports of the user's robots) and the broadcasts of an app to all its users
// (/api/messages/broadcasts), with every user's read and deleted state.
package standin.cloud

import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

class Messages {
    /** One message as the app's MessageContentMoshi sends it; content is a JSON text. */
    class Message(
        val id: Long,
        val title: String,
        val shortDesc: String,
        val content: String,
        val created: String,
        val language: String?
    )

    private var nextId = 1L

    /** Per user id, that user's device messages, newest last. */
    val deviceMessages = HashMap<String, MutableList<Message>>()

    /** Per app name, the broadcasts sent to its users, newest last. */
    val broadcasts = HashMap<String, MutableList<Message>>()

    /** Per user id, the ids of the messages and broadcasts read, and of the broadcasts deleted. */
    val read = HashMap<String, MutableSet<Long>>()
    val deletedBroadcasts = HashMap<String, MutableSet<Long>>()

    fun addDeviceMessage(userId: String, title: String, shortDesc: String, content: String, language: String? = null): Message =
        newMessage(title, shortDesc, content, language).also { deviceMessages.getOrPut(userId) { mutableListOf() } += it }

    fun addBroadcast(appName: String, title: String, shortDesc: String, content: String, language: String? = null): Message =
        newMessage(title, shortDesc, content, language).also { broadcasts.getOrPut(appName) { mutableListOf() } += it }

    fun isRead(userId: String, id: Long): Boolean = read[userId]?.contains(id) == true

    fun setRead(userId: String, id: Long, isRead: Boolean) {
        val ids = read.getOrPut(userId) { mutableSetOf() }
        if (isRead) ids += id else ids -= id
    }

    /** The broadcasts of the app that the user has not deleted, newest last. */
    fun broadcastsOf(userId: String, appName: String): List<Message> =
        broadcasts[appName].orEmpty().filter { deletedBroadcasts[userId]?.contains(it.id) != true }

    fun removeUser(userId: String) {
        deviceMessages.remove(userId)
        read.remove(userId)
        deletedBroadcasts.remove(userId)
    }

    private fun newMessage(title: String, shortDesc: String, content: String, language: String?) =
        Message(nextId++, title, shortDesc, content, CREATED.format(ZonedDateTime.now(ZoneOffset.UTC)), language)

    companion object {
        /** The time format of the messages' "created" field, e.g. 2026-01-02T03:04:05.000+0000. */
        private val CREATED = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
    }
}

/** One page (0-based) of the list, newest first, in the shape of the app's PageMoshi. */
private fun page(messages: List<Messages.Message>, request: Request, view: (Messages.Message) -> Map<String, Any?>): Map<String, Any?> {
    val page = request.query["page"]?.toIntOrNull() ?: 0
    val size = request.query["size"]?.toIntOrNull()?.takeIf { it > 0 } ?: 20
    val newestFirst = messages.reversed()
    val content = newestFirst.drop(page * size).take(size).map(view)
    val totalPages = (newestFirst.size + size - 1) / size
    return mapOf(
        "content" to content,
        "totalElements" to newestFirst.size,
        "last" to (page >= totalPages - 1),
        "totalPages" to totalPages,
        "size" to size,
        "number" to page,
        "first" to (page == 0),
        "numberOfElements" to content.size
    )
}

private fun Messages.view(userId: String, message: Messages.Message): Map<String, Any?> = mapOf(
    "id" to message.id,
    "title" to message.title,
    "short_desc" to message.shortDesc,
    "content" to message.content,
    "created" to message.created,
    "read" to isRead(userId, message.id),
    "language" to message.language
)

/** The ids of a JSON array field of the body (JSON numbers arrive as doubles). */
private fun ids(body: Map<String, Any?>, field: String): List<Long> =
    (body[field] as? List<*>).orEmpty().map { (it as? Number)?.toLong() ?: apiError(400, "BAD_REQUEST", "$field holds ids") }

fun Router.messageRoutes(state: CloudState) {
    val messages = state.messages

    // Messages in another language than the one asked for are left out; those without one are for all.
    route("GET", "/api/messages") { request ->
        val userId = state.authorizeUser(request)["user_id"] as String
        val lang = request.query["lang"]
        val own = messages.deviceMessages[userId].orEmpty().filter { it.language == null || it.language == lang }
        Reply(200, page(own, request) { messages.view(userId, it) })
    }

    route("PUT", "/api/messages") { request ->
        val userId = state.authorizeUser(request)["user_id"] as String
        val body = request.json()
        val own = messages.deviceMessages[userId].orEmpty().map { it.id }.toSet()
        ids(body, "read").filter { it in own }.forEach { messages.setRead(userId, it, true) }
        ids(body, "unread").filter { it in own }.forEach { messages.setRead(userId, it, false) }
        Reply(200)
    }

    route("DELETE", "/api/messages") { request ->
        val userId = state.authorizeUser(request)["user_id"] as String
        val gone = ids(request.json(), "messages").toSet()
        messages.deviceMessages[userId]?.removeAll { it.id in gone }
        Reply(200)
    }

    route("GET", "/api/messages/broadcasts") { request ->
        val userId = state.authorizeUser(request)["user_id"] as String
        val list = messages.broadcastsOf(userId, request.query["app_name"] ?: "")
        Reply(200, page(list, request) { messages.view(userId, it) })
    }

    // The broadcasts are not the user's own, so read and deleted marks are kept per user.
    route("PUT", "/api/messages/broadcasts") { request ->
        val userId = state.authorizeUser(request)["user_id"] as String
        val body = request.json()
        val known = messages.broadcasts.values.flatten().map { it.id }.toSet()
        ids(body, "read").filter { it in known }.forEach { messages.setRead(userId, it, true) }
        ids(body, "unread").filter { it in known }.forEach { messages.setRead(userId, it, false) }
        Reply(200)
    }

    route("DELETE", "/api/messages/broadcasts") { request ->
        val userId = state.authorizeUser(request)["user_id"] as String
        val known = messages.broadcasts.values.flatten().map { it.id }.toSet()
        messages.deletedBroadcasts.getOrPut(userId) { mutableSetOf() } += ids(request.json(), "broadcasts").filter { it in known }
        Reply(200)
    }

    route("PUT", "/api/messages/broadcasts/(\\d+)") { request ->
        val userId = state.authorizeUser(request)["user_id"] as String
        val id = request.params[0].toLong()
        if (messages.broadcasts.values.none { list -> list.any { it.id == id } }) apiError(404, "NOT_FOUND", "Broadcast not found")
        messages.setRead(userId, id, request.query["read"]?.toBoolean() ?: true)
        Reply(200)
    }

    route("PUT", "/api/messages/(\\d+)") { request ->
        val userId = state.authorizeUser(request)["user_id"] as String
        val id = request.params[0].toLong()
        if (messages.deviceMessages[userId].orEmpty().none { it.id == id }) apiError(404, "NOT_FOUND", "Message not found")
        messages.setRead(userId, id, request.query["read"]?.toBoolean() ?: true)
        Reply(200)
    }
}
