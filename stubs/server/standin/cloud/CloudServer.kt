// Stand-in for the cloud REST service (portal, EU portal and functions host) that the app calls
// over HTTP; compiled with the tests. This file: the HTTP server (the JDK's) and its start.
package standin.cloud

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Serves every endpoint at the root of one address, so the app's portal, EU portal and
 * functions host can all point at baseUrl.
 */
class CloudServer(val state: CloudState = CloudState()) {
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** http://127.0.0.1:<port>/ while started. */
    val baseUrl: String
        get() = "http://127.0.0.1:${server!!.address.port}/"

    /** Starts on the port, or on a free one for port 0. */
    fun start(port: Int = 0): CloudServer {
        val router = Router(state)
        router.oauthRoutes(state)
        router.userRoutes(state)
        router.verificationRoutes(state)
        router.notificationRoutes(state)
        router.messageRoutes(state)
        router.mobileAppRoutes(state)
        router.deviceRoutes(state)
        router.scheduleRoutes(state)
        router.taskRoutes(state)
        router.mapRoutes(state)
        router.deviceAccessRoutes(state)
        router.supplyRoutes(state)
        router.voiceRoutes(state)
        router.sharingRoutes(state)
        router.trialRoutes(state)
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/") { router.handle(it) }
        executor = Executors.newCachedThreadPool().also { http.executor = it }
        http.start()
        server = http
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    companion object {
        /** Usage: CloudServer [port]; prints the base URL and serves until the process ends. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = CloudServer().start(args.firstOrNull()?.toInt() ?: 0)
            println(server.baseUrl)
        }
    }
}
