// Stand-in for the cloud REST service (portal, EU portal and functions host) that the app calls
// over HTTP; compiled with the tests. This file: user accounts (/api/users...) and the user
// properties of the functions host (/prod/user/properties).
package standin.cloud

import java.time.Instant
import java.util.UUID

/** Users, each kept as the JSON object of the app's UserMoshi plus its password. */
class Users {
    private val byId = LinkedHashMap<String, MutableMap<String, Any?>>()

    /** What GET /prod/user/properties answers, per user id. */
    val properties = HashMap<String, MutableMap<String, Any?>>()

    fun find(userId: String): MutableMap<String, Any?>? = byId[userId]

    /** The user whose account, e-mail or phone is the given text. */
    fun findByAccount(account: String): MutableMap<String, Any?>? =
        byId.values.firstOrNull { user -> account.isNotEmpty() && ADDRESSES.any { user[it] == account } }

    fun create(fields: Map<String, Any?>, enabled: Boolean): MutableMap<String, Any?> {
        val now = Instant.now().toString()
        val user = LinkedHashMap(fields.filterKeys { it !in SERVER_FIELDS })
        user["user_id"] = UUID.randomUUID().toString()
        user["enabled"] = enabled
        user["created"] = now
        user["last_updated"] = now
        byId[user["user_id"] as String] = user
        return user
    }

    /** Takes the profile fields present in fields; account, password, state and roles stay. */
    fun update(user: MutableMap<String, Any?>, fields: Map<String, Any?>) {
        fields.filterKeys { it !in PROTECTED_FIELDS }.forEach { (name, value) -> user[name] = value }
        user["last_updated"] = Instant.now().toString()
    }

    fun remove(userId: String) {
        byId.remove(userId)
        properties.remove(userId)
    }

    /** The user as the endpoints send it: without password and pin. */
    fun view(user: Map<String, Any?>): Map<String, Any?> = user.filterKeys { it != "password" && it != "pin" }

    companion object {
        val ADDRESSES = listOf("account", "email", "phone")
        private val SERVER_FIELDS = setOf("user_id", "enabled", "pin", "created", "last_updated")
        private val PROTECTED_FIELDS = SERVER_FIELDS + setOf("account", "password", "roles", "type", "binding_accounts")
    }
}

private fun notFound(): Nothing = apiError(404, "NOT_FOUND", "User not found")

fun Router.userRoutes(state: CloudState) {
    // The user id travels in a header, the only answer a HEAD request can carry.
    route("HEAD", "/api/users") { request ->
        state.authorize(request)
        val user = state.users.findByAccount(request.query["user"] ?: "") ?: notFound()
        Reply(200, headers = mapOf("DORRINIA-USER-ID" to user["user_id"] as String))
    }

    // With ?account= any token may look a user up; without it, the user of the token is answered.
    route("GET", "/api/users") { request ->
        val account = request.query["account"]
        if (account == null) {
            Reply(200, state.users.view(state.authorizeUser(request)))
        } else {
            state.authorize(request)
            val user = state.users.findByAccount(account) ?: notFound()
            Reply(200, state.users.view(user) + ("exists" to true))
        }
    }

    // enable=true creates an enabled user. Without it, only a phone number verified by
    // /api/check-pin is enabled at once; any other account gets an activation code.
    val create = { request: Request ->
        state.authorize(request)
        val body = request.json()
        val account = (body["account"] ?: body["email"] ?: body["phone"]) as? String
        val password = body["password"] as? String
        if (account.isNullOrEmpty() || password.isNullOrEmpty()) {
            apiError(400, "BAD_REQUEST", "account and password are required")
        }
        if (state.users.findByAccount(account) != null) apiError(409, "CONFLICT", "Account $account already exists")
        val enabled = request.query["enable"]?.toBoolean() ?: state.pins.isVerified(account)
        val user = state.users.create(body + ("account" to account), enabled)
        if (!enabled) state.pins.send(account, Pins.ACTIVATE, request.header("Accept-Language"))
        Reply(201, state.users.view(user))
    }
    route("POST", "/api/users", create)
    route("POST", "/api/users/v2", create)

    route("GET", "/api/users/([^/:]+)") { request ->
        state.authorize(request)
        Reply(200, state.users.view(state.users.find(request.params[0]) ?: notFound()))
    }

    route("PATCH", "/api/users/([^/:]+)") { request ->
        val me = state.authorizeUser(request)
        val user = state.users.find(request.params[0]) ?: notFound()
        if (user !== me) apiError(403, "FORBIDDEN", "A user can change only their own profile")
        state.users.update(user, request.json())
        Reply(200, state.users.view(user))
    }

    // The pin comes from /api/email?func=resetpassword with source=email, else from /api/sms.
    route("PATCH", "/api/users/([^/:]+)/password") { request ->
        state.authorize(request)
        val user = state.users.find(request.params[0]) ?: notFound()
        val body = request.json()
        val password = body["password"] as? String
        if (password.isNullOrEmpty()) apiError(400, "BAD_REQUEST", "password is required")
        val purpose = if (request.query["source"] == "email") Pins.RESET_PASSWORD else Pins.SMS
        val address = Users.ADDRESSES.map { user[it] as? String }.firstOrNull { state.pins.matches(it, purpose, body["pin"] as? String) }
            ?: apiError(400, "BAD_REQUEST", "Invalid pin", if (purpose == Pins.SMS) BodyCodes.INVALID_PIN else 400)
        state.pins.consume(address, purpose)
        user["password"] = password
        user["last_updated"] = Instant.now().toString()
        Reply(200, state.users.view(user))
    }

    route("DELETE", "/api/users/([^/:]+)") { request ->
        val me = state.authorizeUser(request)
        val user = state.users.find(request.params[0]) ?: notFound()
        if (user !== me) apiError(403, "FORBIDDEN", "A user can delete only their own account")
        val userId = user["user_id"] as String
        state.users.remove(userId)
        state.tokens.revokeUser(userId)
        state.notifications.appInfos.remove(userId)
        Reply(200)
    }

    // force=true enables without a code; otherwise the code must be the activation code sent.
    route("GET", "/api/users/([^/:]+):enable") { request ->
        state.authorize(request)
        val user = state.users.find(request.params[0]) ?: notFound()
        val account = user["account"] as String
        if (request.query["force"]?.toBoolean() != true) {
            if (!state.pins.matches(account, Pins.ACTIVATE, request.query["code"])) {
                apiError(400, "BAD_REQUEST", "Invalid activation code")
            }
            state.pins.consume(account, Pins.ACTIVATE)
        }
        user["enabled"] = true
        Reply(200)
    }

    route("GET", "/prod/user/properties") { request ->
        val user = state.authorizeUser(request)
        Reply(200, state.users.properties[user["user_id"]] ?: emptyMap<String, Any?>())
    }
}
