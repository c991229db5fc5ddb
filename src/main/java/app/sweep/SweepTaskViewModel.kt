/*
 * Holds the cleaning history screen's state for one robot, reached through a weak reference to its
 * DeviceController. fetchSweepTotals loads the lifetime totals into three text subjects and, only
 * on success, calls fetchTaskList, which fills tasksSubject. The Single-returning loaders are not
 * subscribed here; callers subscribe to them. They look up or fetch data for one TaskResultWrapper
 * and cache the result on that wrapper, so repeat calls skip the network. Errors from the two
 * internal fetches go to taskListener callbacks, and their subscriptions live in disposables until
 * onCleared.
 */
package app.sweep

import android.util.Base64
import app.alexa.ConfigRegistry
import app.alexa.ErrorMapper
import app.alexa.UnitConverter
import app.device.DeviceCatalog
import app.device.DeviceController
import app.device.RobotCommand
import app.device.getConnectionType
import app.version.VersionComparator
import activity.BaseViewModel
import com.dorrinia.android.common_models.moshi.SweepDetailMoshi
import com.dorrinia.android.common_models.moshi.TaskMoshi
import com.dorrinia.android.common_models.utils.ComparisonResult
import com.tesla.android.vacuum.goog.R
import java.lang.ref.WeakReference
import java.net.ConnectException
import java.util.Date
import kotlin.math.ceil
import java.lang.Math.rint
import app.map.MapCodec
import app.map.MapData
import app.map.MapPoint
import app.map.MapSize
import app.map.PhysicalPosition
import app.map.SweepMap
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.BehaviorSubject
import app.api.ApiErrorCode
import com.dorrinia.android.cloudservice.exceptions.InvalidDeviceInfoException
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import app.model.RegionModel
import retrofit2.HttpException

class SweepTaskViewModel : BaseViewModel() {

    //sweep task
    var robotContainer: WeakReference<DeviceController>? = null

    var mapId: String? = null
    var sweepId: String? = null

    /**
     * Each text subject starts at "0", so subscribers get a value before the totals arrive;
     * fetchSweepTotals overwrites all three on success.
     */
    val cleanedAreaText: BehaviorSubject<String> = BehaviorSubject.createDefault("0")
    val cleanedTimeText: BehaviorSubject<String> = BehaviorSubject.createDefault("0")
    val cleanedAmountText: BehaviorSubject<String> = BehaviorSubject.createDefault("0")

    /**
     * Has no default, so it has no value until fetchTaskList succeeds; until then fetchSweepDetail
     * fails and setting selectedTask leaves taskIndex null.
     */
    val tasksSubject: BehaviorSubject<List<TaskResultWrapper>> = BehaviorSubject.create<List<TaskResultWrapper>>()

    //task map detail
    var taskListener: WeakReference<PlaybackCallback>? = null
    var points: ArrayList<MapPoint>? = null
    var maps: ArrayList<PhysicalPosition>? = null
    var regions: ArrayList<RegionModel>? = null
    val obstacleLayer = MapData()
    val pathLayer = MapData()


    /**
     * Written only by the selectedTask setter: the list position of the selected wrapper, -1 if it
     * is not in the current list, null if no list has been emitted.
     */
    var taskIndex: Int? = null
        private set(value) {
            field = value
        }


    /**
     * Assigning null keeps the previous taskIndex; indexOf matches by TaskResultWrapper equality.
     */
    var selectedTask: TaskResultWrapper? = null
        set(value) {
            field = value
            if (value != null) {
                val list = tasksSubject.value
                this.taskIndex = list?.indexOf(value)
            }
        }


    private val disposables = CompositeDisposable()

    /**
     * clear() disposes pending fetches so their callbacks no longer reach the text subjects or
     * taskListener once the view model is cleared.
     */
    public override fun onCleared() {
        disposables.clear()
    }


    /**
     * Returns silently if the controller has been released or has no deviceId. Missing totals
     * count as zero. Area is rounded up before unit conversion (12.1 becomes 13). Duration goes
     * from milliseconds to whole minutes with integer division, so 150000 ms gives 2 and rint
     * changes nothing.
     */
    fun fetchSweepTotals() {
        val container = robotContainer?.get() ?: return
        val deviceId = container.device?.deviceId ?: return
        val connection = container.getConnectionType()
        val observable = connection.getSweepTotal(deviceId)
            .observeOn(AndroidSchedulers.mainThread())
        disposables.add(observable.subscribeBy(
            onSuccess = {
                val area = it.totalArea ?: 0.0
                val duration = it.totalDuration ?: 0L
                val count = it.sweepCount ?: 0L

                cleanedAreaText.onNext(UnitConverter.convertArea(ceil(area).toInt()).toString())
                cleanedTimeText.onNext(rint((duration / 60 / 1000).toDouble()).toInt().toString())
                cleanedAmountText.onNext(count.toString())
                fetchTaskList()
            }
            ,
            onError = {
                when (it) {
                    is HttpException -> {
                        // Auth-related codes call onStop2, FORBIDDEN calls onPlay, server-side
                        // codes show the server warning, and any other or unmapped code falls to
                        // the generic network warning.
                        val error = ErrorMapper.map(it)
                        when (error?.code) {
                            ApiErrorCode.INVALID_REFRESH_TOKEN, ApiErrorCode.INVALID_USER_ID, ApiErrorCode.NO_LOGIN_INFO -> taskListener?.get()?.onStop2()
                            ApiErrorCode.FORBIDDEN -> taskListener?.get()?.onPlay()
                            ApiErrorCode.SERVER_INTERNAL_ERROR, ApiErrorCode.SERVER_NOT_IMPLEMENTED, ApiErrorCode.SERVER_BAD_GETAWAY -> taskListener?.get()?.onSeek(R.string.warning_server_error)
                            else -> taskListener?.get()?.onSeek(R.string.warning_network_error)
                        }
                    }
                    is ConnectException -> taskListener?.get()?.onSeek(R.string.warning_network_timeout)
                    else -> taskListener?.get()?.onSeek(R.string.warning_network_error)
                }
            }))
    }

    /**
     * Returns false when the manufacturer, model or version is unknown; the store's firmware
     * version is preferred over the device's software version.
     */
    fun isWaterBoxMode(): Boolean {
        val productLine = robotContainer?.get()?.device?.manufacturerId
        val generation = robotContainer?.get()?.device?.modelId
        val version = robotContainer?.get()?.deviceStore?.currentFirmwareVersion ?: robotContainer?.get()?.device?.softwareVersion

        if (productLine == null || generation == null || version == null) {
            return false
        }

        // Either of the two water box commands is enough for the feature flag.
        val waterBoxFlag = DeviceCatalog.instance.supportsFeature(RobotCommand.WATER_BOX_1, productLine, generation)
            || DeviceCatalog.instance.supportsFeature(RobotCommand.WATER_BOX_2, productLine, generation)
        // True for any comparison result except ASCENDING against the configured minimum; a
        // missing minimum is compared as an empty string.
        val versionFlag = VersionComparator.compare(version, ConfigRegistry.instance.minFirmwareVersion ?: "") != ComparisonResult.ASCENDING

        return waterBoxFlag && versionFlag
    }


    /**
     * Only called after totals succeed. Wrappers keep the server's task order. Unlike
     * fetchSweepTotals, this path has no ConnectException branch, so every non-HTTP error shows
     * the generic network warning.
     */
    private fun fetchTaskList() {
        val container = robotContainer?.get() ?: return
        val deviceId = container.device?.deviceId ?: return
        val connection = container.getConnectionType()
        val observable = connection.getTasks(deviceId)
            .observeOn(AndroidSchedulers.mainThread())
        disposables.add(observable.subscribeBy(
            onSuccess = {
                val wrapper = ArrayList<TaskResultWrapper>(it.size)
                for (task in it) {
                    wrapper += TaskResultWrapper(task)
                }
                tasksSubject.onNext(wrapper)
            }
            ,
            onError = {
                when (it) {
                    is HttpException -> {
                        val error = ErrorMapper.map(it)
                        when (error?.code) {
                            ApiErrorCode.INVALID_REFRESH_TOKEN, ApiErrorCode.NO_LOGIN_INFO, ApiErrorCode.INVALID_USER_ID -> taskListener?.get()?.onStop2()
                            ApiErrorCode.FORBIDDEN -> taskListener?.get()?.onPlay()
                            ApiErrorCode.SERVER_INTERNAL_ERROR, ApiErrorCode.SERVER_NOT_IMPLEMENTED, ApiErrorCode.SERVER_BAD_GETAWAY -> taskListener?.get()?.onSeek(R.string.warning_server_error)
                            else -> taskListener?.get()?.onSeek(R.string.warning_network_error)
                        }
                    }
                    else -> taskListener?.get()?.onSeek(R.string.warning_network_error)
                }
            }))
    }


    /**
     * False when the controller has been released; otherwise mirrors the store's
     * isDyeingMapEnabled flag.
     */
    fun isRobotReady(): Boolean {
        val container = robotContainer?.get() ?: return false
        return container.deviceStore.isDyeingMapEnabled
    }

    /**
     * A null isTrial counts as false.
     */
    fun isFlagEnabled(): Boolean {
        val container = robotContainer?.get() ?: return false
        return container.device?.isTrial == true
    }


    /**
     * Needs tasksSubject to hold a wrapper with this taskId, otherwise it errors with
     * NullPointerException. A cached taskDetail is returned without a request; a fetched one is
     * stored on the wrapper inside map, so the cache fills only when the caller subscribes.
     */
    fun fetchSweepDetail(taskId: String): Single<SweepDetailMoshi> {
        val container = robotContainer?.get() ?: return Single.error(InvalidDeviceInfoException())
        val task = tasksSubject.value?.find { it.task.taskId == taskId } ?: return Single.error(NullPointerException())
        val taskDetail = task.taskDetail
        if (taskDetail != null) {
            return Single.just(taskDetail)
        }
        val deviceId = container.device?.deviceId ?: return Single.error(NullPointerException())
        return container.getConnectionType().getSweepDetail(deviceId, taskId).map {
            task.taskDetail = it
            it
        }
    }

    /**
     * The deviceId check comes before the cache check, so even a fully loaded task errors when the
     * device has no id. A non-null result counts as already loaded; a fetched TaskMoshi replaces
     * wrapper.task.
     */
    fun loadTask(task: TaskResultWrapper): Single<TaskMoshi> {
        val container = robotContainer?.get() ?: return Single.error(InvalidDeviceInfoException())
        val deviceId = container.device?.deviceId
        val task1 = task.task
        if (deviceId == null) {
            return Single.error(NullPointerException())
        }
        if (task1.result != null) {
            return Single.just(task1)
        }
        val connection = container.getConnectionType()
        return connection.getTask(deviceId, task1.taskId).map {
            task.task = it
            it
        }
    }

    /**
     * Decodes the task result before looking at the cache, so a task whose result cannot be
     * decoded errors even if a map is cached. The body is Base64-decoded and parsed by MapCodec; a
     * null parse throws inside map, which surfaces as an error of the Single.
     */
    fun loadTaskBinary(task: TaskResultWrapper): Single<SweepMap> {
        val container = robotContainer?.get() ?: return Single.error(InvalidDeviceInfoException())
        val result = task.task.decodeTaskResult() ?: return Single.error(NullPointerException())
        val cachedMap = task.map
        if (cachedMap != null) {
            return Single.just(cachedMap)
        }
        val connection = container.getConnectionType()
        return connection.getMapResponse(result.exploreMap.mapId).map { response ->
            val byteArray = Base64.decode(response.body()?.bytes(), Base64.DEFAULT)
            val mapData = MapCodec.decode(byteArray)!!
            // Origin, dimensions and resolution all come from exploreMap; the timestamp is the
            // time of loading, not of the sweep.
            val position = MapPoint(result.exploreMap.realX, result.exploreMap.realY)
            val rect = MapSize(result.exploreMap.dimensionX, result.exploreMap.dimensionY)
            val rate = MapPoint(result.exploreMap.resolutionX, result.exploreMap.resolutionY)
            val sweepMap = SweepMap(position, rect, rate, Date().time, mapData)
            task.map = sweepMap
            sweepMap
        }
    }

    /**
     * Same flow as loadTaskBinary for the dyeing map, which is cached separately in dyeingMap, so
     * each map kind is fetched at most once per wrapper.
     */
    fun loadSmartSweepBinary(task: TaskResultWrapper): Single<SweepMap> {
        val container = robotContainer?.get() ?: return Single.error(InvalidDeviceInfoException())
        val result = task.task.decodeTaskResult() ?: return Single.error(NullPointerException())
        val mapId = result.smartSweeps?.dyingMapMoshi?.mapId ?: return Single.error(NullPointerException())
        val cachedMap = task.dyeingMap
        if (cachedMap != null) {
            return Single.just(cachedMap)
        }
        val connection = container.getConnectionType()
        return connection.getMapResponse(mapId).map { response ->
            val byteArray = Base64.decode(response.body()?.bytes(), Base64.DEFAULT)
            val mapData = MapCodec.decode(byteArray)!!
            var sweepMap: SweepMap? = null

            // dyingMapMoshi is read again here; if it became null, sweepMap stays null and the !!
            // below turns this into an error of the Single.
            result.smartSweeps?.dyingMapMoshi?.let {
                val position = MapPoint(it.realX, it.realY)
                val rect = MapSize(it.dimensionX, it.dimensionY)
                val rate = MapPoint(it.resolutionX, it.resolutionY)
                sweepMap = SweepMap(position, rect, rate, Date().time, mapData)
                task.dyeingMap = sweepMap
            }

            sweepMap!!
        }
    }

}
