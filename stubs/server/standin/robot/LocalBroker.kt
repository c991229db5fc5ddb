// Stand-in for the cloud MQTT brokers (and the broker a robot runs on the LAN): Moquette, an MQTT
// 3.1.1 broker, started in this process on a free loopback port; compiled with the tests.
package standin.robot

import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Properties

/**
 * Plain TCP, anonymous clients allowed, nothing kept on disk. Netty runs on NIO, because the epoll
 * native library is missing on some machines (Arm).
 */
class LocalBroker {
    private var server: Server? = null
    var port: Int = 0
        private set

    /** tcp://127.0.0.1:<port> while started. */
    val uri: String
        get() = "tcp://127.0.0.1:$port"

    /**
     * On the given port, or on a free one for 0. A given port that a broker already serves (one a
     * test in another Robolectric sandbox of this JVM started) is used as it is: Moquette would
     * end the JVM on the failed bind.
     */
    fun start(port: Int = 0): LocalBroker {
        this.port = if (port != 0) port else ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        if (port != 0 && runCatching { ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).close() }.isFailure) return this
        val properties = Properties().apply {
            setProperty("host", "127.0.0.1")
            setProperty("port", this@LocalBroker.port.toString())
            setProperty("websocket_port", "disabled")
            setProperty("allow_anonymous", "true")
            setProperty("persistence_enabled", "false")
            setProperty("netty.epoll", "false")
            setProperty("telemetry_enabled", "false")
            // Each message goes out at once, not on the next flush timer.
            setProperty("immediate_buffer_flush", "true")
        }
        server = Server().apply { startServer(MemoryConfig(properties)) }
        return this
    }

    fun stop() {
        server?.stopServer()
        server = null
    }
}
