/*
 * Keeps one bound robot's status ready for a control screen and turns button presses into
 * controller commands. bindDevice reuses or registers a DeviceController in DeviceSessionManager,
 * holds it weakly and sets this presenter as its listener. It then builds a status line, copies
 * area, time and battery from the controller's store into local subjects, and maps each state into
 * a button label. refreshControlState uses the same state groups to choose start, pause or resume.
 * bindDevice must run before the getters hold device data, and unbindDevice stops updates but
 * leaves the last values in the subjects.
 */
package app.devicecontrol

import app.device.DeviceCatalog
import app.device.DeviceController
import app.device.DeviceEventListener
import app.device.DeviceSessionManager
import app.device.ConfigResult
import app.device.ModelFamily
import app.device.TaskResult
import app.feedback.DateUtils
import app.shortcut.ShortcutOperation
import app.shortcut.ShortcutRegistry
import app.state.UserManager
import activity.ActivityStack
import com.dorrinia.android.common_models.moshi.DeviceMoshi
import com.dorrinia.android.robohome.BaseApplication
import com.tesla.android.vacuum.goog.R
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import app.model.DeviceData as DeviceEvent
import app.model.DeviceState
import app.model.EventType
import protocol.SweepMopMode as SweepMopModeEvent
import java.lang.ref.WeakReference

class DeviceControlPresenter : DeviceEventListener {

    /**
     * Held weakly because DeviceSessionManager keeps the controller. Every use therefore goes
     * through get()?. and does nothing once the controller has been collected or unbound.
     */
    private var presenterRef: WeakReference<DeviceController>? = null
    /**
     * Each BehaviorSubject starts with a default value, so a new subscriber gets a value at once.
     * The subjects are never completed and are shared across rebinds.
     */
    private val statusText = BehaviorSubject.createDefault("")
    private val area = BehaviorSubject.createDefault(0)
    private val time = BehaviorSubject.createDefault(0)
    private val battery = BehaviorSubject.createDefault(0)
    private val deviceState = BehaviorSubject.createDefault(DeviceState.OFFLINE)
    /**
     * Seeded with the clean label right after creation, which has the same effect as a default
     * value.
     */
    private val buttonText: BehaviorSubject<Int> =
        BehaviorSubject.create<Int>().also {
            it.onNext(R.string.activity_device_control_button_clean)
        }
    private var device: DeviceMoshi? = null
    private var session: ModelFamily? = null
    /**
     * Holds the store and state subscriptions made in bindDevice. It is emptied with clear()
     * rather than dispose(), so the same container can be used again on the next bind.
     */
    private val disposables = CompositeDisposable()

    fun bindDevice(device: DeviceMoshi) {
        // Dropped first so that subscriptions to a previously bound device stop pushing its values
        // into the shared subjects.
        disposables.clear()
        this.device = device
        this.session =
            DeviceCatalog.instance.getProductLine(device.manufacturerId, device.modelId)

        // Reuses a controller already registered for this device, so several screens share one
        // connection. Otherwise it creates a controller and registers it before use.
        if (DeviceSessionManager.getInstance().findDeviceRef(device) != null) {
            presenterRef = DeviceSessionManager.getInstance().findDeviceRef(device)
        } else {
            val controller = DeviceController(device)
            presenterRef = WeakReference(controller)
            DeviceSessionManager.getInstance().registerDevice(
                device,
                controller
            )
        }
        // The controller gets this presenter only through a weak reference.
        presenterRef?.get()?.setView(WeakReference<DeviceEventListener>(this))

        val currentAccount: UserManager
        // New-gen devices are checked against the account on the default instance (primary), all
        // others against the Frankfurt one (secondary), as getConnectionType pairs them.
        if (presenterRef?.get()?.isNewGenDevice() == true) {
            currentAccount = UserManager.primaryUser
        } else {
            currentAccount = UserManager.secondaryUser
        }

        // Trial status takes precedence over the ownership check. The permission text is the view
        // text only when the first authority is exactly "VIEW". For a null list or any other value
        // it is the operate text.
        if (device.isTrial == true) {
            val appliedTime = DateUtils.isoToTime(device.expiration)
            val permission: String?
            if (device.authorities?.get(0) == "VIEW") {
                permission = BaseApplication.getInstance()
                    .getString(R.string.activity_random_try_text_permission_view)
            } else {
                permission = BaseApplication.getInstance()
                    .getString(R.string.activity_random_try_text_permission_operate)
            }
            // The format string receives the permission text first and then the converted expiry
            // time.
            statusText.onNext(
                String.format(
                    BaseApplication.getInstance()
                        .getString(R.string.activity_device_center_text_trial_device),
                    permission,
                    appliedTime
                )
            )
        } else if (device.ownerId?.lowercase() != currentAccount.userId?.lowercase()) {
            statusText.onNext(
                String.format(
                    BaseApplication.getInstance()
                        .getString(R.string.activity_device_center_text_share_from),
                    device.ownerNickname
                )
            )
        } else {
            // An empty string is pushed explicitly so a shared or trial label left from a
            // previously bound device does not remain.
            statusText.onNext("")
        }

        // The store's current values, when present, are copied synchronously. The observeOn
        // subscriptions below deliver later on the main thread, so without this the subjects would
        // briefly show the old or default numbers. Null values are skipped.
        presenterRef?.get()?.let { presenter ->
            presenter
                .getDeviceStore()
                .area
                .value
                ?.let {
                    area.onNext(it)
                }
            presenter
                .getDeviceStore()
                .time
                .value
                ?.let {
                    time.onNext(it)
                }
            presenter
                .getDeviceStore()
                .battery
                .value
                ?.let {
                    battery.onNext(it)
                }

            // Store updates are moved to the main thread before they reach the UI-facing subjects.
            disposables.add(
                presenter
                    .getDeviceStore()
                    .area
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy {
                        area.onNext(it)
                    }
            )
            disposables.add(
                presenter
                    .getDeviceStore()
                    .time
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy {
                        time.onNext(it)
                    }
            )
            disposables.add(
                presenter
                    .getDeviceStore()
                    .battery
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy {
                        battery.onNext(it)
                    }
            )
            disposables.add(
                presenter
                    .getStateSubject()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy {
                        // The raw state is forwarded unchanged. Null is treated as OFFLINE only
                        // when choosing the button label.
                        deviceState.onNext(it)
                        val state = it ?: DeviceState.OFFLINE
                        // The grouping maps states to labels. For example, SWEEPING gives pause,
                        // REGION_SWEEP_PAUSED gives resume and CHARGING gives clean. States
                        // outside the listed groups keep the current label.
                        when (state) {
                            // UnSweeping
                            DeviceState.IDLE,
                            DeviceState.ONLINE,
                            DeviceState.OFFLINE,
                            DeviceState.FIRMWARE_UPDATING,
                            DeviceState.SPEECH_UPDATING,
                            DeviceState.CHARGING,
                            DeviceState.BATTERY_FULL,
                            DeviceState.BACK_TO_CHARGE,
                            DeviceState.BACK_HOME,
                            DeviceState.RECOVER_LOCALIZATION,
                            DeviceState.MANUAL_MOVE,
                            DeviceState.UNKNOWN,
                            DeviceState.BACK_HOME_PAUSED,
                            DeviceState.CONNECTING,
                            -> {
                                buttonText.onNext(R.string.activity_device_control_button_clean)
                            }

                            // Sweeping
                            DeviceState.CHARGING_FOR_SWEEP,
                            DeviceState.SWEEPING,
                            DeviceState.SWEEP_SPOT,
                            DeviceState.REGION_SWEEP,
                            DeviceState.SMART_SWEEP,
                            DeviceState.DRAWING_SWEEP,
                            DeviceState.AUTO_EXPLORING,
                            DeviceState.EDGE_SWEEPING,
                            -> {
                                buttonText.onNext(R.string.activity_device_control_button_pause)
                            }

                            // SweeingPaused
                            DeviceState.SWEEPING_PAUSED,
                            DeviceState.SWEEP_SPOT_PAUSED,
                            DeviceState.REGION_SWEEP_PAUSED,
                            DeviceState.SMART_SWEEP_PAUSE,
                            DeviceState.DRAWING_SWEEP_PAUSED,
                            DeviceState.AUTO_EXPLORING_PAUSED,
                            DeviceState.EDGE_SWEEPING_PAUSED,
                            -> {
                                buttonText.onNext(R.string.activity_device_control_button_resume)
                            }

                            else -> {
                            }
                        }
                    }
            )
            // A reused controller may already be connected, so a connection is started only when
            // there is none.
            if (!presenter.isRobotConnected()) {
                presenter.connectMqtt()
            }
        }
    }

    /**
     * Clears references and subscriptions only. The controller stays registered in
     * DeviceSessionManager and still holds its weak reference to this presenter. The subjects keep
     * their last values until the next bind.
     */
    fun unbindDevice() {
        device = null
        session = null
        presenterRef = null
        disposables.clear()
    }

    fun getStatusText(): BehaviorSubject<String> = statusText

    fun getArea(): BehaviorSubject<Int> {
        return area
    }

    fun getTime(): BehaviorSubject<Int> {
        return time
    }

    fun getBattery(): BehaviorSubject<Int> {
        return battery
    }

    fun getDeviceState(): BehaviorSubject<DeviceState> {
        return deviceState
    }

    fun getButtonText(): BehaviorSubject<Int> {
        return buttonText
    }

    fun getDevice(): DeviceMoshi? {
        return device
    }

    fun getPresenterRef(): WeakReference<DeviceController>? {
        return presenterRef
    }

    /**
     * Runs only when isChanged is true and a device with an id is bound. Whatever ShortcutRegistry
     * returns for that id is dispatched, and STOP maps to returnToCharge rather than a stop
     * command.
     */
    override fun onStateChanged(isChanged: Boolean) {
        // A shortcut's action waits in the registry until its robot is connected.
        if (isChanged) device?.deviceId?.let { ShortcutRegistry.takeByDevice(it) }?.let {
            when (it.operation) {
                ShortcutOperation.START -> startSweep()
                ShortcutOperation.PAUSE -> pauseSweep()
                ShortcutOperation.RESUME -> resumeSweep()
                ShortcutOperation.STOP -> presenterRef?.get()?.returnToCharge()
            }
        }
    }

    /**
     * On a sweep/mop mode event, the controller's current state is emitted again unchanged, so
     * every state subscriber runs again, including the label mapping in bindDevice. Both the event
     * type and the class must match. A null state is not emitted again.
     */
    override fun onDataReceived(data: DeviceEvent) {
        if (data.type == EventType.SWEEP_MOP_MODE) {
            if (data is SweepMopModeEvent) {
                presenterRef?.get()?.getStateSubject()?.also { sub ->
                    val stateValue = sub.value
                    if (stateValue != null) {
                        sub.onNext(stateValue)
                    }
                }
            }
        }
    }

    /**
     * Passes the connection result straight to ActivityStack for the firmware update warning,
     * without touching presenter state.
     */
    override fun onConnectResult(
        result: TaskResult,
        deviceName: String,
    ) {
        ActivityStack.instance.showFirmwareUpdateWarning(
            result,
            deviceName
        )
    }

    /**
     * Passes the config result to ActivityStack for the voice change warning, without touching
     * presenter state.
     */
    override fun onDeviceResult(
        result: ConfigResult,
        deviceName: String,
    ) {
        ActivityStack.instance.showVoiceChangeWarning(
            result,
            deviceName
        )
    }

    /**
     * Reads the state directly from the controller rather than from deviceState, using the same
     * groups as the label mapping so the command matches the label shown. For example,
     * SMART_SWEEP_PAUSE calls resumeSweep. Nothing happens when there is no controller, no state
     * value, or a state outside the groups.
     */
    fun refreshControlState() {
        presenterRef
            ?.get()
            ?.getStateSubject()
            ?.value
            ?.also {
                when (it) {
                    // can start sweep
                    DeviceState.IDLE,
                    DeviceState.ONLINE,
                    DeviceState.OFFLINE,
                    DeviceState.FIRMWARE_UPDATING,
                    DeviceState.SPEECH_UPDATING,
                    DeviceState.CHARGING,
                    DeviceState.BATTERY_FULL,
                    DeviceState.BACK_TO_CHARGE,
                    DeviceState.BACK_HOME,
                    DeviceState.RECOVER_LOCALIZATION,
                    DeviceState.MANUAL_MOVE,
                    DeviceState.UNKNOWN,
                    DeviceState.BACK_HOME_PAUSED,
                    DeviceState.CONNECTING,
                    -> {
                        startSweep()
                    }

                    // Is sweeping, can pause?
                    DeviceState.CHARGING_FOR_SWEEP,
                    DeviceState.SWEEPING,
                    DeviceState.SWEEP_SPOT,
                    DeviceState.REGION_SWEEP,
                    DeviceState.SMART_SWEEP,
                    DeviceState.DRAWING_SWEEP,
                    DeviceState.AUTO_EXPLORING,
                    DeviceState.EDGE_SWEEPING,
                    -> {
                        pauseSweep()
                    }

                    // Is sweeping paused?
                    DeviceState.SWEEPING_PAUSED,
                    DeviceState.SWEEP_SPOT_PAUSED,
                    DeviceState.REGION_SWEEP_PAUSED,
                    DeviceState.SMART_SWEEP_PAUSE,
                    DeviceState.DRAWING_SWEEP_PAUSED,
                    DeviceState.AUTO_EXPLORING_PAUSED,
                    DeviceState.EDGE_SWEEPING_PAUSED,
                    -> {
                        resumeSweep()
                    }

                    else -> {
                    }
                }
            }
    }

    /**
     * These helpers forward to the controller, and each does nothing if the controller is gone.
     */
    private fun pauseSweep() {
        presenterRef?.get()?.pauseSweep()
    }

    private fun resumeSweep() {
        presenterRef?.get()?.resumeSweep()
    }

    private fun startSweep() {
        presenterRef?.get()?.startSweep()
    }
}
