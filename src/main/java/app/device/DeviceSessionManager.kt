/*
 * Keeps one registry of device controllers and their MQTT client sessions, connecting them when
 * network discovery reports a device. Account devices live in devices and sessions, the single
 * local device in localDevices and localSessions, and connectedDevices records the discovered
 * address last used to connect. Discovery results enter onDeviceFound, which reuses or creates a
 * session and connects it with this manager as listener; onConnected then attaches the session to
 * the matching controller, while onConnectResult forgets the address and restarts discovery. A
 * found device is only connected after it has been registered, synced or added locally. The maps
 * are not synchronized; the Rx callbacks here run on the Android main thread.
 */
package app.device

import android.annotation.SuppressLint
import app.alexa.NetworkStatus
import app.config.NsdDiscovery as Core
import app.config.BonjourDevice as DeviceInfo
import app.logging.Logger
import app.mqtt.ConnectionListener
import app.mqtt.MqttClient
import app.mqtt.MqttClientImpl
import app.state.UserManager
import com.dorrinia.android.common_models.moshi.DeviceMoshi
import com.dorrinia.android.mqttservice.MqttConnectionState
import com.dorrinia.android.robohome.BaseApplication
import device.poll.DeviceManager
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.TimeUnit

@SuppressLint("DefaultLocale")
class DeviceSessionManager : Core.DeviceListener, ConnectionListener {

    companion object {
        /**
         * Renames the JVM getter so it does not clash with the explicit getInstance() below; lazy
         * creates the shared manager on first access, synchronized by default.
         */
        @get:JvmName("instance")
        val instance: DeviceSessionManager by lazy { DeviceSessionManager() }

        val shared: DeviceSessionManager get() = instance

        fun getInstance(): DeviceSessionManager = instance
    }

    /**
     * Controllers for account devices keyed by device UUID; only this class can replace the map,
     * but callers receive the mutable map itself.
     */
    var devices: MutableMap<UUID, DeviceController> = mutableMapOf()
        private set
    private val sessions: MutableMap<UUID, MqttClientImpl> = mutableMapOf()
    /**
     * Discovery info from the last connect attempt per device; onDeviceFound compares against it
     * to decide whether to connect again.
     */
    private val connectedDevices: MutableMap<UUID, DeviceInfo> = mutableMapOf()
    /**
     * Holds at most one entry, because addLocalDevice clears it before adding.
     */
    private val localDevices: MutableMap<UUID, DeviceController> = mutableMapOf()
    private val localSessions: MutableMap<UUID, MqttClientImpl> = mutableMapOf()
    private var networkSubscription: Disposable? = null
    private var reconnectSubscription: Disposable? = null

    init {
        // Registers for discovery callbacks through a weak reference, so the discovery object does
        // not keep this manager reachable.
        Core.instance.listener = WeakReference(this)
    }

    /**
     * Only remote sessions are removed and disconnected; local sessions are untouched and unknown
     * ids are skipped.
     */
    private fun removeSessions(devices: List<UUID>) {
        devices.forEach { device ->
            this.sessions.remove(device)?.also { it.disconnect() }
        }
    }

    override fun onDeviceFound(device: DeviceInfo) {
        // While broker authentication runs, discovery results are dropped entirely: no session is
        // created and no address is recorded.
        if (MqttBrokerManager.isAuthInProgress()) {
            // mqtt is disabled, nothing to connect
        } else {
            Logger.log("found device: ${device.deviceId}")
            Logger.log(
                "contain device: ${devices.containsKey(device.deviceId)}, ${
                    localDevices.containsKey(
                        device.deviceId
                    )
                }"
            )
            // Devices on the network with no registered remote or local controller are ignored.
            if (devices.containsKey(device.deviceId) || localDevices.containsKey(device.deviceId)) {
                // Without a secondary user id the method returns before any session is created or
                // reused.
                val userId = UserManager.secondaryUser.userId ?: run {
                    Logger.log("no user id")
                    return
                }
                // A remote session wins over a local one; a device with no session yet gets a new
                // one stored in sessions.
                val session = when {
                    sessions.containsKey(device.deviceId) -> sessions[device.deviceId]
                    localSessions.containsKey(device.deviceId) -> localSessions[device.deviceId]
                    else -> {
                        MqttClientImpl(device.deviceId).also {
                            sessions[device.deviceId] = it
                        }
                    }
                }
                // Connects again when no address is recorded, the reported IP differs from the
                // recorded one, or the session is not connected; a repeat discovery at the same IP
                // on a live session only logs.
                if (connectedDevices.containsKey(device.deviceId).not() || connectedDevices[device.deviceId]?.ip != device.ip || session?.isConnected() != true) {
                    connectedDevices[device.deviceId] = device
                    // Passing this as listener routes the outcome to onConnectResult and
                    // onConnected below.
                    session?.connect(
                        BaseApplication.getInstance(),
                        device.ip,
                        device.port,
                        device.deviceId.toString(),
                        userId,
                        device.deviceId.toString(),
                        this
                    )
                    Logger.log("session connect: ${device.deviceId}")
                } else {
                    Logger.log("device already connected")
                }
            }
        }
    }

    /**
     * The success flag is not checked: the recorded address is dropped and discovery restarted, so
     * the next onDeviceFound for this device calls connect again.
     */
    override fun onConnectResult(success: Boolean, session: MqttClient) {
        if (session is MqttClientImpl) {
            connectedDevices.remove(session.deviceId)
            scheduleReconnect()
        }
    }

    override fun onConnected(session: MqttClient) {
        if (session !is MqttClientImpl) {
            return
        }
        // The session must sit in the same group, remote or local, as the controller for its id;
        // sessions for removed devices fall through to null and return.
        val deviceController = when {
            sessions.containsKey(session.deviceId) && devices.containsKey(session.deviceId) -> {
                devices[session.deviceId]
            }

            localSessions.containsKey(session.deviceId) && localDevices.containsKey(session.deviceId) -> {
                localDevices[session.deviceId]
            }

            else -> null
        } ?: return

        // Attaches only if the session is still connected when the callback arrives.
        if (session.isConnected()) {
            deviceController.attachSession(session)
        }
    }

    /**
     * Replaces any previous local device, disconnecting its session; the new session is not
     * connected here and waits for discovery, which this method does not restart.
     */
    fun addLocalDevice(deviceInfo: DeviceMoshi): DeviceController {
        clearLocalDevices()
        val device = UUID.fromString(deviceInfo.deviceId)
        val deviceController = DeviceController(deviceInfo)
        localDevices[device] = deviceController
        MqttClientImpl(device).also {
            localSessions[device] = it
        }
        return deviceController
    }

    fun registerDevice(deviceInfo: DeviceMoshi, deviceController: DeviceController) {
        // deviceId must be a valid UUID string or fromString throws; the first controller
        // registered for an id is kept and repeat calls change nothing.
        val device = UUID.fromString(deviceInfo.deviceId) ?: return
        if (devices.containsKey(device)) return
        devices[device] = deviceController
        scheduleReconnect()
    }

    /**
     * Heartbeats are cancelled and controllers released before their remote sessions are
     * disconnected; local devices are cleared in between.
     */
    fun disconnectAll() {
        refreshDevices()
        devices.values.forEach { it.release() }
        devices.clear()
        clearLocalDevices()
        sessions.values.forEach { it.disconnect() }
        sessions.clear()
    }

    fun clearLocalDevices() {
        localSessions.values.forEach { session ->
            session.disconnect()
            if (connectedDevices.containsKey(session.deviceId)) {
                connectedDevices.remove(session.deviceId)
            }
        }
        localSessions.clear()
        localDevices.clear()
    }

    /**
     * Every controller gets the flag, but only resuming also drops the network observer,
     * disconnects and discards remote sessions, and stops discovery; onDeviceFound later creates
     * fresh sessions once discovery is started again.
     */
    fun setConnectionsPaused(paused: Boolean) {
        devices.values.forEach { it.setPaused(paused) }
        if (!paused) {
            networkSubscription?.dispose()
            sessions.values.forEach { it.disconnect() }
            Core.instance.stopDiscovery()
            sessions.clear()
        }
    }

    fun scheduleReconnect() {
        // Returns before disposing, so a restart already scheduled still fires.
        if (devices.isEmpty() && localDevices.isEmpty()) {
            return
        }
        Core.instance.stopDiscovery()
        // Disposing the pending timer collapses repeated calls: calls at 0 s and 1.5 s give one
        // discovery start at 3.5 s, started even if the timer errors.
        reconnectSubscription?.dispose()
        // restart discovery after a short delay
        reconnectSubscription = Single.just(0)
            .delay(2, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onSuccess = {
                    Core.instance.startDiscovery()
                },
                onError = {
                    Core.instance.startDiscovery()
                }
            )
    }

    /**
     * Looks only in devices, never in localDevices; returns null when the id is not registered.
     */
    fun findDeviceRef(deviceInfo: DeviceMoshi): WeakReference<DeviceController>? {
        val device = UUID.fromString(deviceInfo.deviceId) ?: return null
        return WeakReference(devices[device] ?: return null)
    }

    fun findDeviceRefById(deviceInfo: String): WeakReference<DeviceController>? {
        val device = UUID.fromString(deviceInfo) ?: return null
        return WeakReference(devices[device] ?: return null)
    }

    /**
     * Remote sessions are checked before local ones.
     */
    fun getSession(deviceId: UUID): MqttClientImpl? {
        return when {
            sessions.containsKey(deviceId) -> sessions[deviceId]
            localSessions.containsKey(deviceId) -> localSessions[deviceId]
            else -> null
        }
    }

    /**
     * Asks every controller to connect, reconnects recorded devices whose remote session is
     * DISCONNECTED, restarts discovery, and schedules another restart each time the network
     * reports online.
     */
    fun reconnectAll() {
        devices.values.forEach {
            it.connectMqtt()
        }
        connectedDevices.forEach { device ->
            Logger.log("reconnect local: ${device.key}")
            // Looks only in sessions, so recorded local devices are skipped; these reconnects pass
            // empty strings where onDeviceFound passes ids.
            if (sessions[device.key]?.getState() == MqttConnectionState.DISCONNECTED) {
                sessions[device.key]?.connect(
                    BaseApplication.getInstance(),
                    device.value.ip,
                    device.value.port,
                    device.key.toString(),
                    "",
                    "",
                    this
                )
            }
        }
        scheduleReconnect()
        // Only one network observer is kept; an error ends it silently.
        networkSubscription?.dispose()
        networkSubscription = NetworkStatus.observeOnline()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { },
                onNext = { connected ->
                    if (connected) {
                        scheduleReconnect()
                    }
                }
            )
    }

    /**
     * Its only effect is cancelHeartbeat on each controller; the result holds one Unit per
     * controller.
     */
    fun refreshDevices(): List<Unit> {
        return devices.values.map {
            it.cancelHeartbeat()
        }
    }

    /**
     * Updates an existing controller in place or adds a new one, without restarting discovery.
     */
    fun updateDevice(deviceInfo: DeviceMoshi) {
        if (devices.containsKey(UUID.fromString(deviceInfo.deviceId))) {
            devices[UUID.fromString(deviceInfo.deviceId)]?.updateDeviceInfo(deviceInfo)
        } else {
            val deviceController = DeviceController(deviceInfo)
            devices[UUID.fromString(deviceInfo.deviceId)] = deviceController
        }
    }

    /**
     * Makes devices match the list: with current A, B and list B, C, A is removed with its
     * session, B is updated and C is created.
     */
    fun syncDevices(deviceList: Array<DeviceMoshi>) {
        val currentDeviceIds = devices.keys.toList()
        val newDeviceIds = deviceList.map { UUID.fromString(it.deviceId) }
        val removedDeviceIds = currentDeviceIds.filterNot { it in newDeviceIds }
        val addedDeviceIds = deviceList.filter { UUID.fromString(it.deviceId) !in currentDeviceIds }
        removedDeviceIds.forEach { id ->
            devices.remove(id)
            if (connectedDevices.containsKey(id)) {
                connectedDevices.remove(id)
            }
        }
        removeSessions(removedDeviceIds)
        // Runs before new controllers are added, so those only get the info given to their
        // constructor.
        devices.forEach { (id, deviceController) ->
            deviceList.find { UUID.fromString(it.deviceId) == id }?.also { deviceInfo ->
                deviceController.updateDeviceInfo(deviceInfo)
            }
        }
        addedDeviceIds.forEach { deviceInfo ->
            val uuid = UUID.fromString(deviceInfo.deviceId)
            devices[uuid] = DeviceController(deviceInfo)
        }

        // Every controller, old or new, is marked offline here.
        devices.forEach {
            it.value.setOnline(false)
            // UUID.toString yields lowercase hex, so pendingIds must use that form to match.
            if (DeviceManager.getInstance().pendingIds.contains(it.key.toString())) {
                it.value.startNetworkMonitor()
            }
        }
        scheduleReconnect()
    }

    /**
     * Returns null if no remote controller had this id, otherwise Unit after release; localDevices
     * is untouched.
     */
    fun removeDevice(deviceId: String): Unit? {
        val id = UUID.fromString(deviceId)
        connectedDevices.remove(id)
        removeSessions(listOf(id))
        return devices.remove(id)?.release()
    }
}
