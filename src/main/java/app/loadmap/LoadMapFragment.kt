/*
 * Draws one cached map's geometry into a MapView and fits the zoom once. onAttach looks up the
 * presenter, and onResume finds the cache entry with this mapId, gives its MapData to the view's
 * layers and passes the MapMoshi to applyMapData. applyMapData sets the scroll bounds, walls,
 * regions and dock, then starts a 50 ms timer that drives the animation and the one-time fit.
 * onPause and onDestroyView drop that timer, so each resume starts a fresh one.
 */
package app.loadmap

import android.content.Context
import android.graphics.Color
import android.graphics.RectF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.alexa.errorHandler
import app.alexa.toRegion as toMapRegion
import app.alexa.toVirtualWall
import app.binding.FragmentLoadMapBinding
import app.config.AppConfig
import app.map.DockPose
import app.map.MapData
import app.model.RegionModel
import com.dorrinia.android.common_models.moshi.MapMoshi
import com.dorrinia.android.robohome.views.controls.map_view.MapView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import kotlin.math.min

/**
 * Shows one saved map, chosen by mapId, from the activity-scoped MapPresetPresenter's cached map
 * items. mapId is kept in the arguments, so a recreated fragment shows the same map.
 */
class LoadMapFragment() : Fragment() {

    /**
     * Stores mapId in the arguments bundle because the framework re-creates fragments through the
     * no-arg constructor.
     */
    constructor(mapId: String) : this() {
        arguments = Bundle().apply { putString("mapId", mapId) }
    }

    /**
     * Throws if the arguments are missing or have no mapId.
     */
    val mapId: String get() = requireArguments().getString("mapId")!!

    private var mapView: MapView? = null
    /**
     * onDetach clears this reference, and onResume returns early when it is null or has been
     * collected.
     */
    private var viewModelRef: WeakReference<MapPresetPresenter>? = null
    private val disposables = CompositeDisposable()
    /**
     * onResume sets this and the first timer tick clears it, so the zoom is fitted at most once
     * per resume.
     */
    private var shouldAutoFit = true

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val activity = requireActivity()
        val viewModelProvider = ViewModelProvider(activity)
        val lifeCycleViewModel = viewModelProvider.get(MapPresetPresenter::class.java)
        viewModelRef = WeakReference(lifeCycleViewModel)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = FragmentLoadMapBinding.inflate(inflater, container, false)
        mapView = binding.mapView
        if (AppConfig.getInstance().isLightTheme) {
            mapView?.background = null
            mapView?.setBackgroundColor(Color.WHITE)
        }
        return binding.root
    }

    override fun onPause() {
        super.onPause()
        // clear() rather than dispose() keeps the container usable for the subscription added on
        // the next resume.
        disposables.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposables.clear()
    }

    override fun onDetach() {
        super.onDetach()
        viewModelRef = null
    }

    /**
     * Any exception from these view calls is caught and printed, so a bad map can leave the view
     * partly configured.
     */
    private fun applyMapData(mapMoshi: MapMoshi, mapData: MapData) {
        try {
            // World bounds are the origin plus cell count times cell size; e.g. realX -10,
            // dimensionX 400 and resolutionX 0.05 give a right edge of 400*0.05-10 = 10.
            val bounds = RectF(
                mapMoshi.realX,
                mapMoshi.realY,
                mapMoshi.dimensionX * mapMoshi.resolutionX + mapMoshi.realX,
                mapMoshi.dimensionY * mapMoshi.resolutionY + mapMoshi.realY
            )
            mapView?.showScrollArea(bounds)
            mapView?.setCenter(mapData.center, false)

            mapMoshi.virtualWalls
                ?.map { it.toVirtualWall() }
                ?.also {
                    mapView?.setVirtualWalls(ArrayList(it))
                }

            // Forbidden and sweep regions share one list for setPendingRegions, and the sweep
            // regions are also kept separately below.
            val regionList = arrayListOf<RegionModel>()

            mapMoshi.forbiddenRegions
                ?.map { it.toMapRegion() }
                ?.let {
                    regionList.addAll(it)
                }

            val sweepRegionList = mapMoshi.sweepRegions
                ?.map { it.toMapRegion() }
                ?.also {
                    regionList.addAll(it)
                }

            mapView?.setPendingRegions(regionList)

            if (null != sweepRegionList) {
                // Sweep regions that share a group with another sweep region
                val submitRegionList = arrayListOf<RegionModel>()
                // For each sweep region with a non-null groupId, every sweep region in the same
                // group, itself included, is appended; a group of two adds both regions twice, and
                // regions with a null groupId are never added.
                sweepRegionList.forEach { parentRegion ->
                    val childList = arrayListOf<RegionModel>()
                    sweepRegionList.forEach { region ->
                        if (null != parentRegion.groupId && region.groupId == parentRegion.groupId) {
                            childList.add(region)
                        }
                    }
                    if (childList.isNotEmpty()) {
                        submitRegionList.addAll(childList)
                    }
                }
                if (submitRegionList.isNotEmpty()) {
                    mapView?.setShowSweepingRegion(true)
                    mapView?.setPendingRegionList(submitRegionList)
                }
            }

            mapView?.setDockVisible(false)

            mapMoshi.dockPose?.let {
                mapView?.setDockPose(DockPose(it.x, it.y, it.z, it.yaw, it.roll, it.pitch))
            }

            // Ticks on the computation scheduler and switches to the main thread because each tick
            // touches MapView; the subscription stays in disposables until pause or view
            // destruction.
            Observable.interval(50, TimeUnit.MILLISECONDS, Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = errorHandler,
                    onNext = {
                        mapView?.updateAnimation()
                        if (shouldAutoFit) {
                            // viewWidth and viewHeight are the view size in dp plus 0.5, e.g. 1080
                            // px at density 3 gives 360.5; each is compared against the map's
                            // logical size.
                            val scale = resources.displayMetrics.density
                            mapView!!.let { mapView ->
                                val viewWidth = mapView.width / scale + 0.5f
                                val viewHeight = mapView.height / scale + 0.5f
                                val pixelRect = mapData.toLogicalRect(bounds)
                                val dockWidth = pixelRect.width().toFloat()
                                val dockHeight = pixelRect.height().toFloat()

                                // Zoom to fit once when the map covers more than half of the view
                                if (mapView.width != 0 && dockWidth > viewWidth / 2) {
                                    // The scale is the smaller axis ratio with a 12-pixel margin,
                                    // e.g. a 1080x1500 view and a 400x300 map give min(2.67, 4.96)
                                    // = 2.67. No scale is set before layout, or when the map spans
                                    // half the view or less on both axes.
                                    val widthScale = (mapView.width - 12) / dockWidth
                                    val heightScale = (mapView.height - 12) / dockHeight
                                    mapView.setScale(min(widthScale, heightScale), true)
                                } else if (mapView.height != 0 && dockHeight > viewHeight / 2) {
                                    val widthScale = (mapView.width - 12) / dockWidth
                                    val heightScale = (mapView.height - 12) / dockHeight
                                    mapView.setScale(min(widthScale, heightScale), true)
                                }
                            }
                            // This is cleared after the first tick whether or not a branch ran, so
                            // a tick that comes before layout leaves the map unfitted.
                            shouldAutoFit = false
                        }
                    }
                ).also {
                    disposables.add(it)
                }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        // Returns without drawing when the presenter is gone or has no entry for this mapId.
        val mapCacheData = viewModelRef
            ?.get()
            ?.mapItems
            ?.firstOrNull { it.mapId == mapId }
            ?: return
        // The view gets only a weak reference, so the cache entry's strong hold keeps the MapData
        // alive.
        mapView?.initLayers(WeakReference(mapCacheData.exploreMapDataCache))
        mapView?.setMopForbiddenFeatureSupport(true)
        mapView?.setShowMopForbidden(true)
        mapView?.setMopForbiddenFeatureSupport(true)
        mapView?.setShowMopForbidden(true)
        shouldAutoFit = true
        // Nothing is drawn while exploreMap is still null.
        mapCacheData.exploreMap?.run {
            applyMapData(this, mapCacheData.exploreMapDataCache)
        }
    }
}
