/*
 * Shows the device's cached map in schedule region-edit mode, marks each cached region with the
 * clean count the current schedule gives it, and lets the host read back the pending sweep
 * regions. onAttach gets the activity-scoped SchedulePresenter and onCreateView keeps the MapView.
 * onStart does all map setup from the presenter's device store, starts a 50 ms refresh tick and
 * shows a warning dialog. The tick subscription lives in a CompositeDisposable that onStop and
 * onDestroyView clear, so each onStart builds a new one. centerPending is set in onResume and used
 * up by the first tick, so zoom-to-fit runs once per resume.
 */
package app.schedule

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.binding.ScheduleMapBinding
import app.config.AppConfig.FeatureFlags
import app.feedback.AppUtils as DialogHelper
import app.map.MapPoint
import app.model.DeviceState
import app.model.RegionModel
import app.model.RegionType
import com.dorrinia.android.robohome.views.controls.map_view.DrawingListener
import com.dorrinia.android.robohome.views.controls.map_view.MapView
import com.dorrinia.android.robohome.views.controls.map_view.MapViewMode
import com.tesla.android.vacuum.goog.R
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.min
import io.reactivex.rxkotlin.subscribeBy

/**
 * Shows the current device map with its regions in schedule region edit mode.
 */
class ScheduleMapFragment : Fragment(), DrawingListener {

    /**
     * Holds the refresh-tick subscription; clear() disposes it but keeps the container usable, and
     * onStart depends on that when it adds a new tick after each stop.
     */
    private val disposables = io.reactivex.disposables.CompositeDisposable()
    private var mapView: MapView? = null
    /**
     * Activity-scoped, so this fragment and WeekdaySelectFragment share the same presenter and
     * schedule; it is set in onAttach, before onStart reads it.
     */
    private lateinit var viewModel: SchedulePresenter
    /**
     * True until the first refresh tick after a resume has run the zoom-to-fit check.
     */
    private var centerPending = true

    override fun onAttach(context: Context) {
        super.onAttach(context)
        viewModel = ViewModelProvider(
            requireActivity()
        )[SchedulePresenter::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val binding = ScheduleMapBinding.inflate(inflater, container, false)
        mapView = binding.mapView
        if (FeatureFlags.lazyInstance.isLightTheme) {
            binding.placeholder.visibility = View.INVISIBLE
            binding.root.setBackgroundColor(Color.WHITE)
        }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view reference so the detached view is not kept; the tick lambda and
        // getPendingSweepRegions read the map through this field.
        mapView = null
        disposables.clear()
    }

    override fun onStop() {
        super.onStop()
        disposables.clear()
    }

    override fun onResume() {
        super.onResume()
        centerPending = true
    }

    override fun onStart() {
        super.onStart()

        // If the controller, store or map data is missing, setup ends here: the map stays empty
        // and neither the refresh tick nor any warning dialog is started.
        val deviceController = viewModel.containerRef?.get() ?: return
        val cacheData = deviceController.deviceStore ?: return
        val mapData = cacheData.mapData ?: return
        mapView?.initLayers(WeakReference(mapData), drawing = WeakReference(this))
        mapView?.showScrollArea(mapData.bounds)
        mapView?.setMopForbiddenFeatureSupport(viewModel.hasWaterBox())
        mapView?.setShowMopForbidden(true)
        // The centre is set up to three times (origin, map center, robot pose), and the last call
        // wins, so the pose decides when it is present.
        mapView?.setCenter(mapData.origin, false)
        cacheData.virtualWall?.let { mapView?.setVirtualWalls(it) }
        // Per-region counts from the parsed schedule; null when there is no schedule, and then
        // every region gets count 0.
        val taskRegions = viewModel.schedule?.parseScheduleInfo()?.region?.regions
        cacheData.regions?.let { regions ->
            mapView?.setPendingRegions(
                ArrayList(
                    regions.map { region ->
                        val cleanTime = taskRegions?.firstOrNull {
                            it.regionId == region.id
                        }?.count ?: 0
                        // A region missing from the schedule gets count 0, e.g. cached regions A
                        // and B with only A scheduled at count 2 give A=2, B=0.
                        region.copy(count = cleanTime)
                    }
                ))
        }

        mapView?.setRegionEditMode(MapViewMode.SCHEDULE)
        mapView?.setCenter(mapData.center, false)

        val pose = viewModel.containerRef?.get()?.deviceStore?.pose
        // A pose is applied only when the map has a nonzero width and height.
        if (pose != null && mapData.mapSize.x != 0 && mapData.mapSize.y != 0) {
            mapView?.setCenter(MapPoint(pose.x, pose.y), false)
            // Rotation is PI/2 minus the pose yaw, so yaw 0 gives about 1.571 rad.
            mapView?.setRobotRotation((PI / 2 - pose.yaw).toFloat())
        }

        // Refresh the map every 50 ms on the main thread
        val ticks = io.reactivex.Observable.interval(50L, TimeUnit.MILLISECONDS, io.reactivex.schedulers.Schedulers.computation()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        disposables.add(
            ticks.subscribeBy({ _: Throwable -> }, onNext = { _: Long ->
                mapView?.updateAnimation()
                if (centerPending) {
                    // Pixel size is turned into dp and rounded with +0.5, e.g. 1080 px at density
                    // 3 gives 360.5.
                    val density = resources.displayMetrics.density
                    val screenWidth = mapView!!.width / density + 0.5f
                    val screenHeight = mapView!!.height / density + 0.5f
                    val bounds = mapData.toLogicalRect(mapData.bounds)
                    val mapWidth = bounds.width().toFloat()
                    val mapHeight = bounds.height().toFloat()
                    // Zoom to fit once the map covers more than half of the view in either direction
                    if ((mapView!!.width != 0 && mapWidth > screenWidth / 2) || (mapView!!.height != 0 && mapHeight > screenHeight / 2)) {
                        val centerPadding = 12
                        val viewportScaleW = (mapView!!.width - centerPadding) / mapWidth
                        val viewportScaleH = (mapView!!.height - centerPadding) / mapHeight
                        val scale = min(viewportScaleW, viewportScaleH)
                        mapView!!.setScale(scale, true)
                    }
                    // Cleared even when no zoom was applied, so a view still measured at zero size
                    // is not checked again until the next resume.
                    centerPending = false
                }
            })
        )

        // Warn about a map without sweep regions while the device is reachable,
        // otherwise warn that the device is offline.
        val regionCount = viewModel.containerRef?.get()?.deviceStore?.regions?.count { it.type == RegionType.SWEEP } ?: 0
        // OFFLINE or CONNECTING always shows the offline warning; any other state warns only when
        // the cached map has no SWEEP regions.
        if (viewModel.containerRef?.get()?.stateSubject?.value != DeviceState.OFFLINE && viewModel.containerRef?.get()?.stateSubject?.value != DeviceState.CONNECTING) {
            if (regionCount == 0) {
                DialogHelper.showAlertDialog(
                    requireContext(), R.string.fragment_schedule_task_warning_no_regions_in_current_map
                )
            }
        } else {
            DialogHelper.showAlertDialog(requireContext(), R.string.warning_device_is_offline)
        }
    }

    /**
     * The three DrawingListener callbacks do nothing here.
     */
    override fun onDrawingEnabledChanged(enabled: Boolean) {}

    override fun onTrackEditEnabledChanged(enabled: Boolean) {}

    override fun onDrawingCleared() {}

    /**
     * Null before onCreateView and after onDestroyView, since it reads through mapView.
     */
    fun getPendingSweepRegions(): List<RegionModel>? = mapView?.getSweepPendingRegions()
}
