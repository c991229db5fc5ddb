package partition

import activity.BaseViewModel
import app.alexa.ConfigRegistry
import app.device.DeviceCatalog
import app.device.DeviceController
import app.device.DeviceEventListener
import app.device.RobotCommand
import app.model.DeviceData
import app.version.VersionComparator
import com.dorrinia.android.common_models.utils.ComparisonResult
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject
import protocol.DyeingMap
import protocol.SweepPartitionSize
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * The partition settings of one robot: the cell size large rooms are split into
 * (SWEEP_PARTITION_SIZE) and smart partition, the room map (DYEING_MAP). Values come from the
 * device's report store; changes go to the robot and succeed when its report answers them.
 */
class SweepPartitionViewModel : BaseViewModel(), DeviceEventListener {
    private var device: WeakReference<DeviceController>? = null
    private var listener: WeakReference<SweepPartitionListener>? = null
    private val reports: PublishSubject<DeviceData> = PublishSubject.create()

    fun setListener(listener: WeakReference<SweepPartitionListener>) {
        this.listener = listener
    }

    /** Receives the robot's reports and asks it for both settings. */
    fun setDevice(device: WeakReference<DeviceController>?) {
        this.device = device
        val controller = device?.get() ?: return
        controller.setView(WeakReference(this))
        controller.querySweepPartitionSize()
        if (isSmartPartitionSupported()) controller.querySmartPartition()
    }

    fun deviceReference(): WeakReference<DeviceController>? = device

    fun isSmartPartitionSupported(): Boolean {
        val info = device?.get()?.device ?: return false
        val manufacturerId = info.manufacturerId ?: return false
        val modelId = info.modelId ?: return false
        return DeviceCatalog.instance.supportsFeature(RobotCommand.SMART_PARTITION, manufacturerId, modelId)
    }

    fun isSmartPartitionEnabled(): Boolean = device?.get()?.deviceStore?.isDyeingMapEnabled == true

    /** The robot's firmware is at least the partition feature's (no bound counts as supported). */
    fun isFirmwareSupported(): Boolean {
        val controller = device?.get() ?: return false
        val current = controller.deviceStore.currentFirmwareVersion ?: controller.device.softwareVersion ?: return false
        return VersionComparator.compare(current, ConfigRegistry.instance.alphaFirmware ?: "") != ComparisonResult.ASCENDING
    }

    /** A trial device without the permission to operate. */
    fun isOperationRestricted(): Boolean = device?.get()?.device?.isTrial == true

    /** In metres; 4 until the robot has reported. */
    fun partitionSize(): Float = device?.get()?.deviceStore?.sweepPartitionSize ?: 4f

    /** True when the robot reports the new size, false when it reports another; fails after 15 s. */
    fun setPartitionSize(size: Float): Single<Boolean> {
        val controller = device?.get() ?: return Single.error(NullPointerException())
        return reports.ofType(SweepPartitionSize::class.java).firstOrError()
            .timeout(15, TimeUnit.SECONDS)
            .map { abs(it.size - size) < 0.005f }
            .doOnSubscribe { controller.setSweepPartitionSize(size) }
    }

    /** Emits the state the robot reports after the change; fails after 15 s. */
    fun updateSmartPartition(enabled: Boolean): Single<Boolean> {
        val controller = device?.get() ?: return Single.error(NullPointerException())
        return reports.ofType(DyeingMap::class.java).filter { it.enabled != null }.firstOrError()
            .timeout(15, TimeUnit.SECONDS)
            .map { it.enabled!! }
            .doOnSubscribe { controller.setSmartPartitionEnabled(enabled) }
    }

    override fun onDataReceived(data: DeviceData) {
        when (data) {
            is SweepPartitionSize -> listener?.get()?.onSizeChanged(data.size)
            is DyeingMap -> data.enabled?.let { listener?.get()?.setSmartPartitionEnabled(it) }
            else -> return
        }
        reports.onNext(data)
    }

    override fun onStateChanged(connected: Boolean) {
    }
}
