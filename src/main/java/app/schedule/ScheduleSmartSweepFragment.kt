package app.schedule

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.binding.FragmentScheduleSmartSweepBinding
import app.config.AppConfig
import app.feedback.AppUtils
import com.dorrinia.android.common_models.moshi.ScheduleSmartSweepInfo
import com.dorrinia.android.robohome.views.controls.map_view.DrawingListener
import com.dorrinia.android.robohome.views.controls.map_view.MapGestureMode
import com.dorrinia.android.robohome.views.controls.map_view.MapView
import com.dorrinia.android.robohome.views.controls.map_view.MapViewMode
import com.tesla.android.vacuum.goog.R
import app.map.MapPoint
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import app.model.DeviceState
import app.model.RegionModel
import app.model.RegionType
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

/**
 * Shows the device map in schedule mode with forbidden zones, walls and smart areas, and lets the
 * selected smart-sweep rooms be read back through scheduleSmartSweepInfo; the DrawingListener
 * callbacks are left empty.
 */
class ScheduleSmartSweepFragment : Fragment(), DrawingListener {
    private lateinit var viewModel: SchedulePresenter
    private val disposables = CompositeDisposable()
    /**
     * Null between onDestroyView and the next onCreateView; every map call uses a safe call, so
     * calls made in that window do nothing.
     */
    private var mapView: MapView? = null
    /**
     * Set on each onResume and cleared by the first ticker pass that handles it.
     */
    private var shouldCenterMap: Boolean = true
    /**
     * Reads the current smart-sweep choice straight from the map view, giving null once the view
     * has been destroyed.
     */
    val scheduleSmartSweepInfo: ScheduleSmartSweepInfo?
        get() = mapView?.getScheduleSmartSweep()

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The presenter comes from the activity's ViewModelProvider, so this fragment shares one
        // SchedulePresenter instance with anything else that asks for it through the same
        // activity; onStart relies on it having been set here.
        val fragmentManager = requireActivity()
        viewModel = ViewModelProvider(fragmentManager).get(SchedulePresenter::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = FragmentScheduleSmartSweepBinding.inflate(inflater, container, false)
        mapView = binding.mapView
        // In the light theme the placeholder is hidden and the root gets a white background.
        if (AppConfig.FeatureFlags.instance.isLightTheme) {
            binding.placeholderView.visibility = View.INVISIBLE
            binding.root.setBackgroundColor(Color.WHITE)
        }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mapView = null
        // Clearing here stops the animation ticker from running against a view that no longer
        // exists.
        disposables.clear()
    }

    override fun onResume() {
        super.onResume()
        shouldCenterMap = true
    }

    override fun onStop() {
        super.onStop()
        // The ticker lives only between onStart and onStop; each onStart subscribes a fresh one.
        disposables.clear()
    }

    override fun onStart() {
        super.onStart()

        // Without a live container, a device store or map data, none of the map setup below runs.
        val store = viewModel.containerRef?.get()?.deviceStore ?: return
        val mapData = store.mapData ?: return
        // Layer setup, the first centering and the map data load happen only when dyeing map data
        // exists; the steps after this block still run without it.
        viewModel.containerRef?.get()?.deviceStore?.dyeingMapData?.let { dyeingMapData ->
            mapView?.initLayers(
                WeakReference(mapData),
                null,
                WeakReference(dyeingMapData),
                null,
                WeakReference(this)
            )
            mapView?.setMopForbiddenFeatureSupport(viewModel.hasWaterBox())
            mapView?.setShowMopForbidden(true)
            mapView?.setCenter(mapData.center, false)
            mapView?.showAllLayers()
            mapView?.showScrollArea(mapData.bounds)
            mapView?.loadMapData(dyeingMapData.current())
        }
        mapView?.setShowSmartAreaCleanOrder(true)

        store.virtualWall?.let { mapView?.setVirtualWalls(it) }

        // Only forbidden and mop-forbidden regions are passed on as pending regions; all other
        // region types are left out.
        val forbiddenRegions = ArrayList<RegionModel>()
        store.regions?.map {
            if (it.type == RegionType.FORBIDDEN || it.type == RegionType.MOP_FORBIDDEN) {
                forbiddenRegions.add(it)
            }
        }
        mapView?.setPendingRegions(forbiddenRegions)

        // The center is set several times in this method; the last call wins, which is the robot
        // pose when a pose exists and the map size is nonzero on both axes, otherwise the map
        // origin.
        val origin = mapData.origin
        mapView?.setCenter(origin, false)
        mapView?.setRegionEditMode(MapViewMode.SCHEDULE)
        viewModel.containerRef?.get()?.deviceStore?.pose?.let { currentPose ->
            if (mapData.mapSize.x != 0 && mapData.mapSize.y != 0) {
                mapView?.setCenter(MapPoint(
                    currentPose.x,
                    currentPose.y
                ), false)
                // The yaw is turned into view rotation as -yaw + π/2, so a yaw of 0 gives about
                // 1.571 and a yaw of π/2 gives 0.
                mapView?.setRobotRotation((-currentPose.yaw + Math.PI / 2).toFloat())
            }
        }
        // Ticks every 50 ms on the computation scheduler and is delivered on the main thread so
        // the view can be touched; errors are swallowed.
        Observable
            .interval(50, TimeUnit.MILLISECONDS, Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = {}, onNext = {
                mapView?.updateAnimation()
                if (shouldCenterMap) {
                    val density = resources.displayMetrics.density
                    // Converts pixels to density units, so a 1080 px view at density 3 gives
                    // 360.5.
                    val width = mapView!!.width / density + 0.5f
                    val height = mapView!!.height / density + 0.5f

                    val bounds =
                        mapData.toLogicalRect(mapData.bounds)

                    val boundsWidth = bounds.width()
                    val boundsHeight = bounds.height()

                    // Zoom to fit once the map covers more than half of the view in either direction
                    if ((mapView!!.width != 0 && boundsWidth > width / 2) ||
                        (mapView!!.height != 0 && boundsHeight > height / 2)
                    ) {
                        // The scale leaves a 12 px margin and takes the smaller axis ratio so the
                        // whole map fits; with a 1080×1800 px view and 200×150 bounds the ratios
                        // are 5.34 and 11.92, so 5.34 is used.
                        val widthScale = (mapView!!.width - 12) / boundsWidth.toFloat()
                        val heightScale = (mapView!!.height - 12) / boundsHeight.toFloat()
                        val scale = minOf(widthScale, heightScale)
                        mapView!!.setScale(scale, true)
                    }

                    // The flag is cleared whether or not the scale changed, so a fit is tried at
                    // most once per resume.
                    shouldCenterMap = false
                }
            })
            .also { disposables.add(it) }

        val deviceState = viewModel.containerRef?.get()?.stateSubject?.value
        val zones = viewModel.containerRef?.get()?.deviceStore?.smartAreaProperty?.areas

        // Warn when the device is offline or has no smart area data.
        if (deviceState == DeviceState.OFFLINE || deviceState == DeviceState.CONNECTING) {
            AppUtils.showToast(
                requireContext(),
                R.string.warning_device_is_offline
            )
        } else if (zones.isNullOrEmpty()) {
            AppUtils.showToast(
                requireContext(),
                R.string.fragment_schedule_task_text_no_smart_sweep_data_warning
            )
        }
        viewModel.containerRef?.get()?.deviceStore?.smartSweepData
        // Region refresh is posted to the UI thread after the rest of the setup.
        requireActivity().runOnUiThread { refreshRegions() }
    }
    private fun refreshRegions() {
        viewModel.containerRef?.get()?.deviceStore?.dyeingMapData?.let { dyeingMapData ->
            mapView?.setCenter(dyeingMapData.center, true)
            mapView?.setMapGestureMode(MapGestureMode.SMART_SWEEP)
            viewModel.containerRef?.get()?.deviceStore?.smartAreaProperty?.let {
                mapView?.setSmartAreaProperties(it.areas)
            }
        }
        // Returns when there is no schedule or it has no smart rooms; the smart area properties
        // above are still applied.
        val smartRooms =
            viewModel.schedule?.parseScheduleSmartSweepInfo()?.smartSweep?.rooms ?: return
        // Each room is copied with the count of the first room in the same list that has its
        // regionId, so rooms sharing an id all take the first one's count, and 0 is used when
        // nothing matches.
        mapView?.setSmartSweepRegions(smartRooms.map { scheduleRoom ->
            return@map scheduleRoom.copy(count = smartRooms.firstOrNull { it.regionId == scheduleRoom.regionId }?.count ?: 0)
        })
    }

    override fun onDrawingCleared() {
    }

    override fun onDrawingEnabledChanged(enabled: Boolean) {
    }

    override fun onTrackEditEnabledChanged(enabled: Boolean) {
    }
}
