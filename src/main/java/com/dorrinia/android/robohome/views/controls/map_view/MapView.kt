/*
 * Stacks the map layers of a robot view (a tile map, an optional secondary sweep map, optional
 * smart area and smart door layers, then drawing, region, virtual wall and an optional track
 * layer) beneath a robot image and a dock image, and keeps every layer on the same center, zoom,
 * rotation and drag offset. Until initLayers runs, each layer field is null and every null-safe
 * layer call does nothing. Touches go through the touch listener into GestureTracker, and the
 * GestureListener callbacks apply scale, rotation, drag and taps at once. By contrast, setCenter,
 * setScale and setRobotRotation can set targets that each updateAnimation call moves one step
 * toward. Map data are held weakly, and most of the remaining public methods forward to a single
 * layer.
 */
package com.dorrinia.android.robohome.views.controls.map_view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import app.device.TrackPager
import com.dorrinia.android.common_models.moshi.ScheduleRegionData
import com.dorrinia.android.common_models.moshi.ScheduleSmartSweepInfo
import com.tesla.android.vacuum.goog.R
import app.alexa.radiansToDegrees
import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlin.math.roundToInt
import app.robohome.devicepresenter.ControlMode
import app.map.DockPose
import app.map.MapData
import app.map.MapPoint
import app.map.PhysicalPosition
import app.map.SweepMap
import app.model.FanMode
import app.model.MapZone
import app.model.MopMode
import app.model.RegionModel
import app.model.RegionType
import app.model.SmartSweepRegion
import com.tesla.android.vacuum.goog.R.styleable as Styleable
import com.dorrinia.android.robohome.views.controls.map_view.MapGestureMode as GestureMode

/**
 * Implements GestureListener through onScale, onRotate, onDrag and onTap, and EnabledListener
 * through onEnabledChanged, which only forwards the flag to the drawing listener.
 */
class MapView(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int
) : FrameLayout(context, attrs, defStyleAttr), GestureListener, EnabledListener {

    /**
     * Two-argument form used for XML inflation; passes default style 0 to the main constructor.
     */
    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    /**
     * Last pose from setDockPose. While null, updateDock hides the dock image, and resetAll with
     * trackTrajectory clears it.
     */
    private var dockPose: DockPose? = null
    private var spotView: ImageView? = null
    /**
     * Physical map point of the last spot tap. onRotate uses it to place the spot image again
     * after a rotation; it lasts until clearSpotTarget.
     */
    private var spotTargetLocation: MapPoint? = null
    /**
     * Read only by onTap in SMART_SWEEP mode, to ignore taps while a partition is being chosen or
     * edited.
     */
    private var vacuumImageControlMode: ControlMode? = null
    /**
     * Held weakly, so code that needs the map data returns early without effect once the data are
     * gone. Secondary feeds the sweep layer and its scale ratio; tertiary feeds the smart area and
     * smart door layers.
     */
    private var mapData: WeakReference<MapData>? = null
    private var secondaryMapData: WeakReference<MapData>? = null
    private var tertiaryMapData: WeakReference<MapData>? = null
    private var listener: WeakReference<DrawingListener>? = null

    /**
     * All layers stay null until the first initLayers call; optional ones stay null when their
     * data reference is not given.
     */
    private var scrollMapView: TileMapView? = null
    private var secondaryLayer: SweepMapView? = null
    private var referenceLayer: RoboTrackView? = null
    private var virtualWallLayer: VirtualWallView? = null
    private var regionLayer: SweepRegionView? = null
    private var smartAreaLayer: SmartAreaMapView? = null
    private var smartDoorLayer: SmartDoorView? = null
    private var drawingLayer: DrawingMapView? = null

    /**
     * False until setCenter has jumped once, and again after resetAll. While false,
     * updateAnimation leaves the center alone and an animated setCenter jumps instead of easing.
     */
    private var centerInitialized = false
    /**
     * Center in map coordinates that the layers currently show; targetCenter is the point
     * updateAnimation eases toward.
     */
    private var currentCenter: MapPoint? = null
    private var targetCenter: MapPoint? = null
    /**
     * Robot heading in radians as drawn, eased toward robotRotation. rotationDelta adds up the
     * user's rotate gestures and is added on top for the robot image.
     */
    private var rotation = 0.0f
    private var rotationDelta = 0.0f
    private var robotRotation = 0.0f
    private var scaleInitialized = false
    /**
     * Holds this view only weakly; touch events reach it from the listener set in initLayers.
     */
    private val gestureHandler = GestureTracker(WeakReference(this))
    private val robotImageView = RobotImageView(context)

    private val dockImageView = ImageView(context)
    /**
     * Starts at twice the density, which makes updateScale's robot and dock image scale exactly 1.
     * onScale keeps it between minScale and maxScale, e.g. 1.5 to 15 at density 3.
     */
    private var scale = 2.0f * resources.displayMetrics.density


    /**
     * Secondary map width divided by primary map width, set by updateMapRatio and 1 until then.
     * The secondary layer's zoom is scale times this, and its center pixel is divided by it.
     */
    private var mapScaleRatio = 1.0f
    private val maxScale = resources.displayMetrics.density * 5.0f
    private val minScale = resources.displayMetrics.density * 0.5f
    /**
     * Value that updateAnimation eases scale toward; setScale without animation sets both to the
     * same value.
     */
    private var targetScale = scale
    private var mapGestureMode = GestureMode.NORMAL

    /**
     * When true, the touch listener returns false, so events are neither consumed nor passed on to
     * the gesture tracker or the drawing listener.
     */
    var disableTouch = false

    init {
        // Reads the three flags from XML. The finally block recycles the TypedArray even when a
        // read throws.
        val array = context.theme.obtainStyledAttributes(attrs, Styleable.MapView, 0, 0)
        val hideRobot: Boolean
        val hideDock: Boolean
        try {
            hideRobot = array.getBoolean(R.styleable.MapView_hideRobot, false)
            hideDock = array.getBoolean(R.styleable.MapView_hideDock, false)
            disableTouch = array.getBoolean(R.styleable.MapView_disableTouch, false)
        } finally {
            array.recycle()
        }

        // The dock and robot images are added first with center gravity. initLayers later inserts
        // the map layers at indices from 0, below them, so these images stay drawn on top.
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.gravity = android.view.Gravity.CENTER
        dockImageView.setImageResource(R.mipmap.activity_device_dock)
        addView(dockImageView, params)
        addView(robotImageView, params)
        setRobotHidden(hideRobot)
        setDockVisible(hideDock)
    }


    /**
     * Converts a map coordinate to a primary-map pixel and centers every layer on it. Returns
     * before moving any layer if the primary data are gone, but still records currentCenter.
     */
    private fun updateCenter(center: MapPoint) {
        currentCenter = center
        val data = mapData?.get() ?: return
        val pixelCenter = data.coordinateToPixel(center.x, center.y)
        scrollMapView?.centerOn(pixelCenter)
        referenceLayer?.centerOn(pixelCenter)
        virtualWallLayer?.centerOn(pixelCenter)
        regionLayer?.centerOn(pixelCenter)
        smartDoorLayer?.centerOn(pixelCenter)
        drawingLayer?.centerOn(pixelCenter)
        // The secondary map has its own pixel scale, e.g. ratio 0.5 turns pixel (200, 100) into
        // (400, 200).
        secondaryLayer?.centerOn(MapPoint(pixelCenter.x / mapScaleRatio, pixelCenter.y / mapScaleRatio))

        // The smart area layer uses the tertiary map's own conversion. If that data is gone, it
        // gets the raw map coordinate instead.
        val smartData = tertiaryMapData?.get()
        if (smartData != null) {
            val smartPixel = smartData.coordinateToPixel(center.x, center.y)
            smartAreaLayer?.centerOn(smartPixel)
        } else {
            smartAreaLayer?.centerOn(center)
        }
    }

    /**
     * The robot and dock images scale by scale / density / 2. For example, at density 3 a scale of
     * 6 gives 1 and 12 gives 2, while every layer gets the raw scale.
     */
    private fun updateScale(newScale: Float) {
        scale = newScale
        val pixelDensity = resources.displayMetrics.density
        robotImageView.scaleX = newScale / pixelDensity / 2
        robotImageView.scaleY = newScale / pixelDensity / 2
        dockImageView.scaleX = newScale / pixelDensity / 2
        dockImageView.scaleY = newScale / pixelDensity / 2

        scrollMapView?.setZoom(newScale)
        secondaryLayer?.setZoom(newScale * mapScaleRatio)
        smartAreaLayer?.setZoom(newScale)
        referenceLayer?.setZoom(newScale)
        virtualWallLayer?.setZoom(newScale)
        regionLayer?.setZoom(newScale)
        smartDoorLayer?.setZoom(newScale)
        drawingLayer?.setZoom(newScale)
    }

    /**
     * Places the dock image over the dock pose, or over the robot image while the primary map is
     * missing or not ready.
     */
    private fun updateDock() {
        if (dockPose == null) {
            dockImageView.visibility = View.GONE
        }
        val pose = dockPose ?: return
        // Both coordinates at 88888 or above mean there is no dock position to show
        if (pose.x < 88888.0f || pose.y < 88888.0f) {
            // With no tile map yet, returns and leaves the dock's visibility as it was.
            val target = scrollMapView ?: return
            val data = mapData?.get()
            val shouldUseRobot = data == null || !data.isReady
            // When the map data is not ready, the dock image takes the robot image's position.
            // Otherwise the dock pose is converted to layout coordinates by the tile map.
            val point = if (shouldUseRobot) {
                MapPoint(robotImageView.x, robotImageView.y)
            } else {
                target.layoutRotatedCoordinateForPhysicalCoordinate(MapPoint(pose.x, pose.y))
            }
            // Subtracting half the image size centers the image on the point.
            dockImageView.x = point.x - dockImageView.width / 2
            dockImageView.y = point.y - dockImageView.height / 2
            dockImageView.visibility = View.VISIBLE
        } else {
            dockImageView.visibility = View.GONE
        }
    }

    /**
     * Stores the robot heading and draws the robot image at heading plus user rotation, converted
     * from radians to View degrees.
     */
    private fun updateRotation(newRotation: Float) {
        rotation = newRotation
        val total = rotation + rotationDelta
        robotImageView.rotation = total.radiansToDegrees()
    }

    /**
     * Moves one tenth of the shortest angular distance per call, then wraps by a full turn. For
     * example, current 6.0 and target 0.2 give a wrapped delta of about 0.483, so the next value
     * is about 6.048. Within minDelta it snaps to the target.
     */
    private fun approachAngle(current: Float, target: Float, minDelta: Float): Float {
        val delta = angleDelta(target, current)
        return if (abs(delta) < minDelta) {
            target
        } else {
            (current + delta * 0.1f) % 6.2831855f
        }
    }

    /**
     * Moves one tenth of the remaining distance per call. For example, from 1.0 toward 2.0 it
     * gives 1.1, then 1.19, and so on, and it returns the target once less than minDelta remains.
     */
    private fun approachValue(current: Float, target: Float, minDelta: Float): Float {
        val delta = target - current
        return if (abs(delta) < minDelta) {
            target
        } else {
            current + delta * 0.1f
        }
    }

    // Wraps the difference back by one full turn when it exceeds half a turn
    private fun angleDelta(target: Float, from: Float): Float {
        // For example, target 0.1 and from 6.2 give -6.1, which becomes about 0.183, the short way
        // round.
        val delta = target - from
        return when {
            delta > 3.141592653589793 -> delta - 6.2831855f
            delta < -3.141592653589793 -> delta + 6.2831855f
            else -> delta
        }
    }

    /**
     * The smart door layer always takes the opposite visibility of the wall, region and track
     * layers. The secondary and smart area layers are untouched.
     */
    fun setLayersVisible(visible: Boolean) {
        if (visible) {
            smartDoorLayer?.visibility = View.GONE
            virtualWallLayer?.visibility = View.VISIBLE
            regionLayer?.visibility = View.VISIBLE
            referenceLayer?.visibility = View.VISIBLE
        } else {
            smartDoorLayer?.visibility = View.VISIBLE
            virtualWallLayer?.visibility = View.GONE
            regionLayer?.visibility = View.GONE
            referenceLayer?.visibility = View.GONE
        }
    }

    /**
     * Builds the layer stack once. While scrollMapView is set, later calls are ignored completely,
     * including any new data or drawing listener.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun initLayers(
        data: WeakReference<MapData>,
        secondary: WeakReference<MapData>? = null,
        tertiary: WeakReference<MapData>? = null,
        reference: WeakReference<TrackPager>? = null,
        drawing: WeakReference<DrawingListener>? = null
    ) {
        if (scrollMapView == null) {
            listener = drawing
            mapData = data
            val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            // Next child slot. Each added layer takes the slot after the previous one, so the
            // order of these blocks is the stacking order from the tile map upward, and a skipped
            // optional layer leaves no gap.
            var index = 0
            scrollMapView = TileMapView(context, data)
            addView(scrollMapView, index, params)
            index += 1

            if (secondary != null) {
                secondaryMapData = secondary
                secondaryLayer = SweepMapView(context, data, secondary)
                addView(secondaryLayer, index, params)
                // Starts hidden; setDrawingTrackVisible(true) shows it and loads its tiles.
                secondaryLayer?.visibility = View.INVISIBLE
                index += 1
            }

            if (tertiary != null) {
                tertiaryMapData = tertiary
                smartAreaLayer = SmartAreaMapView(context, tertiary)
                addView(smartAreaLayer, index, params)
                index += 1
                smartDoorLayer = SmartDoorView(context, tertiary)
                addView(smartDoorLayer, index, params)
                index += 1
            }

            drawingLayer = DrawingMapView(context, data)
            addView(drawingLayer, index, params)
            index += 1

            regionLayer = SweepRegionView(context, data, WeakReference(this))
            addView(regionLayer, index, params)
            index += 1

            virtualWallLayer = VirtualWallView(context, data)
            addView(virtualWallLayer, index, params)
            index += 1

            if (reference != null) {
                referenceLayer = RoboTrackView(context, data, reference)
                addView(referenceLayer, index, params)
                index += 1
            }

            // Once touch is enabled, the view consumes every event and feeds it to the gesture
            // tracker.
            setOnTouchListener { view, event ->
                if (disableTouch) {
                    return@setOnTouchListener false
                }
                // Action 0 is MotionEvent.ACTION_DOWN, so the listener hears onDrawingCleared once
                // at the start of each gesture.
                if (event.action == 0) {
                    listener?.get()?.onDrawingCleared()
                }
                gestureHandler.onTouchEvent(event)
                true
            }
        }
    }

    /**
     * Commits the current drawing before turning track editing off.
     */
    fun clearDrawingTrack() {
        drawingLayer?.commitDrawing()
        drawingLayer?.setDrawingTrackEditEnabled(false)
    }

    /**
     * The first call always jumps, even when animated, because updateAnimation needs currentCenter
     * to ease from. Later animated calls only move the target.
     */
    fun setCenter(center: MapPoint, animated: Boolean) {
        if (animated && centerInitialized) {
            targetCenter = center
            return
        }
        updateCenter(center)
        targetCenter = center
        centerInitialized = true
    }

    /**
     * Same jump-or-target rule as setCenter. A jump also sets targetScale, so the animation step
     * does not pull scale back.
     */
    fun setScale(scale: Float, animated: Boolean) {
        if (animated && scaleInitialized) {
            targetScale = scale
            return
        }
        updateScale(scale)
        targetScale = scale
        scaleInitialized = true
    }

    /**
     * Returns without change unless both maps have non-empty bounds and sizes and a center has
     * been set.
     */
    fun updateMapRatio() {
        val primary = mapData?.get()?.bounds
        if (primary == null || primary.isEmpty) {
            return
        }
        val secondary = secondaryMapData?.get()?.bounds
        if (secondary == null || secondary.isEmpty) {
            return
        }
        val primaryWidth = mapData?.get()?.mapSize?.x
        val secondaryWidth = secondaryMapData?.get()?.mapSize?.x
        val baseWidth = primaryWidth ?: return
        val otherWidth = secondaryWidth ?: return
        val center = currentCenter ?: return
        // For example, a primary width of 800 and a secondary width of 400 give 0.5, so the
        // secondary zoom becomes half the main scale.
        val ratio = otherWidth.toFloat() / baseWidth
        val pixelCenter = mapData?.get()?.coordinateToPixel(center.x, center.y) ?: return
        // Only a changed ratio moves the secondary layer, which is placed again at the current
        // center and zoom.
        if (ratio != mapScaleRatio) {
            mapScaleRatio = ratio
            secondaryLayer?.centerOn(MapPoint(pixelCenter.x / mapScaleRatio, pixelCenter.y / mapScaleRatio))
            secondaryLayer?.setZoom(scale * mapScaleRatio)
        }
    }

    fun hideSmartAreaLayer() {
        smartAreaLayer?.visibility = View.VISIBLE
        virtualWallLayer?.visibility = View.VISIBLE
        regionLayer?.visibility = View.VISIBLE
        referenceLayer?.visibility = View.GONE
    }

    fun showAllLayers() {
        smartAreaLayer?.visibility = View.VISIBLE
        virtualWallLayer?.visibility = View.VISIBLE
        regionLayer?.visibility = View.VISIBLE
        referenceLayer?.visibility = View.VISIBLE
    }

    /**
     * Showing the secondary layer also asks it for tiles over the whole secondary bounds; hiding
     * only changes visibility.
     */
    fun setDrawingTrackVisible(visible: Boolean) {
        secondaryLayer?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
        if (visible) {
            val bounds = secondaryMapData?.get()?.bounds
            if (bounds != null) {
                showSecondaryArea(bounds)
            }
        }
    }

    /**
     * One easing step for scale, center and robot heading, each moving a tenth of the way to its
     * target; the center moves only once it has been initialized.
     */
    fun updateAnimation() {
        updateScale(approachValue(scale, targetScale, 0.01f))
        if (centerInitialized) {
            val current = currentCenter
            val target = targetCenter
            if (current != null && target != null) {
                val x = approachValue(current.x, target.x, 0.01f)
                val y = approachValue(current.y, target.y, 0.01f)
                updateCenter(MapPoint(x, y))
            }
        }
        // updateDock runs last, after this step's scale and center have reached the tile map that
        // it asks for the dock's layout position.
        updateRotation(approachAngle(rotation, robotRotation, 0.0034906585f))
        updateDock()
    }

    /**
     * Converts the rectangle with the primary map data and redraws that part of the tile map; does
     * nothing once the data are gone.
     */
    fun showScrollArea(rect: RectF, mode: RedrawMode = RedrawMode.Normal) {
        val data = mapData?.get() ?: return
        scrollMapView?.invalidateRegion(data.toLogicalRect(rect), mode)
    }

    fun showSmartArea(rect: RectF, mode: RedrawMode = RedrawMode.Normal) {
        val data = tertiaryMapData?.get() ?: return
        smartAreaLayer?.markFieldDirty(data.toLogicalRect(rect), mode)
    }

    /**
     * Draws the partition (dyeing) map's rooms over its whole grid. The smart area layer reads the
     * cells from the MapData given to initLayers as tertiary, which map is the current grid of.
     */
    fun loadMapData(map: SweepMap?) {
        val size = map?.size ?: return
        smartAreaLayer?.markFieldDirty(Rect(0, 0, size.x, size.y), RedrawMode.Normal)
    }

    fun setRegionsVisible(visible: Boolean) {
        regionLayer?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Multiplies scale by the gesture factor and clamps it. For example, at density 2 (range 1 to
     * 10), 9 × 1.5 becomes 10.
     */
    override fun onScale(scaleDelta: Float) {
        scale *= scaleDelta
        var scaleChanged = true
        when {
            scale < minScale -> {
                scale = minScale
                scaleChanged = false
            }

            scale > maxScale -> {
                scale = maxScale
                scaleChanged = false
            }
        }
        // Applied without animation so that targetScale follows; otherwise updateAnimation would
        // ease back to the old target.
        setScale(scale, false)
        // The region layer gets the raw factor only when the result was not clamped.
        if (scaleChanged) {
            regionLayer?.applyZoom(scaleDelta)
        }
        // Keeps the spot image at the same scale as the robot and dock images.
        spotView?.apply {
            val density = resources.displayMetrics.density
            scaleX = scale / density / 2f
            scaleY = scale / density / 2f
        }
    }

    /**
     * Adds the gesture to rotationDelta and rotates every layer by the same step, then places the
     * spot and dock images again in rotated layout coordinates.
     */
    override fun onRotate(deltaRadians: Float) {
        rotationDelta += deltaRadians
        val total = rotation + rotationDelta
        robotImageView.rotation = total.radiansToDegrees()
        scrollMapView?.rotate(deltaRadians)
        secondaryLayer?.rotate(deltaRadians)
        smartAreaLayer?.rotate(deltaRadians)
        referenceLayer?.rotate(deltaRadians)
        virtualWallLayer?.rotate(deltaRadians)
        regionLayer?.rotate(deltaRadians)
        smartDoorLayer?.rotate(deltaRadians)
        drawingLayer?.rotate(deltaRadians)
        spotView?.let { view ->
            val spotTarget = spotTargetLocation ?: return@let
            val layoutPoint = scrollMapView?.layoutRotatedCoordinateForPhysicalCoordinate(spotTarget) ?: return@let
            view.x = layoutPoint.x - view.width / 2
            view.y = layoutPoint.y - view.height / 2
            // The spot turns only with the user's rotation, not with the robot heading.
            view.rotation = rotationDelta.radiansToDegrees()
        }
        updateDock()
    }

    /**
     * Layers get the delta rounded to whole pixels, while the robot and spot images move by the
     * exact float delta.
     */
    override fun onDrag(dx: Float, dy: Float) {
        val roundedDelta = Point(dx.roundToInt(), dy.roundToInt())
        robotImageView.x += dx
        robotImageView.y += dy
        scrollMapView?.translateBy(roundedDelta)
        secondaryLayer?.translateBy(roundedDelta)
        smartAreaLayer?.translateBy(roundedDelta)
        referenceLayer?.translateBy(roundedDelta)
        virtualWallLayer?.translateBy(roundedDelta)
        regionLayer?.translateBy(roundedDelta)
        smartDoorLayer?.translateBy(roundedDelta)
        drawingLayer?.translateBy(roundedDelta)
        spotView?.let { spot ->
            spot.x += dx
            spot.y += dy
        }
        updateDock()
    }

    /**
     * Taps act only in the SPOT, SMART_AREA and SMART_SWEEP modes; other modes ignore them.
     */
    override fun onTap(event: MotionEvent) {
        when (mapGestureMode) {
            GestureMode.SPOT -> {
                val scroll = scrollMapView ?: return
                spotView?.let { removeView(it) }
                // Replaces any earlier spot and stores the tap as a map point, read through the
                // rotated tile map.
                spotTargetLocation = scroll.physicalPixelRotatedForLayoutCoordinate(MapPoint(event.x, event.y))
                val bitmap = BitmapFactory.decodeResource(resources, R.mipmap.activity_device_spot_area)
                val spotImage = ImageView(context).apply {
                    setImageBitmap(bitmap)
                    val density = resources.displayMetrics.density
                    scaleX = scale / density / 2f
                    scaleY = scale / density / 2f
                    // Centered on the tap using the bitmap's size, since the new view has not been
                    // measured yet.
                    x = event.x - bitmap.width / 2
                    y = event.y - bitmap.height / 2
                }
                addView(spotImage, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
                spotView = spotImage
            }
            GestureMode.SMART_AREA -> {
                val smart = smartAreaLayer ?: return
                // The result of selectAreaAt goes to the listener as the new drawing-enabled
                // state.
                val mapPoint = smart.physicalPixelRotatedForLayoutCoordinate(MapPoint(event.x, event.y))
                listener?.get()?.onDrawingEnabledChanged(smart.selectAreaAt(mapPoint))
            }
            GestureMode.SMART_SWEEP -> {
                val control = vacuumImageControlMode
                // Taps are ignored while a partition is being chosen or edited.
                if (control == ControlMode.SMART_PARTITION_AREA_CHOOSE || control == ControlMode.SMART_PARTITION_EDIT) {
                    return
                }
                val smart = smartAreaLayer ?: return
                val mapPoint = smart.physicalPixelRotatedForLayoutCoordinate(MapPoint(event.x, event.y))
                smart.toggleAreaAt(mapPoint)
            }
            else -> Unit
        }
    }

    /**
     * Without a smart area layer, returns a newly built ScheduleSmartSweepInfo instead of null.
     */
    fun getScheduleSmartSweep(): ScheduleSmartSweepInfo {
        return smartAreaLayer?.getScheduleSmartSweep() ?: ScheduleSmartSweepInfo()
    }

    /**
     * Counts the smart sweep regions whose count is above zero, and gives 0 when there is no list.
     */
    fun getSmartSweepSelectedCount(): Int {
        val regions = getSmartSweep() ?: return 0
        var count = 0
        regions.forEach { region ->
            if (region.count > 0) {
                count += 1
            }
        }
        return count
    }

    fun getSweepPendingRegions(): List<RegionModel> {
        return regionLayer?.sweepPendingRegions ?: ArrayList()
    }

    /**
     * Clears and redraws the drawing, then turns off both track editing and the picture overlay.
     */
    fun setDrawingTrackState(enabled: Boolean) {
        drawingLayer?.clearDrawingAndRedraw(enabled)
        drawingLayer?.setDrawingTrackEditEnabled(false)
        drawingLayer?.setDrawingWithPicture(false)
    }

    fun resetSmartArea() {
        smartAreaLayer?.reloadTiles()
        smartAreaLayer?.resetSelection()
    }

    fun hasRegion(name: String): Boolean {
        return regionLayer?.hasRegionName(name) ?: false
    }

    /**
     * Clears every layer and removes the spot image. With trackTrajectory, also drops the dock
     * pose and resets the robot and dock images.
     */
    fun resetAll(trackTrajectory: Boolean) {
        scrollMapView?.clearTiles()
        secondaryLayer?.clearTiles()
        smartAreaLayer?.clearTiles()
        referenceLayer?.clearCache()
        virtualWallLayer?.clearVirtualWallsLayer()
        regionLayer?.clearRegions()
        smartDoorLayer?.clearSmartDoors()
        drawingLayer?.clearDrawing()
        // The next setCenter call will jump, even if it is animated.
        centerInitialized = false
        spotView?.let { removeView(it) }
        spotView = null

        if (trackTrajectory) {
            dockPose = null
            robotImageView.rotation = 0.0f
            // Sets each image's top-left corner at the middle of this view, not its center.
            robotImageView.x = width / 2.0f
            robotImageView.y = height / 2.0f
            dockImageView.rotation = 0.0f
            dockImageView.x = width / 2.0f
            dockImageView.y = height / 2.0f
        }
    }

    /**
     * Loads secondary tiles for the rectangle, converted with the secondary map's own data.
     */
    fun showSecondaryArea(rect: RectF) {
        val data = secondaryMapData?.get() ?: return
        secondaryLayer?.updateTilesForRect(data.toLogicalRect(rect))
    }

    fun setDockPose(pose: DockPose) {
        dockPose = pose
        updateDock()
    }

    /**
     * Changing the mode removes any spot image from the view; spotTargetLocation stays until
     * clearSpotTarget.
     */
    fun setMapGestureMode(mode: GestureMode) {
        mapGestureMode = mode
        spotView?.let { removeView(it) }
    }

    fun getRegionsByType(type: RegionType): List<RegionModel> {
        return regionLayer?.getDeletedRegions(type) ?: ArrayList()
    }

    fun getRegionsOfType(type: RegionType): List<RegionModel> {
        return regionLayer?.getSavedRegions(type) ?: ArrayList()
    }

    fun getRegionsForType(type: RegionType): List<RegionModel> {
        return regionLayer?.getAddedRegions(type) ?: ArrayList()
    }

    fun setDockVisible(visible: Boolean) {
        dockImageView.visibility = if (visible) View.GONE else View.VISIBLE
    }

    fun hideSmartAreaLayerOnly() {
        smartAreaLayer?.visibility = View.GONE
    }

    fun setSmartDoorVisible(visible: Boolean) {
        smartDoorLayer?.visibility = if (visible) View.GONE else View.VISIBLE
    }

    fun clearRegionSelection() {
        regionLayer?.deleteSelectedRegion()
    }

    fun resetRegions() {
        regionLayer?.commitRegions()
    }

    fun clearVirtualWalls() {
        virtualWallLayer?.deleteSelectedVirtualWall()
    }

    fun setShowSmartAreaCleanOrder(show: Boolean) {
        smartAreaLayer?.showSmartAreaCleanOrder = show
    }

    fun setDrawingPicture(image: Bitmap) {
        drawingLayer?.setPictureOverlay(image)
    }

    fun showSmartAreaLayer() {
        smartAreaLayer?.visibility = View.VISIBLE
    }

    fun setShowSmartAreaProperties(show: Boolean) {
        smartAreaLayer?.showSmartAreaProperties = show
    }

    fun setDrawingTracks(tracks: List<List<MapPoint>>) {
        drawingLayer?.setTracks(tracks)
    }

    /**
     * Passes the layer's enabled flag on to the drawing listener as track editing enabled.
     */
    override fun onEnabledChanged(enabled: Boolean) {
        listener?.get()?.onTrackEditEnabledChanged(enabled)
    }

    fun setPendingRegions(regions: ArrayList<RegionModel>) {
        regionLayer?.mergeRegionData(regions)
    }

    fun setSmartSweepIndex(index: Int) {
        referenceLayer?.setCurrentStep(index)
    }

    fun setRegionType(type: RegionType) {
        regionLayer?.addRegion(type)
    }

    fun getCurrentSmartDoors(): List<PhysicalPosition>? {
        return smartDoorLayer?.currentSmartDoors
    }

    fun getCurrentVirtualWalls(): ArrayList<PhysicalPosition>? {
        return virtualWallLayer?.getCurrentVirtualWalls()
    }

    fun getDrawingTrackBitmap(): Bitmap? {
        return drawingLayer?.drawingTrackPicture
    }

    fun getEditedDrawingTracks(): ArrayList<List<MapPoint>>? {
        return drawingLayer?.getEditedTracks()
    }

    fun getEditedSmartAreaProperties(): List<MapZone>? {
        return smartAreaLayer?.editedSmartAreaProperties
    }

    /**
     * Returns the weak reference itself, so a caller may find it already cleared.
     */
    fun getMapData(): WeakReference<MapData>? {
        return mapData
    }

    fun getRegionEditMode(): MapViewMode? {
        return regionLayer?.editMode
    }

    fun getScrollMapView(): TileMapView? {
        return scrollMapView
    }

    fun getSelectedAreaFanMode(): FanMode? {
        return smartAreaLayer?.selectedAreaFanMode
    }

    fun getSelectedAreaMopMode(): MopMode? {
        return smartAreaLayer?.selectedAreaMopMode
    }

    fun getSelectedAreaName(): String? {
        return smartAreaLayer?.selectedAreaName
    }

    fun getSelectedRegionName(): String? {
        return regionLayer?.getSelectedRegionLabel()
    }

    fun getSmartSweep(): ArrayList<SmartSweepRegion>? {
        return smartAreaLayer?.smartSweep
    }

    fun getSpotTargetLocation(): MapPoint? {
        return spotTargetLocation
    }

    fun clearSmartDoors() {
        smartDoorLayer?.addSmartDoor()
    }

    fun setSelectedAreaFanMode(mode: FanMode) {
        smartAreaLayer?.setFanModeOfSelected(mode)
    }

    fun clearVirtualWallLayer() {
        virtualWallLayer?.addVirtualWall()
    }

    fun setSelectedAreaMopMode(mode: MopMode) {
        smartAreaLayer?.setMopModeOfSelected(mode)
    }

    fun setSelectedAreaName(name: String) {
        smartAreaLayer?.setNameOfSelected(name)
    }

    fun setSmartAreaProperties(data: List<MapZone>) {
        smartAreaLayer?.setSmartAreas(data)
    }

    fun cancelRegionEditing() {
        regionLayer?.clearSelection()
    }

    fun setSmartDoors(doors: List<PhysicalPosition>) {
        smartDoorLayer?.setSmartDoors(doors)
    }

    fun setSmartAreaPriorities(priorities: HashMap<Int, Int>) {
        smartAreaLayer?.applySweepingState(priorities)
    }

    fun enableDrawingTrack() {
        drawingLayer?.clearDrawing(true)
    }

    fun setSmartSweepRegions(regions: List<ScheduleRegionData>) {
        smartAreaLayer?.applySchedule(regions)
    }

    fun clearSmartArea() {
        smartAreaLayer?.clearSelectedArea()
    }

    fun setPendingRegionList(list: List<RegionModel>) {
        regionLayer?.setPendingRegions(list)
    }

    fun clearSmartDoorLayer() {
        smartDoorLayer?.clearSmartDoors()
    }

    fun setVirtualWalls(walls: ArrayList<PhysicalPosition>) {
        virtualWallLayer?.setVirtualWalls(walls)
    }

    fun clearSpotTarget() {
        spotTargetLocation = null
    }

    fun setDrawingEditEnabled(enabled: Boolean) {
        drawingLayer?.setDrawingEditEnabled(enabled)
    }

    fun setDrawingTrackEnabled(enabled: Boolean) {
        drawingLayer?.setDrawingTrackEditEnabled(enabled)
    }

    fun setIsDrawingTrackSweeping(value: Boolean) {
        drawingLayer?.setDrawingTrackSweeping(value)
    }

    fun setIsDrawingWithPicture(value: Boolean) {
        drawingLayer?.setDrawingWithPicture(value)
    }

    fun setMopForbiddenFeatureSupport(supported: Boolean) {
        regionLayer?.supportMopForbidden = supported
    }

    fun setMopMode(overlay: Bitmap) {
        smartAreaLayer?.setMopMode(overlay)
    }

    fun setRegionEditMode(mode: MapViewMode) {
        regionLayer?.editMode = mode
    }

    /**
     * Stores only the target heading, reduced by a full turn, e.g. 7.0 becomes about 0.717.
     * updateAnimation then turns the robot image toward it.
     */
    fun setRobotRotation(radians: Float) {
        robotRotation = radians % 6.2831855f
    }

    fun setSelectedRegionName(name: String) {
        regionLayer?.setSelectedRegionLabel(name)
    }

    fun setShowMopForbidden(show: Boolean) {
        regionLayer?.shouldShowMopForbidden = show
    }

    fun setShowSweepingRegion(show: Boolean) {
        regionLayer?.shouldShowSweepingRegion = show
    }

    fun setSweepFanMode(overlay: Bitmap) {
        smartAreaLayer?.setSweepFanMode(overlay)
    }

    fun setVacuumImageControlMode(mode: ControlMode) {
        vacuumImageControlMode = mode
    }

    fun setVirtualWallEditMode(mode: VirtualWallEditMode) {
        virtualWallLayer?.setEditMode(mode)
    }

    fun setReferenceVisible(visible: Boolean) {
        referenceLayer?.setReplayPointVisible(visible)
    }

    fun setRobotHidden(hidden: Boolean) {
        robotImageView.visibility = if (hidden) View.GONE else View.VISIBLE
    }

    companion object
}
