/*
 * Loads a device's favorite map presets and sweep history from the cloud and renders preview
 * bitmaps of those maps. Favorites live in the device properties fav_map_N_id and fav_map_N_name
 * for N from 1 to 6. syncFavoriteMaps turns them into favoriteMapsSubject and gives each one a
 * MapCacheData entry in mapItems. An entry's loadState goes to LOADING while map metadata (getMap)
 * and then the map binary (getMapResponse) are fetched, decoded and rendered, ends FINISHED on
 * success, and falls back to PENDING on failure. attachContainer must run first, since every cloud
 * call returns early or errors without a controller, and renderMap also needs attachContext;
 * detach disposes every subscription collected in disposables.
 */
package app.loadmap

import android.annotation.SuppressLint
import android.content.Context
import app.alexa.ErrorMapper
import app.alexa.MapShareRenderer
import app.api.ApiErrorCode
import com.dorrinia.android.cloudservice.exceptions.InvalidDeviceInfoException
import app.device.DeviceController
import app.device.DeviceEventListener
import app.device.getConnectionType
import app.logging.Logger
import app.model.DeviceData as Event
import app.model.EventType
import app.model.RegionModel
import app.model.RegionType
import protocol.SetMapResponse as SetMapResponseEvent
import retrofit2.HttpException as ApiException
import retrofit2.Response
import app.loadmap.LoadMapCacheData as MapCacheData
import app.loadmap.LoadMapPresetData as MapPresetData
import io.reactivex.schedulers.Schedulers
import activity.BaseViewModel
import com.dorrinia.android.common_models.moshi.DeviceMoshi
import com.dorrinia.android.common_models.moshi.MapRegionType
import com.dorrinia.android.common_models.moshi.TaskMoshi
import com.dorrinia.android.common_models.moshi.TaskResultMoshi
import com.tesla.android.vacuum.goog.R
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.BehaviorSubject
import okhttp3.ResponseBody
import java.lang.ref.WeakReference
import java.net.ConnectException

class MapPresetPresenter : DeviceEventListener, BaseViewModel() {
    /**
     * Held weakly and reached only through view?.get()?, so updates are silently dropped while no
     * view is attached or after it is collected.
     */
    var view: WeakReference<MapStatusView>? = null
    private val disposables = CompositeDisposable()
    /**
     * Replays the latest favorites list to new subscribers; syncFavoriteMaps rebuilds the whole
     * list on every device update.
     */
    val favoriteMapsSubject = BehaviorSubject.create<ArrayList<MapPresetData>>()
    val taskListSubject = BehaviorSubject.create<List<TaskMoshi>>()
    /**
     * One subject per task id, so repeated getTaskResult calls share one request; an entry is
     * removed when its request fails.
     */
    val taskDetails = hashMapOf<String, BehaviorSubject<TaskResultMoshi>>()
    /**
     * Lookups use firstOrNull by mapId, so only the first entry for an id counts; syncFavoriteMaps
     * and getTaskResult check for an existing id before adding.
     */
    val mapItems = arrayListOf<MapCacheData>()
    var container: WeakReference<DeviceController>? = null
        private set
    var device: DeviceMoshi? = null
        private set
    @SuppressLint("StaticFieldLeak")
    private var context: Context? = null
    var presetType: SweepListType = SweepListType.PresetType

    /**
     * Reads 0 until the first favorites list has been emitted.
     */
    val favoriteMapCount: Int
        get() = favoriteMapsSubject.value?.size ?: 0

    /**
     * Login-related codes show the blocking error, the three server codes show a server warning,
     * and any other API code (or one ErrorMapper cannot map) shows the generic network warning;
     * ConnectException shows the timeout warning.
     */
    private fun onSweepHistoryError(throwable: Throwable) {
        Logger.error("fetch sweep history failed")
        if (throwable is ApiException) {
            when (ErrorMapper.map(throwable)?.code) {
                ApiErrorCode.INVALID_REFRESH_TOKEN, ApiErrorCode.INVALID_USER_ID,
                ApiErrorCode.NO_LOGIN_INFO -> {
                    view?.get()?.showError()
                }
                ApiErrorCode.SERVER_INTERNAL_ERROR, ApiErrorCode.SERVER_NOT_IMPLEMENTED,
                ApiErrorCode.SERVER_BAD_GETAWAY -> {
                    view?.get()?.showWarning(R.string.warning_server_error)
                }
                else -> {
                    view?.get()?.showWarning(R.string.warning_network_error)
                }
            }
        } else if (throwable is ConnectException) {
            view?.get()?.showWarning(R.string.warning_network_timeout)
        } else {
            view?.get()?.showWarning(R.string.warning_network_error)
        }
    }

    /**
     * Returns without touching loadState when the context, the cache entry or its exploreMap is
     * missing. Otherwise it converts the cloud geometry into app.map types and draws a static
     * preview.
     */
    private fun renderMap(mapId: String) {
        val ctx = context ?: return
        val item = mapItems.firstOrNull { it.mapId == mapId } ?: return
        val explore = item.exploreMap ?: return

        val dockPose = explore.dockPose?.let {
            app.map.DockPose(it.x, it.y, it.z, it.yaw, it.roll, it.pitch)
        }

        val virtualWalls = explore.virtualWalls?.map { wall ->
            app.map.PhysicalPosition(
                0,
                app.map.MapPoint(wall.startPoint.x, wall.startPoint.y),
                app.map.MapPoint(wall.endPoint.x, wall.endPoint.y)
            )
        }

        val regions = mutableListOf<RegionModel>()
        explore.sweepRegions?.forEach { region ->
            val points = arrayListOf<app.map.MapPoint>()
            region.points?.forEach { pt ->
                points.add(app.map.MapPoint(pt.x, pt.y))
            }
            // Sweep regions are always typed SWEEP; a missing name becomes "", a missing rad
            // becomes 0 and a missing count becomes 0.
            regions.add(RegionModel(name = region.name ?: "", points = points.toTypedArray(), type = RegionType.SWEEP, angle = region.rad ?: 0.0f, count = region.count ?: 0))
        }
        explore.forbiddenRegions?.forEach { region ->
            val points = arrayListOf<app.map.MapPoint>()
            region.points?.forEach { pt ->
                points.add(app.map.MapPoint(pt.x, pt.y))
            }
            // A missing region type falls back to SWEEP's raw value, and an int that
            // RegionType.fromValue does not recognise also ends as SWEEP.
            val rawType = region.regionType?.rawValue ?: MapRegionType.SWEEP.rawValue
            val regionType = RegionType.fromValue(rawType.toInt()) ?: RegionType.SWEEP
            regions.add(RegionModel(name = region.name ?: "", points = points.toTypedArray(), type = regionType, angle = region.rad ?: 0.0f, count = region.count ?: 0))
        }

        // Only static layers are drawn: no trajectories, robot pose, collaborated regions or
        // animation, on the light theme.
        val bitmap = MapShareRenderer.render(
            context = ctx,
            mapData = item.exploreMapDataCache,
            trajectoriesData = null,
            dockPose = dockPose,
            virtualWalls = virtualWalls,
            regions = regions,
            collaboratedRegions = null,
            isBlackTheme = false,
            robotPose = null,
            drawAnimateRobot = false
        )

        val currentItem = mapItems.firstOrNull { it.mapId == mapId }
        // A null bitmap sets PENDING so reloadMapIfPending can retry; a success emits the bitmap
        // to the entry's bitmapSubject for observers.
        if (bitmap != null) {
            currentItem?.loadState = MapLoadState.FINISHED
            currentItem?.bitmapSubject?.onNext(bitmap)
        } else {
            currentItem?.loadState = MapLoadState.PENDING
        }
    }

    /**
     * Resetting to PENDING lets reloadMapIfPending start another binary fetch.
     */
    private fun onMapBinaryError(mapId: String, throwable: Throwable) {
        val cached = mapItems.firstOrNull { it.mapId == mapId }
        cached?.loadState = MapLoadState.PENDING
    }

    /**
     * Sets LOADING before checking the controller, so when no controller or connection is
     * available the method returns after that with no request made.
     */
    private fun fetchMapBinary(mapId: String) {
        val cached = mapItems.firstOrNull { it.mapId == mapId }
        cached?.loadState = MapLoadState.LOADING

        val ctrl = container?.get() ?: return
        val cloud = ctrl.getConnectionType() ?: return
        // No observeOn is applied, so onMapBinaryLoaded, and renderMap with it, run on whatever
        // thread delivers the response rather than on the main thread.
        cloud.getMapResponse(mapId)
                ?.subscribeOn(Schedulers.computation())
                ?.subscribe({ response ->
                    onMapBinaryLoaded(mapId, response)
                }, { throwable ->
                    onMapBinaryError(mapId, throwable)
                })
                ?.let { disposables.add(it) }
    }

    private fun onMapBinaryLoaded(mapId: String, response: Response<ResponseBody>) {
        Logger.log("get map binary success")
        // A null body leaves data null and the entry goes back to PENDING below.
        var data: ByteArray? = response.body()?.bytes()
        try {
            // The body is treated as Base64 text. data is replaced only when the decoded bytes
            // start with the RLE header. Otherwise, or when decoding or indexing throws (for
            // example on fewer than three bytes), data keeps the raw body bytes, not the
            // Base64-decoded ones.
            val decodeBytes = android.util.Base64.decode(data, android.util.Base64.DEFAULT)
            // an "RLE" header marks run-length encoded map data
            if (decodeBytes[0] == 82.toByte() && decodeBytes[1] == 76.toByte() && decodeBytes[2] == 69.toByte()) {
                data = app.map.MapCodec.decode(decodeBytes)
            }
        } catch (e: Exception) {
            // keep the raw bytes when they cannot be decoded
        }
        if (data != null) {
            val explore = mapItems.firstOrNull { it.mapId == mapId }?.exploreMap
            // Without metadata for this entry the cache is not updated, and renderMap, called
            // below, returns early because exploreMap is null.
            explore?.let { exploreMap ->
                val shiftMapData = app.map.SweepMap(
                    origin = app.map.MapPoint(exploreMap.realX, exploreMap.realY),
                    size = app.map.MapSize(exploreMap.dimensionX, exploreMap.dimensionY),
                    resolution = app.map.MapPoint(exploreMap.resolutionX, exploreMap.resolutionY),
                    timestamp = System.currentTimeMillis(),
                    data = data
                )
                val mapData = mapItems.firstOrNull { it.mapId == mapId }?.exploreMapDataCache
                // exploreMapDataCache is the object renderMap hands to MapShareRenderer as
                // mapData, so this update is what gets drawn.
                mapData?.update(shiftMapData)
            }
            renderMap(mapId)
        } else {
            val cached = mapItems.firstOrNull { it.mapId == mapId }
            cached?.loadState = MapLoadState.PENDING
        }
    }

    /**
     * First of two stages: metadata must be stored on the entry before fetchMapBinary runs,
     * because the binary handler and renderMap both read exploreMap. A metadata failure sets
     * PENDING.
     */
    private fun loadMapMeta(mapId: String) {
        val cached = mapItems.firstOrNull { it.mapId == mapId }
        cached?.loadState = MapLoadState.LOADING

        val ctrl = container?.get() ?: return
        val cloud = ctrl.getConnectionType() ?: return
        cloud.getMap(mapId)
                ?.subscribeBy(onError = { _ ->
                    mapItems.firstOrNull { it.mapId == mapId }?.loadState = MapLoadState.PENDING
                }, onSuccess = { exploreMap ->
                    mapItems.firstOrNull { it.mapId == mapId }?.exploreMap = exploreMap
                    fetchMapBinary(mapId)
                })
                ?.let { disposables.add(it) }
    }

    /**
     * Slots are read in order from 1 to 6, and a slot counts only if its id key exists; the name
     * may be null. Example: with ids only in slots 1 and 3 the list is [slot 1, slot 3] with no
     * gap. Metadata is fetched again for every favorite on each call, even for maps already
     * FINISHED.
     */
    private fun syncFavoriteMaps(deviceDetail: DeviceMoshi) {
        val favoriteMapItems = ArrayList<MapPresetData>()
        for (i in 1..6) {
            deviceDetail.properties?.get("fav_map_${i}_id")?.let {
                favoriteMapItems.add(MapPresetData(it, deviceDetail.properties?.get("fav_map_${i}_name")))
            }
        }
        for (favItem in favoriteMapItems) {
            val cached = mapItems.firstOrNull { it.mapId == favItem.mapId }
            if (cached == null) {
                mapItems.add(MapCacheData(mapId = favItem.mapId))
            }
            loadMapMeta(favItem.mapId)
        }
        // Emitted after the map loads have started, so observers may see entries still LOADING.
        favoriteMapsSubject.onNext(favoriteMapItems)
    }

    private fun favoriteId(index: Int): String? {
        return device?.properties?.get("fav_map_${index}_id")
    }

    private fun favoriteName(index: Int): String? {
        return device?.properties?.get("fav_map_${index}_name")
    }

    private fun onDevicePropertyLoaded(deviceDetail: DeviceMoshi) {
        // Properties are copied only onto an existing device snapshot; when device is null nothing
        // is stored, and favoriteId/favoriteName keep returning null, though the favorites list is
        // still built from deviceDetail.
        device?.properties = deviceDetail.properties
        syncFavoriteMaps(deviceDetail)
    }

    private fun onDevicePropertyError(throwable: Throwable) {
        Logger.error("get device property failed")
        if (throwable is ApiException) {
            when (ErrorMapper.map(throwable)?.code) {
                ApiErrorCode.INVALID_REFRESH_TOKEN, ApiErrorCode.INVALID_USER_ID, ApiErrorCode.NO_LOGIN_INFO -> {
                    view?.get()?.showError()
                }
                // FORBIDDEN only hides the loading indicator and shows no warning; the other
                // branches match onSweepHistoryError.
                ApiErrorCode.FORBIDDEN -> {
                    view?.get()?.hideLoading()
                }
                ApiErrorCode.SERVER_INTERNAL_ERROR, ApiErrorCode.SERVER_NOT_IMPLEMENTED, ApiErrorCode.SERVER_BAD_GETAWAY -> {
                    view?.get()?.showWarning(R.string.warning_server_error)
                }
                else -> view?.get()?.showWarning(R.string.warning_network_error)
            }
        } else if (throwable is ConnectException) {
            view?.get()?.showWarning(R.string.warning_network_timeout)
        } else {
            view?.get()?.showWarning(R.string.warning_network_error)
        }
    }

    fun loadDevice(deviceId: String) {
        val ctrl = container?.get() ?: return
        val cloud = ctrl.getConnectionType() ?: return
        cloud.getDeviceStatus(deviceId)?.subscribe({ deviceMoshi ->
            onDevicePropertyLoaded(deviceMoshi)
        }, { throwable ->
            onDevicePropertyError(throwable)
        })?.let { disposables.add(it) }
    }

    /**
     * Refetches only the binary, so it depends on the metadata already stored on the entry by
     * loadMapMeta or getTaskResult.
     */
    fun reloadMapIfPending(mapId: String) {
        if (mapItems.firstOrNull { it.mapId == mapId }?.loadState == MapLoadState.PENDING) {
            fetchMapBinary(mapId)
        }
    }

    /**
     * Writes into the first slot whose id and name are both absent; with slots 1 and 2 taken, slot
     * 3 gets the new keys. With all six taken, the update is sent with an empty property map. The
     * returned Single is cold: nothing is sent, and device is not replaced, until the caller
     * subscribes, and that subscription is the caller's to dispose.
     */
    fun assignFavoriteMap(mapId: String, deviceId: String, presetMapName: String): Single<DeviceMoshi> {
        val ctrl = container?.get()
                ?: return Single.error(InvalidDeviceInfoException())
        val property = HashMap<String, String>()
        for (i in 1..6) {
            if (favoriteId(i) == null && favoriteName(i) == null) {
                property["fav_map_${i}_id"] = mapId
                property["fav_map_${i}_name"] = presetMapName
                break
            }
        }
        val param = DeviceMoshi(deviceId = deviceId, properties = property)
        return ctrl.getConnectionType()!!.updateDeviceProperties(deviceId, param)
                .map {
                    device = it
                    syncFavoriteMaps(it)
                    it
                }
    }

    /**
     * Registers this presenter with the controller so device events reach onDataReceived, and
     * snapshots the controller's current device for the favorite lookups.
     */
    fun attachContainer(container: WeakReference<DeviceController>) {
        this.container = container
        container.get()?.setView(WeakReference(this))
        this.device = container.get()?.getDevice()
    }

    override fun onStateChanged(connect: Boolean) {

    }

    /**
     * Only SET_MAP_RESPONSE is handled, and the cast depends on events of that type being
     * SetMapResponse instances.
     */
    override fun onDataReceived(data: Event) {
        when (data.type) {
            EventType.SET_MAP_RESPONSE -> onSetMapResponse(data as SetMapResponseEvent)
            else -> {}
        }
    }

    /**
     * Rewrites the id and name of the slot that already holds mapId, which amounts to renaming
     * that preset. When mapId is in no slot, an empty property map is sent.
     */
    fun replaceFavoriteMap(mapId: String, deviceId: String, presetMapName: String): Single<DeviceMoshi> {
        val ctrl = container?.get()
                ?: return Single.error(InvalidDeviceInfoException())
        val property = HashMap<String, String>()
        for (i in 1..6) {
            val favMapId = favoriteId(i)
            if (favMapId != null && favMapId == mapId) {
                property["fav_map_${i}_id"] = mapId
                property["fav_map_${i}_name"] = presetMapName
                break
            }
        }
        val param = DeviceMoshi(deviceId = deviceId, properties = property)
        return ctrl.getConnectionType()!!.updateDeviceProperties(deviceId, param)
                .map {
                    device = it
                    syncFavoriteMaps(it)
                    it
                }

    }

    /**
     * Checks the cached device snapshot, so the answer reflects the last device update and not the
     * server.
     */
    fun isFavoriteMap(mapId: String): Boolean {
        for (i in 1..6) {
            val favMapId = favoriteId(i)
            if (favMapId != null && favMapId == mapId) {
                return true
            }
        }
        return false
    }

    private fun onSetMapResponse(event: SetMapResponseEvent) {
        view?.get()?.setLoading(event.loading)
    }

    /**
     * Sends one property key per request and handles the result on the main thread; each success
     * replaces device and rebuilds the favorites.
     */
    private fun updateFavorite(deviceId: String, key: String) {
        val ctrl = container?.get() ?: return
        val cloud = ctrl.getConnectionType() ?: return
        cloud.updateDeviceProperty(deviceId, key)?.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())?.subscribe({
            device = it
            syncFavoriteMaps(it)
        }, { throwable ->
            Logger.error("delete failed")
            view?.get()?.showWarning(R.string.warning_network_error)
        })?.let { disposables.add(it) }
    }

    /**
     * deleteNameKey holds the slot's id key and deleteKey its name key, so the id key is sent
     * first. The two requests are separate, each success triggers its own resync, and showEmpty
     * runs at once without waiting for either.
     */
    fun clearFavoriteMap(deviceId: String, mapId: String) {
        var deleteKey: String? = null
        var deleteNameKey: String? = null
        for (i in 1..6) {
            val favMapId = favoriteId(i)
            if (favMapId != null && favMapId == mapId) {
                deleteKey = "fav_map_${i}_name"
                deleteNameKey = "fav_map_${i}_id"
                break
            }
        }
        if (deleteNameKey != null) {
            updateFavorite(deviceId, deleteNameKey)
        }
        if (deleteKey != null) {
            updateFavorite(deviceId, deleteKey)
        }
        view?.get()?.showEmpty()
    }

    /**
     * A disposed CompositeDisposable disposes anything added to it later, so requests started
     * after detach are cancelled immediately.
     */
    fun detach() {
        context = null
        if (!disposables.isDisposed) {
            disposables.dispose()
        }
    }

    /**
     * Each successful history fetch pushes the full task list to taskListSubject.
     */
    fun loadSweepHistory(deviceId: String) {
        val ctrl = container?.get() ?: return
        val cloud = ctrl.getConnectionType() ?: return
        cloud.getTasks(deviceId)?.subscribe({ historyMoshi ->
            taskListSubject.onNext(historyMoshi)
        }, { throwable ->
            onSweepHistoryError(throwable)
        })?.let { disposables.add(it) }
    }

    /**
     * A cached subject is returned as is, and BehaviorSubject replays the last result to late
     * subscribers. When decodeTaskResult returns null the subject never emits.
     */
    fun getTaskResult(taskId: String): Observable<TaskResultMoshi> {
        if (taskDetails.containsKey(taskId)) {
            return taskDetails[taskId] ?: Observable.error(NullPointerException())
        }

        // Missing device, controller or connection is reported as a NullPointerException error.
        val deviceId = device?.deviceId ?: return Observable.error(NullPointerException())
        val ctrl = container?.get() ?: return Observable.error(NullPointerException())
        val cloud = ctrl.getConnectionType() ?: return Observable.error(NullPointerException())

        val subject = BehaviorSubject.create<TaskResultMoshi>()
        taskDetails[taskId] = subject

        // On failure the cache entry is removed before the error is passed on, so a later call
        // sends a new request.
        cloud.getTask(deviceId, taskId).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeBy(onError = { throwable ->
            taskDetails.remove(taskId)
            subject.onError(throwable)
        }, onSuccess = { taskMoshi ->
            val taskResult = taskMoshi.decodeTaskResult()
            if (taskResult != null) {
                // Stores the task's map metadata in mapItems so a later fetchMapBinary and
                // renderMap can find exploreMap for this map id.
                val mapId = taskResult.exploreMap.mapId
                val cached = mapItems.firstOrNull { it.mapId == mapId }
                if (cached == null) {
                    mapItems.add(MapCacheData(mapId = mapId, exploreMap = taskResult.exploreMap))
                } else {
                    cached.exploreMap = taskResult.exploreMap
                }
                subject.onNext(taskResult)
            }
        })

        return subject
    }

    /**
     * Needed by renderMap; detach clears it again.
     */
    fun attachContext(context: Context) {
        this.context = context
    }
}
