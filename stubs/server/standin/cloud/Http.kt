// Stand-in for the cloud REST service (portal, EU portal and functions host) that the app calls
// over HTTP; compiled with the tests. This file: routing, requests, replies and error bodies.
package standin.cloud

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import java.io.IOException
import java.net.URLDecoder

/** One HTTP request; params are the groups of the route's path pattern. */
class Request(private val exchange: HttpExchange, val params: List<String>) {
    val query: Map<String, String> = decodePairs(exchange.requestURI.rawQuery)
    val body: String = exchange.requestBody.readBytes().toString(Charsets.UTF_8)

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    /** The body as application/x-www-form-urlencoded fields. */
    fun form(): Map<String, String> = decodePairs(body)

    /** The body as a JSON object. */
    fun json(): Map<String, Any?> = Json.parseObject(body)

    /** http://host:port of this server, as the client reached it. */
    fun origin(): String = "http://" + (header("Host") ?: exchange.localAddress.let { "${it.hostString}:${it.port}" })

    private fun decodePairs(text: String?): Map<String, String> {
        if (text.isNullOrEmpty()) return emptyMap()
        return text.split('&').filter { it.isNotEmpty() }.associate {
            val name = it.substringBefore('=')
            val value = it.substringAfter('=', "")
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
    }
}

/** A reply: body null (empty), a ByteArray, or anything Json.write takes. */
class Reply(val status: Int, val body: Any? = null, val headers: Map<String, String> = emptyMap())

/** Thrown by handlers; the router answers with its status and JSON body. */
class Refusal(val status: Int, val body: Map<String, Any?>) : RuntimeException(body.toString())

/** The error body of the REST endpoints: {code, type, message}; code is the HTTP status unless given. */
fun apiError(status: Int, type: String, message: String, code: Int = status): Nothing =
    throw Refusal(status, mapOf("code" to code, "type" to type, "message" to message))

/** The error body of the OAuth endpoints and of token checks: {error, error_description}. */
fun oauthError(status: Int, error: String, description: String): Nothing =
    throw Refusal(status, mapOf("error" to error, "error_description" to description))

/**
 * Codes sent in the "code" field of 400 bodies where the app tells errors apart by that field.
 * The app's ApiErrorCode raw values for the same names must equal these. A wrong code sent by
 * e-mail (activation, password reset by e-mail) is a plain 400; only SMS pins carry INVALID_PIN.
 */
object BodyCodes {
    const val INVALID_PIN = 468
}

object Json {
    private val adapter = Moshi.Builder().build().adapter(Any::class.java)

    fun parseObject(text: String): Map<String, Any?> {
        val value = try {
            if (text.isBlank()) null else adapter.fromJson(text)
        } catch (e: IOException) {
            null
        } catch (e: JsonDataException) {
            null
        }
        @Suppress("UNCHECKED_CAST")
        return value as? Map<String, Any?> ?: apiError(400, "BAD_REQUEST", "A JSON object body is required")
    }

    fun write(value: Any?): String = adapter.toJson(value)
}

/** Routes requests by method and path pattern; handlers run one at a time, under the lock. */
class Router(private val lock: Any) {
    private class Route(val method: String, val pattern: Regex, val handler: (Request) -> Reply)

    private val routes = mutableListOf<Route>()

    fun route(method: String, pattern: String, handler: (Request) -> Reply) {
        routes += Route(method, Regex(pattern), handler)
    }

    fun handle(exchange: HttpExchange) {
        val reply = try {
            val path = exchange.requestURI.path
            val matching = routes.filter { it.pattern.matches(path) }
            if (matching.isEmpty()) apiError(404, "NOT_FOUND", "No resource at $path")
            val route = matching.firstOrNull { it.method == exchange.requestMethod }
                ?: apiError(405, "METHOD_NOT_ALLOWED", "${exchange.requestMethod} is not supported at $path")
            val request = Request(exchange, route.pattern.matchEntire(path)!!.groupValues.drop(1))
            synchronized(lock) { route.handler(request) }
        } catch (e: Refusal) {
            Reply(e.status, e.body)
        } catch (e: Exception) {
            Reply(500, mapOf("code" to 500, "type" to "INTERNAL_SERVER_ERROR", "message" to e.toString()))
        }
        send(exchange, reply)
    }

    private fun send(exchange: HttpExchange, reply: Reply) {
        val bytes = when (val body = reply.body) {
            null -> ByteArray(0)
            is ByteArray -> body
            else -> Json.write(body).toByteArray(Charsets.UTF_8)
        }
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
        if (reply.body != null && reply.body !is ByteArray) {
            exchange.responseHeaders.set("Content-Type", "application/json;charset=UTF-8")
        }
        if (bytes.isEmpty() || exchange.requestMethod == "HEAD") {
            exchange.sendResponseHeaders(reply.status, -1)
        } else {
            exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
        exchange.close()
    }
}
