package device.poll

import app.alexa.getErrorHandler
import app.device.ConnectionMode
import app.device.MqttBrokerManager
import app.model.DeviceData as ConnectionEvent
import app.model.DeviceState as ConnectionState
import protocol.RobotStatus
import app.mqtt.MqttCallback
import app.mqtt.MqttServiceClient
import app.mqtt.RobotMqttClient
import app.mqtt.ServiceListener
import com.dorrinia.android.common_models.moshi.DeviceMoshi
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Keeps this device's MQTT subscription and sends hello every 5 seconds, but only after the broker
 * registry reports FRANKFURT.
 */
class DeviceMonitor(private val device: DeviceMoshi, private val listener: WeakReference<DeviceMonitor.Listener>) : ServiceListener {

    interface Listener {
        fun onDisconnected()
    }

    private val subscriptions = CompositeDisposable()
    private var connection: RobotMqttClient? = null
    private var pollSubscription: Disposable? = null
    private var regionSubscription: Disposable? = null

    /**
     * Unlike pause(), this drops the client, so the next start() builds a new one.
     */
    fun release() {
        regionSubscription?.dispose()
        pollSubscription?.dispose()
        connection?.unsubscribe()
        connection = null
    }

    fun start() {
        if (connection == null) {
            connection = RobotMqttClient(WeakReference(MqttServiceClient.providers.getInstance()), WeakReference(this))
        }

        // Cancels any earlier poll so repeated start() calls never run two intervals at once.
        pollSubscription?.dispose()
        val deviceMonitor = WeakReference(this)
        // Only a weak reference is held, so the 5 second polling does not keep the monitor alive.
        val startPolling: () -> Unit = poll@{
            val client = deviceMonitor.get() ?: return@poll
            client.pollSubscription = Observable
                    .interval(5, TimeUnit.SECONDS, Schedulers.io())
                    .subscribeBy(onError = getErrorHandler(), onNext = {
                        // Renews a subscription lost with the connection; a no-op while subscribed.
                        deviceMonitor.get()?.run { connection?.subscribe(device.deviceId) }
                        deviceMonitor.get()?.connection?.hello()
                    })
                    .also { deviceMonitor.get()?.subscriptions?.add(it) }
        }

        // Acts once per start(). On FRANKFURT it subscribes, starts polling and disposes itself.
        // Other modes are ignored.
        regionSubscription = MqttBrokerManager.resolveBroker(ConnectionMode.FRANKFURT)
                .subscribeBy(onError = getErrorHandler(), onNext = {
                    if (it == ConnectionMode.FRANKFURT) {
                        connection?.subscribe(device.deviceId)
                        startPolling()
                        regionSubscription?.dispose()
                    }
                })
                .also { subscriptions.add(it) }
    }

    /**
     * Keeps the client so a later start() can reuse it.
     */
    fun pause() {
        regionSubscription?.dispose()
        pollSubscription?.dispose()
        connection?.unsubscribe()
    }

    override fun onStateChanged(connected: Boolean, service: MqttCallback) {
        // A lost subscription is renewed by the next poll; subscribing here while disconnected
        // fails at once and would call back into this method.
    }

    override fun onClientReady(data: ConnectionEvent) {
        when ((data as? RobotStatus)?.state) {
            // OFFLINE leaves the client in place. Any other state means the robot answers on this
            // broker: the client is dropped and the listener, if still alive, moves the device.
            ConnectionState.OFFLINE -> {}
            else -> {
                connection?.unsubscribe()
                connection = null
                listener.get()?.onDisconnected()
            }
        }
    }
}
