/*
 * Drives the add-device flow for a robot: it connects over Bluetooth, sends Wi-Fi credentials
 * through a WifiProvisioner, then registers the robot with the cloud and syncs Alexa state.
 * startBind starts provisioning, runs startBinding and arms a 90-second timeout. A successful
 * device lookup fans out into session registration, a device info update, user linking and Alexa
 * token handling, each as its own Rx request collected in one CompositeDisposable. Provisioner
 * callbacks (onError, onScanResults, onSuccess) and the first device data in onDataReceived end
 * the attempt. The shared flag bindingActive makes sure only the first of timeout, error or data
 * received acts.
 */
package app.addnewdevice

import activity.BaseViewModel
import android.bluetooth.BluetoothDevice
import app.alexa.AlexaDiscoveryClient
import app.alexa.errorHandler
import app.cloud.CloudClient
import app.config.NsdDiscovery
import app.config.VendorConfig
import app.device.ConfigResult
import app.device.ConnectErrorCode
import app.device.DeviceCatalog
import app.device.DeviceController
import app.device.DeviceEventListener
import app.device.DeviceSessionManager
import app.device.IqModel
import app.device.ProvisionListener
import app.device.RobotCommand
import app.device.TaskResult
import app.device.WifiProvisioner
import app.region.RealmRegion
import app.state.UserManager
import app.logging.Logger
import com.dorrinia.android.common_models.moshi.DeviceMoshi
import com.dorrinia.android.common_models.utils.ComparisonResult
import com.dorrinia.android.robohome.BaseApplication
import com.tesla.android.vacuum.goog.R
import device.poll.DeviceManager
import java.lang.ref.WeakReference
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.TimeUnit
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import app.api.ApiError
import app.api.ApiErrorCode
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import app.version.VersionComparator
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import app.model.DeviceData
import retrofit2.HttpException as ApiException

/**
 * Handles Wi-Fi 配网 and final registration on cloud + mqtt.
 * 中文：配网核心逻辑，绑定主板时调用。
 */
class DeviceBinder : BaseViewModel(),
    ProvisionListener,
    DeviceEventListener {

    /**
     * Set to true when the cloud lookup in startBinding succeeds and false when it fails;
     * startBind resets it to null for each attempt.
     */
    private var bindResult: Boolean? = null
    /**
     * Reset to null by startBind and set to true when the provisioner reports success.
     */
    private var stopped: Boolean? = null
    /**
     * Cloud id of the device, set only after a successful lookup; unbindDevice does nothing while
     * it is null.
     */
    private var boundDeviceId: String? = null
    /**
     * Controller registered by attachDevice; the failure paths disconnect it and onDataReceived
     * hands it to the session manager.
     */
    private var connectedDevice: DeviceController? = null
    /**
     * Held weakly, so every callback goes through get() and is skipped once the UI is gone.
     */
    var listener: WeakReference<AddDeviceCallbacks>? = null
    /**
     * True from startBind until the first of timeout, lookup error, provisioner error or device
     * data. Each of those clears it so the others stop reporting.
     */
    private var bindingActive: Boolean = false
    /**
     * Only the 90-second bind timeout is stored here, so onDataReceived can cancel it alone
     * without clearing the other requests.
     */
    private var timeoutTask: Disposable? = null
    /**
     * Collects every request and timer; clearing it in onScanResults or release cancels all of
     * them together.
     */
    private val disposables = CompositeDisposable()
    /**
     * The provisioner is given only a weak reference to this binder.
     */
    private val bleManager = WifiProvisioner(WeakReference(this))

    /**
     * Register robot into all related services.
     * 中文：绑定成功后调用 API 更新信息 + AlexaToken。
     */
    private fun startBinding() {
        // Runs right after connectToWifi and reads the device info the provisioner already holds;
        // without an info object and a device id nothing can be looked up.
        val info = bleManager.deviceInfo
        val deviceId = info?.deviceId
        if (info == null || deviceId == null) {
            listener?.get()?.onBindFailed(ConnectErrorCode.DEVICE_DATA_LOSS)
            connectedDevice?.setConnected(false)
            bleManager.reset()
            return
        }

        val manufacturerId = info.manufacturerId
        val modelId = info.modelId
        // An id of 0 or -1 for either the manufacturer or the model rejects the device before any
        // network call.
        if (manufacturerId == 0 || manufacturerId == -1 ||
            modelId == 0 || modelId == -1
        ) {
            listener?.get()?.onBindFailed(ConnectErrorCode.INVALID_DEVICE_METADATA)
            connectedDevice?.setConnected(false)
            bleManager.reset()
            return
        }

        // Both the lookup client and the user choice depend on getApi, which is evaluated again on
        // every call. The error branch clears bindingActive, so the pending 90-second timeout does
        // not report a second failure.
        val disposable = getApi()
            .getDevice(deviceId.toString())
            .subscribeBy(onError = { error ->
                bindResult = false
                bindingActive = false
                when (error) {
                    is SocketTimeoutException -> {
                        // Cloud 网络超时 / GET device 报错
                        listener?.get()?.onBindFailed(ConnectErrorCode.API_REQUEST_FAILED)
                        connectedDevice?.setConnected(false)
                    }

                    is retrofit2.HttpException -> {
                        // Server error codes are mapped to the three failures the UI tells apart:
                        // bad device metadata, a required re-login, or a generic request failure.
                        val rawCode = ApiError(error).code
                        when (rawCode) {
                            ApiErrorCode.DEVICE_INFO_INSUFFICIENT,
                            ApiErrorCode.DEVICE_ACCESS_DENIED,
                            ApiErrorCode.DEVICE_UPDATE_CONFLICT ->
                                listener?.get()?.onBindFailed(ConnectErrorCode.INVALID_DEVICE_METADATA)

                            ApiErrorCode.NO_LOGIN_INFO,
                            ApiErrorCode.INVALID_REFRESH_TOKEN,
                            ApiErrorCode.INVALID_USER_ID ->
                                listener?.get()?.onBindFailed(ConnectErrorCode.REQUIRE_RELOGIN)

                            else -> listener?.get()?.onBindFailed(ConnectErrorCode.API_REQUEST_FAILED)
                        }
                        connectedDevice?.setConnected(false)
                    }

                    else -> {
                        listener?.get()?.onBindFailed(ConnectErrorCode.API_REQUEST_FAILED)
                        connectedDevice?.setConnected(false)
                    }
                }
            }) { moshi ->
                bindResult = true
                // attachDevice runs first, so connectedDevice is set before the later steps and
                // callbacks check isDefaultDevice on it.
                boundDeviceId = moshi.deviceId
                attachDevice(moshi)
                buildDeviceInfo(moshi)
                updateDeviceCurrentUser(deviceId, moshi)
                fetchUserProperties(moshi)
                // Uses the same user test as getApi, without the firmware check. A migrated
                // secondary user without a valid email gets the Frankfurt region, and everyone
                // else gets the legacy region.
                val currentRegion = if (!UserManager.secondaryUser.hasValidEmail() && UserManager.secondaryUser.migrated) RealmRegion.FrankfurtRegion else RealmRegion.LegacyRegion
                DeviceManager.instance.setPreferredEndpoint(deviceId.toString(), currentRegion, api = getApi())
            }
        disposables.add(disposable)
    }

    /**
     * Link cloud account with robot.
     * 中文：在服务器上添加设备用户关系。
     */
    private fun updateDeviceCurrentUser(deviceId: UUID, moshi: DeviceMoshi) {
        // Builds a partial property update. If the stored current-user id differs from the
        // signed-in one, it moves to the previous-user key. For example, a stored "OLD" with
        // current "new" writes previous "old" and current "new". A null current user writes only
        // the previous key.
        val currentUserId = UserManager.secondaryUser.userId
        val properties = mutableMapOf<String, String>()
        moshi.properties?.get("google_home_current_user_id")?.let { stored ->
            if (stored != currentUserId) {
                properties["google_home_previous_user_id"] = stored.lowercase()
            }
        }
        if (currentUserId != null) {
            properties["google_home_current_user_id"] = currentUserId.lowercase()
        }
        // Only the id and the properties are sent, and the response is ignored through
        // NoOpDeviceCallback.
        val updateMoshi = DeviceMoshi(deviceId = deviceId.toString(), properties = properties)
        val disposable = getApi()
            .updateDeviceProperties(deviceId.toString(), updateMoshi)
            .subscribeBy(onError = errorHandler, onSuccess = NoOpDeviceCallback)
        disposables.add(disposable)
    }

    /**
     * Applies the same test as getApi. For a migrated secondary user without a valid email, a
     * firmware version that compares ASCENDING to 4.0.0 keeps the secondary user, and any other
     * version picks the primary user. That second case is exactly when getApi returns the EU
     * client. When no version is known, the secondary user is kept.
     */
    private fun resolveUser(): UserManager {
        val manager = UserManager
        if (!manager.secondaryUser.hasValidEmail() && manager.secondaryUser.migrated) {
            val version = bleManager.deviceInfo?.softwareVersion ?: return manager.secondaryUser
            return if (
                VersionComparator.compare(version, "4.0.0") == ComparisonResult.ASCENDING
            ) {
                manager.secondaryUser
            } else {
                manager.primaryUser
            }
        }
        return manager.secondaryUser
    }

    /**
     * Falls back to the default client when no software version is known yet, so the choice can
     * change once device info arrives.
     */
    private fun getApi() : CloudClient {
        val manager = UserManager
        if (!manager.secondaryUser.hasValidEmail() && manager.secondaryUser.migrated) {
            val version = bleManager.deviceInfo?.softwareVersion ?: return CloudClient.getInstance()
            return if (
                VersionComparator.compare(version, "4.0.0") != ComparisonResult.ASCENDING
            ) {
                CloudClient.getEuInstance()
            } else {
                CloudClient.getInstance()
            }
        }
        return CloudClient.getInstance()
    }

    /** Remove user-device mapping when binding failed. 中文：失败时清除关系。 */
    private fun unbindDevice() {
        // Needs both a bound id and a user id. The user is resolved the same way as the client, so
        // the removal goes to the account that was linked.
        val uuid = boundDeviceId ?: return
        val user = resolveUser().userId ?: return
        val manager = DeviceSessionManager.instance
        // If the session manager already holds this device, the mapping is left in place.
        if (manager.findDeviceRefById(uuid) != null) {
            return
        }
        val deviceManager = DeviceManager.instance
        // Undoes the id tracking that attachDevice adds when the EU client is in use.
        if (deviceManager.ids.contains(uuid)) {
            deviceManager.ids.remove(uuid)
        }
        val disposable = getApi()
            .removeDeviceUser(uuid, user)
            .subscribeBy(onError = errorHandler)
        disposables.add(disposable)
    }

    /**
     * Fetch stored Alexa token and sync if mismatched.
     * 中文：token 比对，不一致时重新发报告。
     */
    private fun fetchUserProperties(moshi: DeviceMoshi) {
        // User properties are always read from the EU client, whatever getApi would choose.
        val disposable = CloudClient.getEuInstance()
            .getUserProperties()
            .subscribeBy(onError = errorHandler) { response ->
                val refreshToken = response.alexaToken
                val storedToken = moshi.properties?.get("alexa_refreash_token")
                // A token stored on the device that differs from the account's token triggers a
                // delete report to Alexa under the stored token.
                if (storedToken != null && storedToken != refreshToken) {
                    syncAlexaToken(moshi, storedToken)
                }
                // Only the default device gets the account token written to its properties. The
                // updated device returned by that request then drives bindAlexaToken.
                if (refreshToken != null && connectedDevice?.isDefaultDevice() == true) {
                    val properties = mutableMapOf<String, String>()
                    properties["alexa_refreash_token"] = refreshToken
                    val updateMoshi =
                        DeviceMoshi(deviceId = moshi.deviceId, properties = properties)
                    val requestDisposable = getApi()
                        .updateDeviceProperties(moshi.deviceId, updateMoshi)
                        .subscribeBy(onError = errorHandler) { result ->
                            bindAlexaToken(result)
                        }
                    disposables.add(requestDisposable)
                }
            }
        disposables.add(disposable)
    }

    /** Send Alexa delete report with the stored token. 中文：用旧 token 清除 Alexa 上的设备。 */
    private fun syncAlexaToken(device: DeviceMoshi, token: String) {
        // Runs on the io scheduler. The first map exchanges the refresh token for an access token,
        // and the second sends the delete report for this device.
        val disposable = Single.just(token)
            .subscribeOn(Schedulers.io())
            .map {
                AlexaDiscoveryClient.requestAccessToken(it)
            }
            .map {
                AlexaDiscoveryClient.sendDeleteReport(device.deviceId)
            }
            .subscribeBy(onError = errorHandler) {
                // Runs only for the default device and passes just the property key to the cloud
                // client.
                if (connectedDevice?.isDefaultDevice() == true) {
                    getApi().updateDeviceProperty(device.deviceId, "alexa_refreash_token")
                }
            }
        disposables.add(disposable)
    }

    /**
     * Compose device info for API update.
     * 中文：拼装上报到云的设备信息（型号 / 固件版本）。
     */
    private fun buildDeviceInfo(moshi: DeviceMoshi) {
        // Without provisioner info there is no model or version data, so no update is sent.
        val info = bleManager.deviceInfo ?: return
        val uuid = moshi.deviceId
        var name = DeviceSessionManager.instance.findDeviceRef(moshi)?.get()
            ?.device?.deviceName
        // A device the session manager doesn't know yet gets the localized default vacuum name.
        if (name == null) {
            name = BaseApplication.globalContext.getString(R.string.activity_device_center_default_vacuum_name)
        }
        // For this vendor a model suffix is appended. The IQ500 model id gives " iQ500", and any
        // other id gives " iQ600". For example, a default name "Robot" with another model becomes
        // "Robot iQ600".
        if (VendorConfig.instance.isTesla) {
            name += if (moshi.modelId == IqModel.IQ500.id) " iQ500" else " iQ600"
        }
        val updated = DeviceMoshi(
            deviceId = uuid,
            deviceName = name,
            manufacturerId = info.manufacturerId,
            modelId = info.modelId,
            hardwareVersion = info.hardwareVersion,
            softwareVersion = info.softwareVersion
        )
        // The updated device returned by the server is passed on to refreshAlexaDevice.
        val disposable = getApi()
            .updateDevice(uuid, updated)
            .subscribeBy(onError = errorHandler) {
                refreshAlexaDevice(it)
            }
        disposables.add(disposable)
    }

    /** Register controller & mqtt. 中文：在 Session 中注册控制器并同步 mqtt。 */
    private fun attachDevice(moshi: DeviceMoshi) {
        // Reuses an existing controller for the device or adds a local one, so a repeated bind
        // doesn't create a duplicate.
        val manager = DeviceSessionManager.instance
        var controller = manager.findDeviceRef(moshi)?.get()
        if (controller == null) {
            controller = manager.addLocalDevice(moshi)
        }
        // Compares the chosen client with the EU instance; only then is the id tracked in
        // DeviceManager, and unbindDevice later removes it.
        if (getApi() == CloudClient.getEuInstance()) {
            val deviceManager = DeviceManager.instance
            if (!deviceManager.ids.contains(moshi.deviceId)) {
                deviceManager.ids.add(moshi.deviceId)
            }
        }
        // The session is activated and MQTT connected before the controller is marked connected
        // and reconnects are scheduled.
        controller.setSessionActive(true)
        controller.connectMqtt()
        controller.setConnected(true)
        manager.scheduleReconnect()
        // Sets this binder as the controller's view through a weak reference, so the controller
        // does not keep it alive.
        controller.view = WeakReference(this)
        connectedDevice = controller
    }

    /** Send access token report to Alexa. 中文：调用 AlexaDiscoveryClient 上报。 */
    private fun bindAlexaToken(device: DeviceMoshi) {
        val disposable = Single.just(device.properties?.get("alexa_refreash_token")!!)
            .subscribeOn(Schedulers.io())
            .map {
                AlexaDiscoveryClient.requestAccessToken(it)
            }
            .map {
                AlexaDiscoveryClient.sendAddOrUpdateReport(device.deviceId, device.deviceName!!)
            }
            .subscribeBy(
                onError = errorHandler,
                onSuccess = NoOpTokenCallback
            )
        disposables.add(disposable)
    }

    /** Send Alexa add/update report after device update. 中文：上报设备信息到 Alexa。 */
    private fun refreshAlexaDevice(model: DeviceMoshi) {
        // The token comes from the device's properties, then from the Alexa client's stored
        // refresh token; if neither exists, no report is sent.
        val token = model.properties?.get("alexa_refreash_token")
            ?: AlexaDiscoveryClient.findRefreshToken() ?: return

        val disposable = Single.just(token)
            .subscribeOn(Schedulers.io())
            .map {
                AlexaDiscoveryClient.requestAccessToken(it)
            }
            .map {
                AlexaDiscoveryClient.sendAddOrUpdateReport(model.deviceId, model.deviceName!!)
            }
            .subscribeBy(
                onError = errorHandler,
                onSuccess = NoOpModelCallback
            )
        disposables.add(disposable)
    }

    /** Called from UI to start Wi-Fi flow. 中文：UI 调用此方法开始配网。 */
    fun startBind(name: String, password: String?) {
        // Clears the state of any previous attempt before starting, so old results can't leak into
        // this one.
        bindResult = null
        stopped = null
        boundDeviceId = null
        connectedDevice = null
        bindingActive = true
        bleManager.connectToWifi(name, password)
        startBinding()
        // The timer emits 0L after 90 seconds. An error is turned into -1L, which the handler
        // ignores. A real timeout while binding is still active reports BIND_TIMEOUT and removes
        // the user mapping.
        timeoutTask = Observable.timer(90L, TimeUnit.SECONDS, Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorResumeNext { _: Throwable -> Observable.just(-1L) }
            .subscribeBy(onNext = { value ->
                if (bindingActive) {
                    if (value != -1L) {
                        listener?.get()?.onBindFailed(ConnectErrorCode.BIND_TIMEOUT)
                        connectedDevice?.setConnected(false)
                        bindingActive = false
                        unbindDevice()
                    }
                }
            })
            .also { disposables.add(it) }
    }

    /** Connect to bluetooth device. 中文：BLE 连接。 */
    fun connectBluetoothDevice(device: BluetoothDevice) {
        // Logs whether the weak listener has already been cleared.
        Logger.log("listener is null: ${listener?.get() == null}")
        bleManager.connect(device)
        // This 60-second timer is not kept in timeoutTask. It is cancelled only when disposables
        // is cleared, which happens on the Wi-Fi scan results or on release. If it fires first,
        // the provisioner is reset and INVALID_DEVICE is reported.
        Observable.timer(60L, TimeUnit.SECONDS, Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorResumeNext { _: Throwable -> Observable.just(-1L) }
            .subscribeBy(onNext = { value ->
                if (value != -1L) {
                    bleManager.reset()
                    listener?.get()?.onBindFailed(ConnectErrorCode.INVALID_DEVICE)
                    connectedDevice?.setConnected(false)
                }
            })
            .also { disposables.add(it) }
    }

    /** Release resources. 中文：释放资源。 */
    override fun release() {
        // Resets Bluetooth, cancels all pending requests and timers, stops NSD discovery and drops
        // local devices.
        bleManager.reset()
        disposables.clear()
        NsdDiscovery.instance.stopDiscovery()
        DeviceSessionManager.instance.clearLocalDevices()
    }

    /** Whether device supports 5G Wi-Fi. 中文：检测是否支持 5G 配网。 */
    fun supports5GWifi(): Boolean {
        // Missing info or a null manufacturer or model id gives false instead of a catalog lookup.
        val info = bleManager.deviceInfo ?: return false
        val manufacturer = info.manufacturerId ?: return false
        val model = info.modelId ?: return false
        return DeviceCatalog.instance.supportsFeature(
            RobotCommand.SUPPORT_5G_WIFI,
            manufacturer,
            model
        )
    }

    // ProvisionListener
    /** Wi-Fi failure callback. 中文：配网失败回调。 */
    override fun onError(reason: ConnectErrorCode) {
        // Follows the same teardown as the timeout and also clears bindingActive, so the timer
        // stays silent afterwards.
        listener?.get()?.onBindFailed(reason)
        connectedDevice?.setConnected(false)
        bindingActive = false
        unbindDevice()
    }

    /** Wi-Fi list received. 中文：收到 Wi-Fi 列表。 */
    override fun onScanResults(results: List<String>) {
        // Clearing here cancels the 60-second connect timer from connectBluetoothDevice, and
        // everything else pending, before the list is handed to the UI.
        disposables.clear()
        listener?.get()?.onWifiListReady(results)
    }

    override fun onSuccess() {
        // Marks provisioning as finished and asks the session manager to schedule reconnects.
        stopped = true
        DeviceSessionManager.instance.scheduleReconnect()
    }

    override fun onStateChanged(status: Boolean) {
        // no ops
    }

    // DeviceEventListener
    /** Received machine data during wizard. 中文：主板返回数据，用于确认连接。 */
    override fun onDataReceived(data: DeviceData) {
        // Data that arrives after the attempt has ended, or before it started, is ignored.
        if (!bindingActive) {
            return
        }
        listener?.get()?.onScanDone()
        // The local controller is disconnected and then registered with the session manager under
        // its device.
        connectedDevice?.apply {
            setConnected(false)
            DeviceSessionManager.instance.registerDevice(device, this)
        }
        // Cancels only the bind timeout; the other requests in disposables keep running.
        timeoutTask?.dispose()
        bindingActive = false
        NsdDiscovery.instance.stopDiscovery()
        DeviceSessionManager.instance.clearLocalDevices()
    }

    /**
     * Forwards to the DeviceEventListener default implementation.
     */
    override fun onConnectResult(result: TaskResult, taskId: String) {
        super<DeviceEventListener>.onConnectResult(result, taskId)
    }

    /**
     * Forwards to the DeviceEventListener default implementation.
     */
    override fun onDeviceResult(result: ConfigResult, taskId: String) {
        super<DeviceEventListener>.onDeviceResult(result, taskId)
    }

}
