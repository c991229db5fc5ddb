/*
 * Wraps a Paho asynchronous MQTT client for use from Android's main thread. connect opens a TCP
 * session and reports the outcome to a weakly held ConnectionListener, after which subscribe,
 * publish and unsubscribe can succeed. Paho callbacks and the subscribe timeout hand their work to
 * the main looper, so state changes and listener calls from them run there. A successful subscribe
 * makes its MqttCallback the single receiver of incoming messages, delivery notices and connection
 * loss, until a matching unsubscribe or a later subscribe replaces it.
 */
package app.mqtt

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.dorrinia.android.mqttservice.MqttConnectionState
import java.io.File
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.MqttSecurityException
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence

class MqttClientImpl(val deviceId: UUID) : org.eclipse.paho.client.mqttv3.MqttCallback, MqttClient {
    private var client: MqttAsyncClient? = null
    /**
     * Paho and the Timer call back on their own threads, and their work is posted through this
     * handler to the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Moves from DISCONNECTED to CONNECTING in connect, then to CONNECTED or back to DISCONNECTED
     * on the connect result, on connection loss or on disconnect.
     */
    private var connectionState: MqttConnectionState = MqttConnectionState.DISCONNECTED
    private val timer: Timer = Timer()
    /**
     * Latest subscribe timeout, kept so disconnect can cancel it.
     */
    private var timeoutTask: TimerTask? = null
    /**
     * Held weakly so this client does not keep the caller alive; once it is collected, results are
     * silently dropped.
     */
    private var listenerRef: WeakReference<ConnectionListener?>? = null
    private var serviceRef: WeakReference<MqttCallback?>? = null
    /**
     * Topic of the last successful subscribe; unsubscribe clears serviceRef only for this topic.
     */
    private var serviceTopic: String? = null
    override fun subscribe(topic: String, qos: Int, service: MqttCallback) {
        // Fails synchronously, before any timer starts, when not connected or when no Paho client
        // exists.
        if (!isConnected()) {
            service.onSubscribeResult(false)
            return
        }
        client ?: run {
            service.onSubscribeResult(false)
            return
        }
        // Gives up on the subscription if the broker has not acknowledged it in time.
        val task = object : TimerTask() {
            override fun run() {
                mainHandler.post {
                    try {
                        client?.unsubscribe(topic)
                    } catch (e: Exception) {
                    }
                    service.onSubscribeResult(false)
                }
            }
        }
        timeoutTask = task
        // Five minutes: 5 * 60 * 1000 = 300000 ms.
        timer.schedule(task, 5 * 60 * 1000L)
        try {
            client?.subscribe(topic, qos, null, object : IMqttActionListener {
                override fun onSuccess(token: IMqttToken?) {
                    mainHandler.post {
                        // Cancelling first keeps the timeout from reporting a second, false result
                        // after success.
                        task.cancel()
                        service.onSubscribeResult(true)
                        // The last successful subscriber replaces any earlier one as receiver of
                        // messages and deliveries.
                        serviceRef = WeakReference(service)
                        serviceTopic = topic
                    }
                }

                override fun onFailure(token: IMqttToken?, exception: Throwable?) {
                    mainHandler.post {
                        task.cancel()
                        service.onSubscribeResult(false)
                    }
                }
            })
        } catch (e: Exception) {
            // Paho threw synchronously, so no action listener will run; stop the timer and report
            // failure here on the calling thread.
            task.cancel()
            service.onSubscribeResult(false)
        }
    }

    override fun unsubscribe(topic: String) {
        client ?: return
        try {
            client?.unsubscribe(topic, null, object : IMqttActionListener {
                override fun onSuccess(token: IMqttToken?) {
                    mainHandler.post {
                        // Clears the receiver only if this topic is the one it subscribed to;
                        // unsubscribing other topics leaves it in place.
                        if (serviceTopic == topic) serviceRef = null
                    }
                }

                override fun onFailure(token: IMqttToken?, exception: Throwable?) {}
            })
        } catch (e: Exception) {
        }
    }

    /**
     * Returns null when not connected, when no client exists or when Paho throws; otherwise
     * returns Paho's delivery token.
     */
    override fun publish(
        topic: String,
        payload: String,
        qos: Int,
        retained: Boolean,
        delegate: MqttCallback
    ): IMqttDeliveryToken? {
        if (!isConnected()) return null
        client ?: return null
        var token: IMqttDeliveryToken? = null
        try {
            // toByteArray encodes the payload as UTF-8; completion later arrives through
            // deliveryComplete and goes to the subscribed service.
            token = client?.publish(topic, payload.toByteArray(), qos, retained)
        } catch (e: Exception) {
        }
        return token
    }

    fun connect(
        context: Context, ip: String, port: Int, clientId: String,
        userName: String, pwd: String, listener: ConnectionListener
    ) {
        // A call while connecting or connected is ignored without notifying the listener.
        if (connectionState != MqttConnectionState.DISCONNECTED) return
        connectionState = MqttConnectionState.CONNECTING
        listenerRef = WeakReference(listener)
        // Persistence goes to the external files directory when available, else to the app-private
        // Cache directory; with neither, connect reports failure.
        val dir =
            context.getExternalFilesDir("Cache") ?: context.getDir(
                "Cache",
                Context.MODE_PRIVATE
            ) ?: run {
            listenerRef?.get()?.onConnectResult(false, this)
            return
        }

        // A clean session means the broker keeps no subscriptions from earlier sessions, so
        // callers must subscribe again after reconnecting.
        val options = MqttConnectOptions().apply {
            mqttVersion = MqttConnectOptions.MQTT_VERSION_3_1_1
            this.userName = "<mqtt-username>"
            this.password = "<mqtt-password>".toCharArray()
            isCleanSession = true
        }

        try {
            // Releases any previous client before a new one is created.
            this.client?.close()
            this.client = null

            val serverUri =
                "tcp://${if (ip.endsWith("/")) ip.replace("/", "") else ip}:$port"
            // A fresh random client id is used on every connect; registering this object routes
            // connection loss, arrivals and deliveries to the overrides below.
            client = MqttAsyncClient(
                serverUri, UUID.randomUUID().toString(), MqttDefaultFilePersistence(dir.absolutePath)
            ).apply {
                setCallback(this@MqttClientImpl)
            }

            client?.connect(options, null, object : IMqttActionListener {
                override fun onSuccess(iMqttToken: IMqttToken?) {
                    mainHandler.post {
                        connectionState = MqttConnectionState.CONNECTED
                        listenerRef?.get()?.onConnected(this@MqttClientImpl)
                    }
                }

                override fun onFailure(iMqttToken: IMqttToken?, throwable: Throwable?) {
                    mainHandler.post {
                        connectionState = MqttConnectionState.DISCONNECTED
                        // An MqttSecurityException, such as rejected credentials, is reported as
                        // an authentication failure.
                        listenerRef?.get()
                            ?.onConnectResult(throwable is MqttSecurityException, this@MqttClientImpl)
                    }
                }
            })
        } catch (e: Exception) {
            // Errors thrown before Paho accepts the request are reported on the calling thread,
            // not posted.
            connectionState = MqttConnectionState.DISCONNECTED
            listenerRef?.get()?.onConnectResult(false, this)
        }
    }

    fun disconnect() {
        // Disconnect and close are guarded separately so a failing disconnect still lets close
        // run.
        try {
            client?.disconnect()
        } catch (e: Exception) {
        }
        try {
            client?.close()
        } catch (e: Exception) {
        }
        client = null
        connectionState = MqttConnectionState.DISCONNECTED
        // Stops a pending subscribe timeout so it cannot report after the client is gone.
        timeoutTask?.cancel()
    }

    fun getState(): MqttConnectionState = connectionState

    /**
     * CONNECTING counts as not connected, so subscribe and publish refuse until the connect
     * succeeds.
     */
    fun isConnected(): Boolean = connectionState == MqttConnectionState.CONNECTED


    override fun connectionLost(cause: Throwable?) {
        mainHandler.post {
            handleConnectionFailure(cause)
        }
    }

    override fun messageArrived(topic: String?, message: MqttMessage?) {
        mainHandler.post { notifyMessage(topic, message) }
    }

    override fun deliveryComplete(token: IMqttDeliveryToken?) {
        mainHandler.post { notifyDelivered(token) }
    }

    private fun handleConnectionFailure(cause: Throwable?) {
        // Runs on the main thread after connectionLost; the listener learns whether the loss was a
        // security error, and the subscriber learns its subscription no longer holds.
        connectionState = MqttConnectionState.DISCONNECTED
        listenerRef?.get()?.onConnectResult(cause is MqttSecurityException, this)
        serviceRef?.get()?.onSubscribeResult(false)
    }

    private fun notifyMessage(topic: String?, message: MqttMessage?) {
        // A null topic or message is dropped; only the message reaches the subscriber, without its
        // topic.
        if (topic == null || message == null) return
        serviceRef?.get()?.onMessage(message)
    }

    private fun notifyDelivered(token: IMqttDeliveryToken?) {
        // A null token is dropped.
        if (token == null) return
        serviceRef?.get()?.onDelivered(token)
    }
}
