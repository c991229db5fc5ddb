/*
 * Tracks the firmware-update state of one device controller and answers the screen's questions
 * about whether an update may run. bindContainer comes first: it keeps a weak reference to the
 * controller, registers this object as the controller's view, and sets the needsUpgrade and
 * updating flags from the controller's current version and state. startUpdate sets updating and
 * starts the flash, and the controller's later onConnectResult clears the flag and sends one
 * localized message to resultListener. The eligibility checks read battery, state, versions and
 * user status through the same weak reference and fall back to a fixed answer once it is cleared.
 */
package firmware.update

import activity.BaseViewModel
import app.alexa.ConfigRegistry
import app.device.DeviceController
import app.device.DeviceEventListener
import app.device.TaskResult
import app.model.DeviceData as ConnectionEvent
import app.model.DeviceState
import app.mqtt.MqttServiceClient
import app.state.UserManager
import app.version.VersionComparator
import com.dorrinia.android.common_models.utils.ComparisonResult
import com.dorrinia.android.robohome.BaseApplication
import com.tesla.android.vacuum.goog.R
import device.poll.isDeviceTracked
import java.lang.ref.WeakReference
import io.reactivex.Completable

class FirmwareUpdateChecker : BaseViewModel(), DeviceEventListener {
    var container: WeakReference<DeviceController>? = null
        private set
    private var needsUpgrade = false
    private var updating = false
    var resultListener: Callback? = null

    interface Callback {
        fun onUpdateResult(result: TaskResult, msg: String)
    }


    val isUpdating: Boolean get() = updating

    fun checkUpdate(): Completable {
        // While an update runs, the check completes at once without asking the controller; an
        // unbound or cleared reference gives an error instead.
        if (updating) return Completable.complete()
        val container = this.container?.get()
        return if (container == null) {
            Completable.error(NullPointerException())
        } else {
            container.getInstallStatus()
        }
    }

    override fun onConnectResult(result: TaskResult, deviceName: String) {
        // Only results that arrive after startUpdate, or after a bind that saw FIRMWARE_UPDATING,
        // are reported. The flag is cleared before the result is examined, so a repeated result is
        // dropped, and so is any result other than the four handled below.
        if (!updating) return
        updating = false

        when (result) {
            TaskResult.FINISHED -> {
                resultListener?.onUpdateResult(
                    TaskResult.FINISHED,
                    "$deviceName: "
                        + BaseApplication.getInstance()
                        .getString(
                            R.string.activity_firmware_update_warning_upgrade_success
                        )
                )
            }

            // ERROR reaches the listener as FAILED, with the same failure message.
            TaskResult.FAILED, TaskResult.ERROR -> {
                resultListener?.onUpdateResult(
                    TaskResult.FAILED,
                    "$deviceName: "
                        + BaseApplication.getInstance()
                        .getString(
                            R.string.activity_firmware_update_warning_upgrade_failed
                        )
                )
            }

            TaskResult.TIMEOUT -> {
                resultListener?.onUpdateResult(
                    TaskResult.TIMEOUT,
                    "$deviceName: "
                        + BaseApplication.getInstance()
                        .getString(
                            R.string.activity_firmware_update_warning_upgrade_timeout
                        )
                )
            }

            else -> {}
        }
    }

    override fun onStateChanged(connected: Boolean) {
    }

    override fun onDataReceived(data: ConnectionEvent) {

    }

    override fun release() {
    }

    fun isSafeToUpdate(): Boolean {
        val battery = this.container?.get()?.deviceStore?.battery?.value
        val state = this.container?.get()?.stateSubject?.value
        // Missing battery or state counts as safe. Otherwise, for example, battery 29 while IDLE
        // returns false, battery 30 while BACK_HOME_PAUSED returns true, and battery 80 in any
        // state not listed here returns false.
        if (battery == null || state == null) return true
        if (battery < 30) return false
        return state == DeviceState.IDLE ||
                state == DeviceState.CHARGING ||
                state == DeviceState.BATTERY_FULL ||
                state == DeviceState.SWEEPING_PAUSED ||
                state == DeviceState.SWEEP_SPOT_PAUSED ||
                state == DeviceState.REGION_SWEEP_PAUSED ||
                state == DeviceState.SMART_SWEEP_PAUSE ||
                state == DeviceState.BACK_HOME_PAUSED
    }

    fun hasPreferredEndpoint(): Boolean {
        return this.container?.get()?.device?.properties?.containsKey("preferred_end_point") ?: false
    }

    fun canAutoUpdate(): Boolean {
        // The order decides the result: a valid email allows at once, an unmigrated user is
        // refused, and only then does a tracked device, or failing that a connected MQTT client,
        // allow the update.
        return if (UserManager.secondaryUser.hasValidEmail()) {
            true
        } else if (!UserManager.secondaryUser.migrated) {
            false
        } else {
            val device = this.container?.get()?.device ?: return false
            if (isDeviceTracked(device)) {
                true
            } else {
                MqttServiceClient.providers.getInstance().isConnected()
            }
        }
    }

    fun isLegacyFirmware(): Boolean {
        val remoteVersion = this.container?.get()?.deviceStore?.latestFirmware?.firmware
        return remoteVersion?.let {
            // True when comparing the remote version with "4.0.0" gives anything but ASCENDING; an
            // unknown remote version gives false.
            VersionComparator.compare(it, "4.0.0") != ComparisonResult.ASCENDING
        } ?: false
    }

    fun isEligibleForUpdate(): Boolean {
        if (UserManager.secondaryUser.hasValidEmail()) {
            return false
        }
        if (!UserManager.secondaryUser.migrated) {
            return false
        }
        val remoteVersion = this.container?.get()?.deviceStore?.latestFirmware?.firmware ?: return false
        val localVersion = this.container?.get()?.deviceStore?.currentFirmwareVersion ?: return false
        return with(VersionComparator) {
            // Both comparisons must hold: the remote version must not compare ASCENDING against
            // "4.0.0", and the installed version must. A valid email, an unmigrated user or a
            // missing version returns false before this point.
            compare(remoteVersion, "4.0.0") != ComparisonResult.ASCENDING
                    && compare(localVersion, "4.0.0") == ComparisonResult.ASCENDING
        }
    }

    fun bindContainer(container: WeakReference<DeviceController>) {
        this.container = container
        this.container?.get()?.setView(WeakReference(this))
        val status = this.container?.get()?.stateSubject?.value
        val currentVersion = this.container?.get()?.deviceStore?.currentFirmwareVersion
        // needsUpgrade keeps its earlier value when the controller reports no current version.
        if (currentVersion != null) {
            needsUpgrade = VersionComparator.compare(
                currentVersion,
                ConfigRegistry.getInstance().preferredVersion() ?: ""
            ) != ComparisonResult.ASCENDING
        }
        // Binding to a device that is already flashing sets updating, so the result it sends later
        // is still delivered.
        if (status != null && status == DeviceState.FIRMWARE_UPDATING) {
            updating = true
        }
    }

    fun startUpdate(): Boolean {
        val controller = this.container?.get()
        if (controller == null) return false
        // The flag is set before the controller call, so a result sent from within
        // startFirmwareUpdate is still accepted by onConnectResult.
        updating = true
        controller.startFirmwareUpdate()
        return true
    }
}
