/*
 * Wraps schedule operations for one device reached through a weakly held DeviceController:
 * capability checks read the device, its store and ConfigRegistry, while network methods return
 * Singles for callers to subscribe to. Device reads go through containerRef, so a cleared or unset
 * reference makes the checks return false and the network methods return Single.error with
 * NullPointerException. Fetching or deleting caches the server's list in schedules, and
 * hasConflict compares the edited schedule field against that list. Saving or adding refreshes the
 * controller before the result is emitted.
 */
package app.schedule

import activity.BaseViewModel
import app.alexa.ConfigRegistry
import app.device.DeviceCatalog
import app.device.DeviceController
import app.device.RobotCommand as DeviceFeature
import app.device.getConnectionType as getNetworkService
import app.version.VersionComparator
import com.dorrinia.android.common_models.moshi.ScheduledTaskMoshi
import com.dorrinia.android.common_models.utils.ComparisonResult
import io.reactivex.Single
import okhttp3.ResponseBody
import java.lang.ref.WeakReference

/**
 * The presenter responsible for fetching and storing scheduled tasks.
 */
class SchedulePresenter : BaseViewModel() {
    private val disposables = io.reactivex.disposables.CompositeDisposable()
    /**
     * Last list from fetchSchedules or deleteSchedule. It stays null until one of them succeeds,
     * and until then hasConflict finds no conflict.
     */
    private var schedules: List<ScheduledTaskMoshi>? = null
    /**
     * Weak, so this presenter does not keep the controller alive; each method dereferences it
     * again and must handle it being cleared.
     */
    var containerRef: WeakReference<DeviceController>? = null
    var schedule: ScheduledTaskMoshi? = null
        set(schedule) {
            field = schedule

        }


    /**
     * Returns false when the reference, controller or store is null, not only when the flag is
     * off.
     */
    fun isSmartSweepEnabled(): Boolean {
        return containerRef?.get()?.deviceStore?.isDyeingMapEnabled ?: return false
    }

    fun hasWaterBox(): Boolean {
        // Both manufacturer and model ids are needed; the result is true if the catalog reports
        // either water box feature for that pair.
        val productLine  = containerRef?.get()?.device?.manufacturerId ?: return false
        val generation   = containerRef?.get()?.device?.modelId ?: return false
        return (DeviceCatalog.instance.supportsFeature(DeviceFeature.WATER_BOX_2, productLine, generation)
                || DeviceCatalog.instance.supportsFeature(DeviceFeature.WATER_BOX_1, productLine, generation))
    }

    fun isRegionScheduleSupported(): Boolean {
        // The device's softwareVersion is required to answer at all, but the store's
        // currentFirmwareVersion is compared instead when present. With no minimum configured
        // every device passes; otherwise any compare result other than ASCENDING passes.
        val currentFirmwareVersion = containerRef?.get()?.device?.softwareVersion ?: return false
        val deviceFirmwareVersion = containerRef?.get()?.deviceStore?.currentFirmwareVersion ?: currentFirmwareVersion
        return when(val minimumFirmwareVersion = ConfigRegistry.instance.minimumFirmwareVersion) {
            null -> true
            else -> {
                VersionComparator.compare(deviceFirmwareVersion, minimumFirmwareVersion) != ComparisonResult.ASCENDING
            }
        }
    }

    fun isSmartSweepScheduleSupported(): Boolean {
        val currentFirmwareVersion = containerRef?.get()?.device?.softwareVersion ?: return false
        val deviceFirmwareVersion = containerRef?.get()?.deviceStore?.currentFirmwareVersion ?: currentFirmwareVersion
        // Same pattern as isRegionScheduleSupported, but the threshold is maximumFirmwareVersion
        // from ConfigRegistry.
        return when(val maximumFirmwareVersion = ConfigRegistry.instance.maximumFirmwareVersion) {
            null -> true
            else -> {
                VersionComparator.compare(deviceFirmwareVersion, maximumFirmwareVersion) != ComparisonResult.ASCENDING
            }
        }
    }

    fun isActive(): Boolean {
        val device = containerRef?.get()?.device ?: return false
        // isTrial is nullable; only an explicit true counts, and null gives false.
        return device.isTrial == true
    }

    /**
     * Saves changes to an existing scheduled task on the device.
     *
     * @return Single emitting the saved schedule if successful.
     */

    fun updateSchedule(schedule: ScheduledTaskMoshi): Single<ScheduledTaskMoshi> {
        // A missing controller, device id or task id is reported as a failed Single rather than
        // thrown, so callers handle it in onError.
        val container = containerRef?.get() ?: return Single.error(NullPointerException())
        val deviceId = containerRef?.get()?.device?.deviceId ?: return Single.error(
            NullPointerException()
        )
        val scheduleId = schedule.taskId ?: return Single.error(NullPointerException())
        val networkService = container.getNetworkService()

        // The controller captured above is refreshed when the server answers, and the emitted
        // value is the server's returned schedule, not the argument.
        return networkService.updateTask(deviceId, scheduleId, schedule)
            .map { refreshAfterSave(container, it) }
    }

    private fun refreshAfterSave(controller: DeviceController, schedule: ScheduledTaskMoshi): ScheduledTaskMoshi {
        controller.refresh()
        return schedule
    }

    /**
     * Tells whether the current schedule overlaps any other stored schedule.
     *
     * @return whether any non-trivial conflicts exist
     */

    fun hasConflict(): Boolean {
        val single = schedule
        if (single != null) {
            schedules?.let { storeSchedules ->
                storeSchedules.forEach {
                    // Skips only the stored copy of the schedule being edited, matched by taskId.
                    // Example: editing task 7 against stored tasks 7 and 9 checks overlap with 9
                    // only. Stored entries with a null taskId are always checked.
                    if (it.taskId == null || it.taskId != single.taskId) {
                        if (single.overlapsWith(it)) {
                            return true
                        }
                    }
                }
            }
        }
        // Also reached when schedule or the cached list is null, so fetchSchedules must have
        // succeeded for a meaningful answer.
        return false
    }

    /**
     * Adds a new/edited schedule to the device.
     *
     * @return Single emitting the updated schedule if successful.
     */
    fun addSchedule(schedule: ScheduledTaskMoshi): Single<ScheduledTaskMoshi> {
        val container = containerRef?.get() ?: return Single.error(NullPointerException())
        val deviceId = containerRef?.get()?.device?.deviceId ?: return Single.error(
            NullPointerException()
        )
        val networkService = container.getNetworkService()

        // Unlike updateSchedule, no taskId is required here.
        return networkService.updateScheduledTask(deviceId, schedule)
            .map { refreshAfterAdd(it) }
    }

    /**
     * Same check as isRegionScheduleSupported, against the same minimumFirmwareVersion.
     */
    fun isSmartSweepFirmwareSupported(): Boolean {
        val currentFirmwareVersion = containerRef?.get()?.device?.softwareVersion ?: return false
        val deviceFirmwareVersion = containerRef?.get()?.deviceStore?.currentFirmwareVersion ?: currentFirmwareVersion
        return when(val minimumFirmwareVersion = ConfigRegistry.instance.minimumFirmwareVersion) {
            null -> true
            else -> {
                VersionComparator.compare(deviceFirmwareVersion, minimumFirmwareVersion) != ComparisonResult.ASCENDING
            }
        }
    }

    private fun refreshAfterAdd(schedule: ScheduledTaskMoshi): ScheduledTaskMoshi {
        // Re-reads the weak reference when the response arrives. If the controller is gone by
        // then, the refresh is skipped but the schedule is still emitted.
        containerRef?.get()?.refresh()
        return schedule
    }

    /**
     * Fetches scheduled tasks *from the server*, if possible.
     *
     * @return Single emitting the fetched list.
     */
    fun fetchSchedules(): Single<List<ScheduledTaskMoshi>> {
        val deviceId = containerRef?.get()?.device?.deviceId
            ?: return Single.error(NullPointerException())
        val container = containerRef?.get() ?: return Single.error(NullPointerException())
        val networkService = container.getNetworkService()

        // The stored list is what hasConflict later reads.
        return networkService.getScheduledTasks(deviceId)
            .map { storeSchedules(it) }
    }

    /**
     * Sends the request for the given schedule, then refreshes the container
     * and reloads all scheduled tasks of the device.
     *
     * @return Single emitting the reloaded list.
     */
    fun deleteSchedule(schedule: ScheduledTaskMoshi): Single<List<ScheduledTaskMoshi>> {
        val container = containerRef?.get() ?: return Single.error(NullPointerException())
        val deviceId = containerRef?.get()?.device?.deviceId
            ?: return Single.error(NullPointerException())
        val scheduleId = schedule.taskId ?: return Single.error(NullPointerException())

        val networkService = container.getNetworkService()

        // A failed delete ends the chain before any refresh. On success the response body is not
        // read, and the list is reloaded from the server and cached.
        return networkService.deleteDeviceTask(deviceId, scheduleId)
            .flatMap { refreshAndFetch(container, deviceId, it) }
            .map { this.storeFetched(it) }
    }

    private fun refreshAndFetch(
        container: DeviceController,
        deviceId: String,
        response: ResponseBody,
    ): Single<List<ScheduledTaskMoshi>> {
        // The refresh starts before the reload request is built.
        container.refresh()
        return container.getNetworkService().getScheduledTasks(deviceId)
    }

    private fun storeFetched(list: List<ScheduledTaskMoshi>): List<ScheduledTaskMoshi> {
        schedules = list
        return list
    }

    private fun storeSchedules(list: List<ScheduledTaskMoshi>): List<ScheduledTaskMoshi> {
        schedules = list
        return list
    }

    override fun release() {
        // clear disposes any held subscriptions but leaves the container reusable.
        disposables.clear()
    }

}
