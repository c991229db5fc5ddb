/*
 * Wraps a Paho asynchronous MQTT client so callers can connect, subscribe, publish and unsubscribe
 * through listener callbacks. Paho calls back on its own threads, and each of those callbacks is
 * re-posted to the Android main looper before it touches connection state, the subscriber map or
 * the delivery tokens. A successful connect, which sets the state to CONNECTED, must come first,
 * because subscribe and publish fail at once otherwise. The connection listener and the per-topic
 * and per-publish delegates are held weakly, so a delegate that has been garbage-collected simply
 * receives nothing. Both disconnect and a lost connection drop all subscriptions and pending
 * delivery delegates.
 */
package app.mqtt

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.dorrinia.android.mqttservice.MqttConnectionState
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.MqttSecurityException
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

class MqttServiceClient(private val serverUri: String) : org.eclipse.paho.client.mqttv3.MqttCallback, MqttClient {

    private var mqttClient: MqttAsyncClient? = null
    private var connectToken: IMqttToken? = null
    /**
     * Holds only the most recently scheduled subscribe timeout, and this is the one that
     * disconnect cancels.
     */
    private var timeoutTask: TimerTask? = null
    /**
     * One timer thread serves every subscribe timeout, and its tasks post back to the main handler
     * instead of changing state on the timer thread.
     */
    private val timer = Timer()
    private var listener: WeakReference<ConnectionListener?>? = null
    /**
     * Maps a topic string to the single delegate that receives its messages; a later successful
     * subscribe to the same topic replaces the earlier delegate.
     */
    private val topicSubscribers = mutableMapOf<String, WeakReference<MqttCallback?>>()
    /**
     * Keyed by the token that publish returns, and an entry is removed when Paho reports that
     * delivery is complete.
     */
    private val tokenDelegates = mutableMapOf<IMqttDeliveryToken, WeakReference<MqttCallback>>()
    /**
     * Goes from DISCONNECTED to CONNECTING in connect, then to CONNECTED on success, and back to
     * DISCONNECTED on failure, on a lost connection or on disconnect.
     */
    private var connectionState = MqttConnectionState.DISCONNECTED
    private val mainHandler = Handler(Looper.getMainLooper())

    fun isConnecting(): Boolean = connectionState == MqttConnectionState.CONNECTING

    fun isConnected(): Boolean = connectionState == MqttConnectionState.CONNECTED

    /**
     * Runs on a Paho thread, so the work is posted to keep the subscriber map on the main thread.
     */
    override fun messageArrived(topic: String?, message: MqttMessage?) {
        mainHandler.post { deliverMessage(topic, message) }
    }

    override fun deliveryComplete(token: IMqttDeliveryToken?) {
        mainHandler.post { handleDeliveryComplete(token) }
    }

    override fun connectionLost(cause: Throwable?) {
        mainHandler.post { handleConnectionLost(cause) }
    }

    override fun subscribe(
        topic: String,
        qos: Int,
        delegate: MqttCallback,
    ) {
        // When there is no connection, failure is reported synchronously and no timeout is
        // scheduled.
        if (!isConnected() || mqttClient == null) {
            delegate.onSubscribeResult(false)
            return
        }

        // Gives up on the subscription if the broker does not answer within 30 seconds
        var timeoutTask: TimerTask? = null
        // Runs after 30 000 ms unless a broker reply cancels it first; the topic is then dropped
        // locally and on the broker, and the delegate gets false.
        timeoutTask = object : TimerTask() {
            override fun run() {
                mainHandler.post {
                    try {
                        mqttClient?.unsubscribe(topic)
                    } catch (e: Exception) {
                        // Ignored
                    }
                    topicSubscribers.remove(topic)
                    delegate.onSubscribeResult(false)
                }
            }
        }
        this@MqttServiceClient.timeoutTask = timeoutTask
        timer.schedule(timeoutTask, 30_000L)

        try {
            // The topic doubles as the user context, and a reply whose context is not this topic
            // is ignored, which leaves the timeout running.
            mqttClient?.subscribe(topic, qos, topic, object : IMqttActionListener {
                override fun onSuccess(token: IMqttToken?) {
                    mainHandler.post {
                        if (token?.userContext is String && token.userContext as String == topic) {
                            timeoutTask?.cancel()
                            // The delegate is registered only after the broker acknowledges, and
                            // from then on deliverMessage finds it here.
                            topicSubscribers[topic] = WeakReference(delegate)
                            delegate.onSubscribeResult(true)
                        }
                    }
                }

                override fun onFailure(token: IMqttToken?, exception: Throwable?) {
                    mainHandler.post {
                        if (token?.userContext is String && token.userContext as String == topic) {
                            timeoutTask?.cancel()
                            delegate.onSubscribeResult(false)
                        }
                    }
                }
            })
        } catch (e: Exception) {
            timeoutTask?.cancel()
            delegate.onSubscribeResult(false)
        }
    }

    override fun unsubscribe(topic: String) {
        val client = mqttClient ?: return
        // Topics that were never acknowledged, or that were already cleared, send no request to
        // the broker.
        if (!topicSubscribers.containsKey(topic)) return

        topicSubscribers.remove(topic)
        try {
            // The reply is discarded through EmptyCallback, because the local entry is already
            // gone.
            client.unsubscribe(topic, topic, EmptyCallback())
        } catch (e: Exception) {
            // Ignored
        }
    }

    override fun publish(
        topic: String,
        payload: String,
        qos: Int,
        retain: Boolean,
        delegate: MqttCallback,
    ): IMqttDeliveryToken? {
        // Returns null when there is no connection or when publish throws, and in that case the
        // delegate never hears back.
        if (!isConnected() || mqttClient == null) return null

        return try {
            val bytes = payload.toByteArray(Charsets.UTF_8)
            // The payload goes out as UTF-8, so "é" is sent as two bytes.
            val token = mqttClient!!.publish(topic, bytes, qos, retain)
            tokenDelegates[token] = WeakReference(delegate)
            token
        } catch (e: Exception) {
            null
        }
    }

    private class EmptyCallback : IMqttActionListener {
        override fun onSuccess(token: IMqttToken?) { /* no-op */ }
        override fun onFailure(token: IMqttToken?, exception: Throwable?) { /* no-op */ }
    }

    fun connect(
        context: Context,
        clientId: String,
        userName: String,
        pwd: String,
        listener: ConnectionListener,
    ) {
        // Repeated calls are ignored while connecting or connected, and the new listener is not
        // stored.
        if (connectionState == MqttConnectionState.CONNECTING || connectionState == MqttConnectionState.CONNECTED)
            return

        connectionState = MqttConnectionState.CONNECTING
        this.listener = WeakReference(listener)

        // Paho file persistence needs a directory: the app's external files dir is tried first,
        // and the private internal dir is used when the external one is unavailable.
        var cacheDir = context.getExternalFilesDir("Cache")
        cacheDir?.deleteOnExit()
        if (cacheDir == null) {
            cacheDir = context.getDir("Cache", Context.MODE_PRIVATE)
        }
        if (cacheDir == null) {
            this.listener?.get()?.onConnectResult(false, this)
            return
        }

        val options = MqttConnectOptions().apply {
            // Level 4 selects MQTT 3.1.1, and a clean session means the broker keeps no
            // subscriptions between connections.
            mqttVersion = 4
            this.userName = userName
            this.password = pwd.toCharArray()
            isCleanSession = true
        }

        try {
            // The previous client is closed before a new one is built, so only the current
            // instance calls back into this object.
            mqttClient?.close()
            mqttClient = null
            mqttClient = MqttAsyncClient(
                serverUri,
                clientId,
                MqttDefaultFilePersistence(cacheDir.absolutePath),
            ).apply { setCallback(this@MqttServiceClient) }

            connectToken = mqttClient?.connect(options, null, object : IMqttActionListener {
                override fun onSuccess(token: IMqttToken?) {
                    mainHandler.post {
                        // A client replaced since (disconnected while connecting) reports nothing.
                        if (token?.client !== mqttClient) return@post
                        connectionState = MqttConnectionState.CONNECTED
                        this@MqttServiceClient.listener?.get()?.onConnected(this@MqttServiceClient)
                    }
                }

                override fun onFailure(token: IMqttToken?, exception: Throwable?) {
                    mainHandler.post {
                        if (token?.client !== mqttClient) return@post
                        connectionState = MqttConnectionState.DISCONNECTED
                        // The first argument is true only when the failure is an
                        // MqttSecurityException, and false for every other failure.
                        this@MqttServiceClient.listener?.get()?.onConnectResult(
                            exception is MqttSecurityException,
                            this@MqttServiceClient,
                        )
                    }
                }
            })
        } catch (e: Exception) {
            // A "client already connected" reason code is treated as a successful connect.
            if (e is MqttException && e.reasonCode == MqttException.REASON_CODE_CLIENT_CONNECTED.toInt()) {
                connectionState = MqttConnectionState.CONNECTED
                this.listener?.get()?.onConnected(this)
            } else {
                connectionState = MqttConnectionState.DISCONNECTED
                this.listener?.get()?.onConnectResult(false, this)
            }
        }
    }

    /**
     * Each step runs even if an earlier one throws, so the client always ends up null and the
     * state DISCONNECTED.
     */
    fun disconnect() {
        try {
            mqttClient?.disconnect()
        } catch (e: Exception) {
        }
        try {
            mqttClient?.close()
        } catch (e: Exception) {
        }
        mqttClient = null
        connectionState = MqttConnectionState.DISCONNECTED
        // Only the last scheduled subscribe timeout is cancelled here.
        timeoutTask?.cancel()
        clearSubscriptions()
    }

    private fun clearSubscriptions() {
        // Every subscriber that is still reachable is told false before the maps are emptied,
        // while pending publish delegates get no callback at all.
        topicSubscribers.forEach { (_, value) -> value.get()?.onSubscribeResult(false) }
        topicSubscribers.clear()
        tokenDelegates.clear()
    }

    private fun handleConnectionLost(cause: Throwable?) {
        connectionState = MqttConnectionState.DISCONNECTED
        // Uses the same boolean as a connect failure: true only for an MqttSecurityException.
        listener?.get()?.onConnectResult(cause is MqttSecurityException, this)
        clearSubscriptions()
    }

    private fun deliverMessage(topic: String?, message: MqttMessage?) {
        if (topic == null || message == null) return
        // Lookup uses the exact string, so a message reaches a delegate only when its topic equals
        // the string that was passed to subscribe; messages with no live delegate are dropped.
        topicSubscribers[topic]?.get()?.onMessage(message)
    }

    private fun handleDeliveryComplete(token: IMqttDeliveryToken?) {
        if (token != null) {
            tokenDelegates[token]?.get()?.onDelivered(token)
        }
        // The entry is removed even when its delegate has been collected.
        tokenDelegates.remove(token)
    }

    companion object providers {
        /**
         * Both properties are lazy, but reading either one initializes ServerClients, which
         * creates both clients.
         */
        val legacyClient: MqttServiceClient by lazy { ServerClients.primaryClient }
        val frankfurtClient: MqttServiceClient by lazy { ServerClients.secondaryClient }

        /**
         * The Frankfurt client, the one a migrated user's devices are reached through.
         */
        fun getInstance(): MqttServiceClient = frankfurtClient
    }

    // The system property robohome.broker (a broker URI such as "tcp://127.0.0.1:1883") replaces
    // both brokers, e.g. with a local one.
    private object ServerClients {
        /**
         * Each is a separate client with its own state and connection, even when the property
         * gives both the same URI.
         */
        val primaryClient = MqttServiceClient(System.getProperty("robohome.broker") ?: "ssl://broker-a.example:8883")
        val secondaryClient = MqttServiceClient(System.getProperty("robohome.broker") ?: "ssl://broker-b.example:8883")
    }
}
