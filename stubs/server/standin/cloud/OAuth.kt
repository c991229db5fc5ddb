// Stand-in for the cloud REST service (portal, EU portal and functions host) that the app calls
// over HTTP; compiled with the tests. This file: OAuth tokens (password, client-credentials and
// refresh-token grants, revocation) and the bearer-token check of the other endpoints.
package standin.cloud

import java.util.Base64
import java.util.UUID

/** One login: an access token, its refresh token (none for a client token) and the user it is for. */
class Grant(val userId: String?, val refreshToken: String?, val scope: String) {
    var accessToken: String = newToken()
        private set
    var expiresAt: Long = 0
        private set

    fun renew(lifetimeSeconds: Long) {
        accessToken = newToken()
        expiresAt = System.currentTimeMillis() / 1000 + lifetimeSeconds
    }

    fun expiresIn(): Long = expiresAt - System.currentTimeMillis() / 1000

    private fun newToken() = UUID.randomUUID().toString()
}

class Tokens {
    private val byAccess = HashMap<String, Grant>()
    private val byRefresh = HashMap<String, Grant>()

    /** A user token (with a refresh token) for userId, or a client token when userId is null. */
    fun issue(userId: String?): Grant {
        val grant = Grant(userId, if (userId != null) UUID.randomUUID().toString() else null, SCOPE)
        grant.renew(ACCESS_LIFETIME)
        byAccess[grant.accessToken] = grant
        grant.refreshToken?.let { byRefresh[it] = grant }
        return grant
    }

    /** A new access token for the refresh token's grant; the old access token stops working. */
    fun refresh(refreshToken: String): Grant? {
        val grant = byRefresh[refreshToken] ?: return null
        byAccess.remove(grant.accessToken)
        grant.renew(ACCESS_LIFETIME)
        byAccess[grant.accessToken] = grant
        return grant
    }

    /** Ends the grant of an access or refresh token; false when the token is unknown. */
    fun revoke(token: String): Boolean {
        val grant = byAccess[token] ?: byRefresh[token] ?: return false
        byAccess.remove(grant.accessToken)
        grant.refreshToken?.let { byRefresh.remove(it) }
        return true
    }

    fun revokeUser(userId: String) {
        for (grant in (byAccess.values + byRefresh.values).filter { it.userId == userId }) {
            byAccess.remove(grant.accessToken)
            grant.refreshToken?.let { byRefresh.remove(it) }
        }
    }

    fun userIdOfRefreshToken(refreshToken: String): String? = byRefresh[refreshToken]?.userId

    /** The grant of a valid access token; an expired one is dropped. */
    fun find(accessToken: String): Grant? {
        val grant = byAccess[accessToken] ?: return null
        if (grant.expiresIn() <= 0) {
            byAccess.remove(accessToken)
            return null
        }
        return grant
    }

    companion object {
        const val SCOPE = "read write"

        /** Seconds an access token stays valid. */
        const val ACCESS_LIFETIME = 3600L
    }
}

/** The grant of the request's bearer token; 401 when it is missing, unknown, revoked or expired. */
fun CloudState.authorize(request: Request): Grant {
    val header = request.header("Authorization")
        ?: oauthError(401, "unauthorized", "Full authentication is required to access this resource")
    val scheme = header.substringBefore(' ')
    val token = header.substringAfter(' ', "").trim()
    if (!scheme.equals("bearer", ignoreCase = true) || token.isEmpty()) {
        oauthError(401, "unauthorized", "Full authentication is required to access this resource")
    }
    return tokens.find(token) ?: oauthError(401, "invalid_token", "Invalid access token: $token")
}

/** The user of the request's bearer token; 403 for a client token. */
fun CloudState.authorizeUser(request: Request): Map<String, Any?> {
    val userId = authorize(request).userId ?: apiError(403, "FORBIDDEN", "A user token is required")
    return users.find(userId) ?: oauthError(401, "invalid_token", "The user of this token no longer exists")
}

fun Router.oauthRoutes(state: CloudState) {
    route("POST", "/oauth/token") { request ->
        requireClient(request)
        val form = request.form()
        val grant = when (val type = form["grant_type"]) {
            "password" -> {
                val user = state.users.findByAccount(form["username"] ?: "")
                    ?: oauthError(401, "unauthorized", "User not found")
                if (user["enabled"] != true) oauthError(400, "invalid_grant", "User is disabled")
                if (user["password"] != form["password"]) oauthError(400, "invalid_grant", "Bad credentials")
                state.tokens.issue(user["user_id"] as String)
            }
            "client_credentials" -> state.tokens.issue(null)
            "refresh_token" -> {
                val refreshToken = form["refresh_token"] ?: ""
                val userId = state.tokens.userIdOfRefreshToken(refreshToken)
                if (userId == null || state.users.find(userId)?.get("enabled") != true) {
                    oauthError(400, "invalid_grant", "Invalid refresh token: $refreshToken")
                }
                state.tokens.refresh(refreshToken)!!
            }
            else -> oauthError(400, "unsupported_grant_type", "Unsupported grant type: $type")
        }
        Reply(200, mapOf(
            "access_token" to grant.accessToken,
            "token_type" to "bearer",
            "refresh_token" to grant.refreshToken,
            "expires_in" to grant.expiresIn(),
            "scope" to grant.scope
        ))
    }

    // Unknown tokens are answered like known ones (RFC 7009).
    route("POST", "/oauth/revoke") { request ->
        requireClient(request)
        state.tokens.revoke(request.form()["token"] ?: "")
        Reply(200)
    }
}

/** The token endpoints take the app's key and secret as HTTP Basic credentials; any pair is accepted. */
private fun requireClient(request: Request) {
    val header = request.header("Authorization") ?: ""
    val credentials = try {
        String(Base64.getDecoder().decode(header.substringAfter("Basic ", "")))
    } catch (e: IllegalArgumentException) {
        ""
    }
    if (!header.startsWith("Basic ") || !credentials.contains(':')) {
        oauthError(401, "unauthorized", "Full authentication is required to access this resource")
    }
}
