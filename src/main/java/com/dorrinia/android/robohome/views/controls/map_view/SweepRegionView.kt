/*
 * Keeps a list of region quadrilaterals (sweep, forbidden and mop-forbidden) over the map, draws
 * them, and lets the user select, move, resize, rotate, relabel, count and delete them depending
 * on editMode. Each region carries model points and separate displayPoints; map pans, rotations
 * and zooms shift the displayPoints through centerOn, translateBy, rotate and applyZoom, while
 * setZoom and commitRegions rebuild them from the model. The usual cycle is: mergeRegionData loads
 * server data, touch edits change displayPoints, index, mode or state, and the get*Regions methods
 * convert displayPoints back into RegionModel lists for saving. Region state (ADDED, EXISTING,
 * DELETED, NON_EXISTING) decides what is drawn, hit-tested and reported, and commitRegions
 * restores every kept region to its model values. pendingRegions is a separate, non-interactive
 * overlay that follows the same map transforms.
 */
package com.dorrinia.android.robohome.views.controls.map_view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.Rect
import android.view.MotionEvent
import app.config.AppConfig
import app.feedback.AppUtils
import com.tesla.android.vacuum.goog.R
import app.map.MapData
import app.map.MapPoint
import app.model.RegionModel
import app.model.RegionType
import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * 沙盘扫地区域的绘制矩形
 */
@SuppressLint("ViewConstructor")
class SweepRegionView(context: Context,
                      mapData: WeakReference<MapData>,
                      private val gestureListener: WeakReference<EnabledListener>) : BaseMapView(context, mapData) {

    /**
     * Upper bound for the sweep count that a tap cycles through in ACTION_UP: 5 with extended
     * sweep enabled, else 2. It is read once, when the class loads. With 2, repeated taps on a
     * selected sweep region give 1 → 2 → 0 → 1.
     */
    companion object {
        private val MAX_SWEEP_COUNT = if(AppConfig.getInstance().isExtendedSweepEnabled()){
            5
        }else{
            2
        }
    }

    //当前选中的区域多边形
    private var selectedRegion: RPRegionRect? = null

    /**
     * Snapshot of selectedRegion taken at ACTION_DOWN, before any new selection. ACTION_UP
     * compares it with selectedRegion, so the tap that first selects a region does not also toggle
     * its count or mode; only a later tap on the already-selected region does.
     */
    private var touchedRegion: RPRegionRect? = null

    /**
     * All regions in draw order, in every state. DELETED entries stay here until commitRegions so
     * that getDeletedRegions can report them.
     */
    private var regions = arrayListOf<RPRegionRect>()

    /**
     * Overlay regions set by setPendingRegions. They follow map transforms but are never
     * hit-tested, and they are drawn only when shouldShowSweepingRegion is set in FORBIDDEN or
     * NONE mode.
     */
    private var pendingRegions = arrayListOf<RPRegionRect>()

    var shouldShowSweepingRegion: Boolean = false

    //是否支持水箱禁区
    var supportMopForbidden = false

    // 普通扫地区域需要的画笔
    private val sweepFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = if (AppConfig.getInstance().isGreenThemeEnabled()) {
            Color.argb(76, 30, 229, 116)
        } else {
            Color.argb(76, 94, 153, 255)
        }

    }
    /**
     * Same RGB as the fill but fully opaque; labelPaint repeats it for the count text. Stroke
     * width is 2dp in pixels.
     */
    private val sweepStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = resources.displayMetrics.density * 2
        color = if (AppConfig.getInstance().isGreenThemeEnabled()) {
            Color.argb(255, 30, 229, 116)
        } else {
            Color.argb(255, 94, 153, 255)
        }
    }
    private val forbidFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.argb(76, 255, 81, 110)
    }
    private val forbidStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = resources.displayMetrics.density * 2
        color = Color.argb(255, 255, 81, 110)
    }

    /**
     * Shared paint for the handle bitmaps and the mop-forbidden icon.
     */
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    //确保普通扫地区域和禁区的显示的先后顺序
    private fun compareRegions(r1: RPRegionRect?, r2: RPRegionRect?): Int {
        // Resulting order is FORBIDDEN, then SWEEP, then MOP_FORBIDDEN. Because onDraw paints in
        // list order, mop-forbidden regions end up on top; a null or unranked mode compares as 0.
        // The list is sorted only in mergeRegionData, so a mode toggled later keeps its position.
        if (r1?.mode == r2?.mode){
            return 0
        }
        return when (typeOrder(r1?.mode)) {
            1 -> -1
            2 -> 1
            3 -> when (typeOrder(r2?.mode)) {
                1 -> 1
                2 -> -1
                3 -> 0
                else -> 0
            }
            else -> 0
        }
    }

    /**
     * Rank used by compareRegions; null or any other type gives -1.
     */
    private fun typeOrder(type: RegionType?): Int {
        return when (type) {
            RegionType.FORBIDDEN -> 1
            RegionType.MOP_FORBIDDEN -> 2
            RegionType.SWEEP -> 3
            else -> -1
        }
    }


    /**
     * When false, mop-forbidden regions are hidden except in FORBIDDEN edit mode.
     */
    var shouldShowMopForbidden = true

    //绘制区域多边形需要的路径
    private val regionPath = Path().apply {
        // One path is reused for every polygon and badge in onDraw, so each use starts with
        // reset().
        fillType = Path.FillType.EVEN_ODD
    }
    //普通扫地区域的排序序号背景圈
    private val badgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.WHITE
    }

    //绘制普通扫地区域的排序序号文字
    private val labelTextSize = 13f * resources.displayMetrics.density
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = labelTextSize
        color = if (AppConfig.getInstance().isGreenThemeEnabled()) {
            Color.argb(255, 30, 229, 116)
        } else {
            Color.argb(255, 94, 153, 255)
        }
    }
    private val labelBounds = Rect()
    /**
     * Scratch string rebuilt for each badge in onDraw.
     */
    private var label: String = ""
    //区域交互中文字显示
    private val selectedLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 17f * resources.displayMetrics.density
        color = Color.BLACK
    }
    private val selectedLabelBounds = Rect()
    private var selectedLabel: String = ""

    init {
        // Clears the will-not-draw flag so onDraw is called for this view.
        setWillNotDraw(false)
        setBackgroundColor(Color.TRANSPARENT)
    }

    // 当前View的模式
    var editMode: MapViewMode = MapViewMode.NONE
        set(value) {
            field = value
            // Entering SWEEP mode sets the count of every sweep region to 1. sweepPendingRegions
            // reports only regions with index > 0, so all of them start out chosen. The setter
            // does not invalidate.
            if (value == MapViewMode.SWEEP) {
                regions.filter { it.model.type == RegionType.SWEEP }.forEach { it.index = 1 }
            }
        }

    /**
     * Last finger position, used for move and rotate deltas. ACTION_UP resets it to (0,0), and
     * ACTION_DOWN reads (0,0) as meaning that no earlier gesture is still in progress.
     */
    private val touchPoint = MapPoint(0f, 0f)

    /**
     * Finger position at ACTION_DOWN, used only for the 10px drag threshold in ACTION_MOVE.
     */
    private val downPoint = MapPoint(0f, 0f)

    /**
     * Decided at ACTION_DOWN or on the first qualifying move, then kept until ACTION_UP/CANCEL. If
     * it is still NONE at ACTION_UP, the gesture is treated as a tap.
     */
    private var dragMode: DragMode = DragMode.NONE
    // 地图缩放倍率
    private var scale: Float = 1f

    /**
     * Multiplies scale and scales every region's display points about the layout position of the
     * map centre. Example: scale 1.0, then applyZoom(1.5) gives 1.5, then applyZoom(2) gives 3.0.
     */
    fun applyZoom(zoomFactor: Float) {
        scale *= zoomFactor
        val center = layoutLocation(centerLocation)

        regions.forEach {
            it.scale(zoomFactor, center)
        }

        pendingRegions.forEach {
            it.scale(zoomFactor, center)
        }
    }

    /**
     * Rebuilds regions from server data. In any edit mode, unsaved ADDED regions are kept first.
     * Each incoming model is matched to an existing region by id, or to an ADDED region whose
     * first four model points are exactly equal. A match is replaced by an EXISTING region that
     * inherits its count and modified flag. Any other earlier region (for example DELETED or
     * NON_EXISTING, or ADDED outside edit mode) is dropped. Each model needs at least four points.
     */
    fun mergeRegionData(data: ArrayList<RegionModel>) {
        val newRegions = mutableListOf<RPRegionRect>()

        if (editMode != MapViewMode.NONE) {
            newRegions.addAll(regions.filter { q ->
                q.state == RegionState.ADDED
            })
        }

        data.forEach { model ->
            val points = model.points.map { q -> layoutRotatedCoordinateForPhysicalCoordinate(q.copy(), layoutOffsetF) }.toTypedArray()
            val filteredRegions = regions.filter { q ->
                when {
                    //已存在的区域
                    q.model.id != null && q.model.id == model.id -> true
                    //已放入的缓存区域
                    q.state == RegionState.ADDED &&
                            q.model.points[0] == model.points[0] &&
                            q.model.points[1] == model.points[1] &&
                            q.model.points[2] == model.points[2] &&
                            q.model.points[3] == model.points[3] -> true
                    else -> false
                }
            }
            //更新已存在/缓存的区域数据或添加新的成功拉取的区域数据
            if (filteredRegions.isNotEmpty()) {
                // A locally modified region keeps its edited display points; an unmodified one
                // takes the freshly converted server points.
                val region = RPRegionRect(
                    context,
                    model,
                    points = if (filteredRegions[0].isModified) filteredRegions[0].displayPoints else points,
                    state = RegionState.EXISTING
                )
                region.index = filteredRegions[0].index
                region.isModified = filteredRegions[0].isModified
                // The mode comes from the server type even when the region was modified locally.
                region.mode = model.type
                // A selected region stays selected as its server copy.
                if (selectedRegion == filteredRegions[0]) selectedRegion = region
                // Removes the kept ADDED copy so a matched region is not listed twice; for an id
                // match the region is not in newRegions, so nothing is removed.
                newRegions.remove(filteredRegions[0])
                newRegions.add(region)
            } else {
                newRegions.add(
                    RPRegionRect(
                        context,
                        model,
                        points = points,
                        state = RegionState.EXISTING
                    )
                )
            }
        }

        regions.clear()
        regions.addAll(newRegions)
        // Sorting here sets both draw order and hit-test priority.
        regions.sortWith { p0, p1 -> compareRegions(p0, p1) }
        invalidate()
    }

    /**
     * Replaces the overlay. Display points are computed once here and afterwards kept in step by
     * the transform overrides and setZoom.
     */
    fun setPendingRegions(data: List<RegionModel>) {
        pendingRegions.clear()
        data.forEach { model ->
            val points = model.points.map { q -> layoutRotatedCoordinateForPhysicalCoordinate(q, layoutOffsetF) }.toTypedArray()
            pendingRegions.add(RPRegionRect(context, model, points, RegionState.EXISTING))
        }
        invalidate()
    }

    val sweepPendingRegions: List<RegionModel>
        get() {
            // Sweep regions with a non-zero count, in list order. Each is converted back from
            // display points with its current label, angle and count; the type is taken from
            // model.type.
            val selectedRegions = regions.filter { rect ->
                rect.mode == RegionType.SWEEP && rect.index > 0
            }

            val selectedRegionModels = mutableListOf<RegionModel>()

            selectedRegions.forEach { rect ->
                val points = rect.displayPoints.map { physicalPixelRotatedForLayoutCoordinate(it, layoutOffsetF) }.toTypedArray()
                selectedRegionModels.add(
                    RegionModel(rect.model.id, rect.label, points, rect.model.type, rect.angle, rect.index)
                )
            }

            return selectedRegionModels
        }
    /**
     * Map centre at the previous centerOn call, starting at (0,0), so the first call shifts
     * regions by the layout offset between (0,0) and the new centre.
     */
    private var lastCenter = MapPoint(0f, 0f)
    override fun centerOn(centerLocation: MapPoint) {
        super.centerOn(centerLocation)

        val preLocation = layoutLocation(lastCenter)
        val currentLocation = layoutLocation(this.centerLocation)
        lastCenter = this.centerLocation

        // Regions move by the opposite of the centre's layout movement. Example: if the old centre
        // lays out at (100,200) and the new one at (80,250), every region moves by (20,-50).
        val transX = preLocation.x - currentLocation.x
        val transY = preLocation.y - currentLocation.y

        regions.forEach {
            it.translate(transX, transY)
        }
        pendingRegions.forEach {
            it.translate(transX, transY)
        }
    }

    /**
     * After the base rotation, every region's display points are rotated by the same degree about
     * the layout position of the map centre.
     */
    override fun rotate(degree: Float) {
        super.rotate(degree)
        val center = layoutLocation(centerLocation)

        regions.forEach {
            it.rotateAround(degree, center)
        }
        pendingRegions.forEach {
            it.rotateAround(degree, center)
        }
    }

    override fun setZoom(scale: Float) {
        super.setZoom(scale)
        // Outside editing, display points are rebuilt from model points, which drops any
        // display-only changes. In edit modes they are left alone so unsaved edits survive the
        // zoom.
        when (editMode) {
            MapViewMode.NONE, MapViewMode.SHOW, MapViewMode.SCHEDULE -> {
                regions.forEach {
                    it.displayPoints = arrayOf(layoutRotatedCoordinateForPhysicalCoordinate(it.model.points[0].copy()), layoutRotatedCoordinateForPhysicalCoordinate(it.model.points[1].copy()), layoutRotatedCoordinateForPhysicalCoordinate(it.model.points[2].copy()), layoutRotatedCoordinateForPhysicalCoordinate(it.model.points[3].copy()))
                }
                pendingRegions.forEach {
                    it.displayPoints = arrayOf(layoutRotatedCoordinateForPhysicalCoordinate(it.model.points[0].copy()), layoutRotatedCoordinateForPhysicalCoordinate(it.model.points[1].copy()), layoutRotatedCoordinateForPhysicalCoordinate(it.model.points[2].copy()), layoutRotatedCoordinateForPhysicalCoordinate(it.model.points[3].copy()))
                }

                invalidate()
            }
            else -> {}
        }
    }

    /**
     * Draws each visible region as stroke then fill, then sweep count badges, mop-forbidden icons,
     * the pending overlay and finally the selected region's handles and title. The filters below
     * hide deleted regions, show sweep regions only in SWEEP/SCHEDULE/SHOW, and show mop-forbidden
     * regions only when supported and either shown or in FORBIDDEN mode.
     */
    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        if (c == null) {
            return
        }

        regions.forEach {
            // 删除或者不显示的区域不进行绘制
            if (it.state == RegionState.DELETED || it.state == RegionState.NON_EXISTING) {
                return@forEach
            }
            if (it.model.type == RegionType.SWEEP && editMode != MapViewMode.SWEEP
                    && editMode != MapViewMode.SCHEDULE && editMode != MapViewMode.SHOW) {
                return@forEach
            }
            if (it.mode == RegionType.MOP_FORBIDDEN && !supportMopForbidden) { // 不支持水箱禁区
                return@forEach
            }
            if (it.mode == RegionType.MOP_FORBIDDEN && !shouldShowMopForbidden && editMode != MapViewMode.FORBIDDEN) {
                // 不显示水箱禁区且不在禁区编辑模式时不绘制
                return@forEach
            }


            // Paint choice follows model.type, while the mop checks above use mode, which a tap
            // can toggle between FORBIDDEN and MOP_FORBIDDEN.
            val isSweepRegion = it.model.type == RegionType.SWEEP
            val regionStrokePaint =  if (isSweepRegion) sweepStrokePaint else forbidStrokePaint
            val regionFillPaint =  if (isSweepRegion) sweepFillPaint else forbidFillPaint

            // 绘制多边形
            regionPath.reset()
            // The outline closes back to corner 0, so displayPoints must hold at least four
            // points.
            regionPath.moveTo(it.displayPoints[0].x, it.displayPoints[0].y)
            regionPath.lineTo(it.displayPoints[1].x, it.displayPoints[1].y)
            regionPath.lineTo(it.displayPoints[2].x, it.displayPoints[2].y)
            regionPath.lineTo(it.displayPoints[3].x, it.displayPoints[3].y)
            regionPath.lineTo(it.displayPoints[0].x, it.displayPoints[0].y)
            c.drawPath(regionPath, regionStrokePaint)
            c.drawPath(regionPath, regionFillPaint)

            // 绘制序号
            if (it.model.type == RegionType.SWEEP && (editMode == MapViewMode.SHOW || editMode == MapViewMode.SCHEDULE)) {
                regionPath.reset()
                // Badge radius is 12dp scaled by zoom. Example: density 3 and scale 1.5 give a
                // 54px radius and 58.5px text.
                regionPath.addCircle(it.center.x, it.center.y, scale * 12 * resources.displayMetrics.density, Path.Direction.CCW)
                c.drawPath(regionPath, sweepStrokePaint)
                c.drawPath(regionPath, badgePaint)
                // The count is shown with an x prefix, so index 2 reads "x2".
                label = "x${it.index}"
                labelPaint.textSize = labelTextSize * scale
                labelPaint.getTextBounds(label, 0, label.length, labelBounds)
                c.drawText(label,
                        it.center.x - labelBounds.width() / 2,
                        it.center.y + labelBounds.height() / 2,
                        labelPaint)
            }

            if (it.mode == RegionType.MOP_FORBIDDEN) {
                val mopForbiddenBitmap = RPRegionRect.mopForbiddenBitmap
                // Icon scale is capped at 5/density. Example: with density 2.5 the cap is 2, so at
                // scale 3 a 40px icon is drawn at 80px.
                val showScale = if (scale > 5f / resources.displayMetrics.density) 5f / resources.displayMetrics.density else scale
                // A new scaled bitmap is created on every draw for each mop-forbidden region.
                val pendingBitmap = Bitmap.createScaledBitmap(
                        mopForbiddenBitmap,
                        (mopForbiddenBitmap.width * showScale).roundToInt(),
                        (mopForbiddenBitmap.height * showScale).roundToInt(),
                        true
                )
                c.drawBitmap(
                        pendingBitmap,
                        it.center.x - pendingBitmap.width / 2f,
                        it.center.y - pendingBitmap.height / 2f,
                        bitmapPaint
                )
            }
        }

        // The pending overlay always uses the sweep paints.
        if (shouldShowSweepingRegion && (editMode == MapViewMode.FORBIDDEN || editMode == MapViewMode.NONE)) {
            pendingRegions.forEach {
                // 绘制
                regionPath.reset()
                regionPath.moveTo(it.displayPoints[0].x, it.displayPoints[0].y)
                regionPath.lineTo(it.displayPoints[1].x, it.displayPoints[1].y)
                regionPath.lineTo(it.displayPoints[2].x, it.displayPoints[2].y)
                regionPath.lineTo(it.displayPoints[3].x, it.displayPoints[3].y)
                regionPath.lineTo(it.displayPoints[0].x, it.displayPoints[0].y)
                c.drawPath(regionPath, sweepStrokePaint)
                c.drawPath(regionPath, sweepFillPaint)
            }
        }

        if (editMode == MapViewMode.NONE || editMode == MapViewMode.SCHEDULE || editMode == MapViewMode.SHOW) { //不显示缩放旋转控制以及标签
            return
        }
        // 绘制缩放旋转控制
        selectedRegion?.run {
            c.drawBitmap(zoomHandleBitmap, displayPoints[2].x - zoomHandleBitmap.width / 2, displayPoints[2].y - zoomHandleBitmap.width / 2, bitmapPaint)
            c.drawBitmap(rotateHandleBitmap, displayPoints[3].x - rotateHandleBitmap.width / 2, displayPoints[3].y - rotateHandleBitmap.width / 2, bitmapPaint)
            selectedLabel = label
            selectedLabelPaint.getTextBounds(selectedLabel, 0, selectedLabel.length, selectedLabelBounds)
            c.drawText(selectedLabel,
                    (width / 2f) - (selectedLabelBounds.width() / 2f),
                    selectedLabelBounds.height() + 20f,
                    selectedLabelPaint)
        }

    }

    /**
     * Only the first pointer is read. ACTION_DOWN returns true only when a region is hit, so later
     * moves of a gesture that hits nothing are not handled here. In NONE mode the selection is
     * cleared and nothing is consumed.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (editMode == MapViewMode.NONE) {
            selectedRegion = null
            return false
        }

        if (event == null) {
            return false
        }

        if (event.pointerCount <= 0) {
            return false
        }

        val x = event.getX(0)
        val y = event.getY(0)

        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                touchedRegion = selectedRegion

                // 触摸点是否在缩放旋转点上
                val isOnZoomHandle = touchedRegion?.zoomHandleBounds?.contains(x, y) == true
                val isOnRotateHandle = touchedRegion?.rotateHandleBounds?.contains(x, y) == true

                // A touch on the current selection or either of its handles keeps that region; the
                // drag mode is chosen here, with handles taking priority over moving.
                val hitRegion = if (touchedRegion?.contains(x, y) == true || isOnZoomHandle || isOnRotateHandle) {
                    dragMode = when {
                        isOnZoomHandle -> DragMode.ZOOM
                        isOnRotateHandle -> DragMode.ROTATE
                        touchPoint.x != 0f || touchPoint.y != 0f -> DragMode.MOVE
                        else -> DragMode.NONE
                    }
                    touchedRegion
                } else {
                    // Takes the first live region, in list order, of a kind editable in this mode
                    // and containing the point. Where regions overlap, this is the one drawn
                    // lowest.
                    val found = regions.firstOrNull { ((editMode == MapViewMode.SWEEP || editMode == MapViewMode.SCHEDULE || editMode == MapViewMode.SHOW) && it.mode == RegionType.SWEEP || editMode == MapViewMode.FORBIDDEN && (it.mode == RegionType.FORBIDDEN || it.mode == RegionType.MOP_FORBIDDEN)) && it.contains(x, y) && (it.state != RegionState.DELETED && it.state != RegionState.NON_EXISTING) }
                    // In SCHEDULE mode a touch cycles the sweep count 0 → 1 → 2 → 0 on the down
                    // event and does not change the selection. Example: index 2 becomes 3, which
                    // wraps to 0.
                    if (editMode == MapViewMode.SCHEDULE) {
                        if (found != null && found.mode == RegionType.SWEEP) {
                            found.index = found.index + 1
                            if (found.index > 2) {
                                found.index = 0
                            }
                        }
                    } else {
                        // 如果点击的水箱禁区, 但是不支持水箱禁区, 不生效
                        if (found?.mode == RegionType.MOP_FORBIDDEN && !supportMopForbidden) {
                            // This returns before the listener call and before the touch and down
                            // points are updated.
                            return false
                        }
                        selectedRegion = found
                    }
                    found
                }
                // The listener is told whether this gesture landed on a region.
                gestureListener.get()?.onEnabledChanged(hitRegion != null)

                touchPoint.x = x
                touchPoint.y = y
                downPoint.x = x
                downPoint.y = y

                return hitRegion != null
            }

            MotionEvent.ACTION_MOVE -> {
                // Only a selected region in an editing mode can be dragged; SCHEDULE and SHOW use
                // taps only.
                if (selectedRegion == null || editMode == MapViewMode.SCHEDULE || editMode == MapViewMode.SHOW) {
                    // 未选择多边形或不需要使用直接返回
                    return false
                }

                // Reads as (on zoom handle and no drag yet) or already zooming, so once ZOOM
                // starts the corners follow the finger even off the handle.
                if (selectedRegion?.zoomHandleBounds?.contains(x, y) == true && dragMode == DragMode.NONE || dragMode == DragMode.ZOOM) {
                    dragMode = DragMode.ZOOM

                    selectedRegion?.adjustCorners(x, y)
                    touchPoint.x = x
                    touchPoint.y = y
                    return true
                }

                // The same rule applies to rotation: it starts on the rotate handle and then
                // sticks for the rest of the gesture.
                if (selectedRegion?.rotateHandleBounds?.contains(x, y) == true && dragMode == DragMode.NONE || dragMode == DragMode.ROTATE) {
                    dragMode = DragMode.ROTATE
                    val center = selectedRegion!!.center
                    // 向量 u 是旋转点相对于中心点的向量
                    val u = MapPoint(touchPoint.x - center.x,
                            touchPoint.y - center.y)
                    // 向量 v 是当前触摸点相对于中心点的向量
                    val v = MapPoint(x - center.x,
                            y - center.y)

                    val dotProduct = u.x * v.x + u.y * v.y
                    val uLength = sqrt(u.x.pow(2) + u.y.pow(2))
                    val vLength = sqrt(v.x.pow(2) + v.y.pow(2))
                    // acos of the normalised dot product gives the unsigned angle between the last
                    // and current finger vectors. It is NaN when either vector has zero length or
                    // rounding pushes the ratio past ±1, and that case becomes 0.
                    val angle = acos(dotProduct / (uLength * vLength))
                    var angleInDegrees = angle
                    if (angleInDegrees.isNaN()) {
                        angleInDegrees = 0f
                    }
                    // 判断旋转方向
                    val cross = center.x * touchPoint.y + touchPoint.x * y + center.y * x - (center.y * touchPoint.x) - (touchPoint.y * x) - (center.x * y)

                    // cross is the 2D cross product of (touchPoint − centre) and (current −
                    // centre), and its sign gives the direction. Example: centre (0,0), last point
                    // (10,0), current (0,10) give cross 100 > 0, a clockwise turn on screen, so
                    // the angle is passed as positive.
                    selectedRegion?.rotate(if (cross > 0) angleInDegrees else -angleInDegrees)
                    touchPoint.x = x
                    touchPoint.y = y
                    return true
                }

                // A drag starts only once the finger is at least 10px from the down point on
                // either axis. Below that, touchPoint still follows the finger, so the first move
                // delta is measured from the last position, not the down point.
                if (abs(downPoint.x - event.x) < 10f &&
                        abs(downPoint.y - event.y) < 10f) {
                    touchPoint.x = x
                    touchPoint.y = y
                    return false
                }

                // 移动多边形
                dragMode = DragMode.MOVE
                // Marked modified so getSavedRegions includes it. All four display corners shift
                // by the delta since the last event, and model points stay unchanged until a save
                // converts them. With dragMode now MOVE, the zoom and rotate branches above no
                // longer match for the rest of the gesture.
                selectedRegion?.isModified = true
                val dx = x - touchPoint.x
                val dy = y - touchPoint.y
                selectedRegion?.displayPoints!![0].apply {
                    this.x += dx
                    this.y += dy
                }
                selectedRegion?.displayPoints!![1].apply {
                    this.x += dx
                    this.y += dy
                }
                selectedRegion?.displayPoints!![2].apply {
                    this.x += dx
                    this.y += dy
                }
                selectedRegion?.displayPoints!![3].apply {
                    this.x += dx
                    this.y += dy
                }

                touchPoint.x = x
                touchPoint.y = y
                return true
            }

            // CANCEL is handled exactly like UP. With no drag, a tap outside the selection
            // deselects it. A tap on the region that was already selected at down either advances
            // its sweep count, wrapping past MAX_SWEEP_COUNT to 0, or, when mop-forbidden is
            // supported, swaps FORBIDDEN and MOP_FORBIDDEN and marks it modified.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (selectedRegion != null && dragMode == DragMode.NONE) {
                    // 未拖拽时点击可切换禁区/沙盘选择状态
                    if (selectedRegion?.contains(x, y) != true) {
                        selectedRegion = null
                        gestureListener.get()?.onEnabledChanged(false)
                    } else if (selectedRegion == touchedRegion) {
                        if (selectedRegion?.mode == RegionType.SWEEP) {
                            selectedRegion?.index = selectedRegion?.index!! + 1
                            selectedRegion?.index = if (selectedRegion?.index!! > MAX_SWEEP_COUNT) 0 else selectedRegion?.index!!
                        }else if (supportMopForbidden && (selectedRegion?.mode == RegionType.FORBIDDEN || selectedRegion?.mode == RegionType.MOP_FORBIDDEN)) {
                            selectedRegion?.isModified = true
                            selectedRegion?.mode = if (selectedRegion?.mode == RegionType.FORBIDDEN) {
                                RegionType.MOP_FORBIDDEN
                            } else {
                                RegionType.FORBIDDEN
                            }
                        }
                    }
                }

                // Resetting to (0,0) is what the next ACTION_DOWN checks to decide that no drag is
                // in progress.
                touchPoint.x = 0f
                touchPoint.y = 0f
                downPoint.x = 0f
                downPoint.y = 0f

                dragMode = DragMode.NONE
            }
        }

        return false
    }

    /**
     * The integer pan vector is applied to every region's display points after the base class
     * handles it.
     */
    override fun translateBy(transVector: Point) {
        super.translateBy(transVector)

        val transX = transVector.x.toFloat()
        val transY = transVector.y.toFloat()

        regions.forEach {
            it.translate(transX, transY)
        }
        pendingRegions.forEach {
            it.translate(transX, transY)
        }
    }

    fun addRegion(type: RegionType) {
        val validRegions = regions.filter { q ->
            q.mode == type && q.state != RegionState.DELETED && q.state != RegionState.NON_EXISTING
        }
        // The limit counts live regions by current mode, across all states except DELETED and
        // NON_EXISTING.
        if (validRegions.size >= 10) {
            val id = if (type == RegionType.SWEEP) R.string.activity_device_warning_max_ten_region else R.string.activity_device_warning_max_ten_forbid
            AppUtils.showAlertDialog(context, id)
            return
        }

        // The new rectangle spans the middle third of the width and is 200px tall, centred
        // vertically. Example: a 900×1600 view gives left 300, right 600, top 700, bottom 900. The
        // corners run top-left, bottom-left, bottom-right, top-right, so the zoom handle sits
        // bottom-right and the rotate handle top-right.
        val left = width / 3f
        val right = width / 3f * 2f
        val top = (height / 2f) - 100f
        val bottom = height / 2f + 100f
        val p0 = MapPoint(left, top)
        val p1 = MapPoint(left, bottom)
        val p2 = MapPoint(right, bottom)
        val p3 = MapPoint(right, top)

        // 转成物理坐标系
        val mp0 = physicalPixelRotatedForLayoutCoordinate(p0, layoutOffsetF)
        val mp1 = physicalPixelRotatedForLayoutCoordinate(p1, layoutOffsetF)
        val mp2 = physicalPixelRotatedForLayoutCoordinate(p2, layoutOffsetF)
        val mp3 = physicalPixelRotatedForLayoutCoordinate(p3, layoutOffsetF)

        // The default name appends the count of regions with the same model.type plus one,
        // counting regions in every state. Non-sweep types are numbered from FORBIDDEN regions
        // only.
        val label = if (type == RegionType.SWEEP) {
            context.getString(R.string.activity_device_text_default_region_name) + (regions.count { q -> q.model.type == RegionType.SWEEP } + 1)
        } else {
            context.getString(R.string.activity_device_text_default_forbid_name) + (regions.count { q -> q.model.type == RegionType.FORBIDDEN } + 1)
        }

        val model = RegionModel(null, label, arrayOf(mp0, mp1, mp2, mp3), type, 0f, if (type == RegionType.SWEEP) 1 else 0)
        // Display points are the layout corners; the model keeps the converted copies. A new sweep
        // region starts with count 1, other types with 0, and the region becomes the selection.
        val region = RPRegionRect(context, model, arrayOf(p0, p1, p2, p3), RegionState.ADDED)
        regions.add(region)
        selectedRegion = region

        invalidate()
    }

    /**
     * Compares against model.name of every region, deleted ones included; labels changed with
     * setSelectedRegionLabel are not checked.
     */
    fun hasRegionName(name: String): Boolean {
        val names = this.regions.map { q -> q.model.name }
        return name in names
    }

    /**
     * Also drops DELETED entries, so getDeletedRegions will return nothing afterwards;
     * pendingRegions is left as it is.
     */
    fun clearRegions() {
        regions.clear()
        selectedRegion = null

        invalidate()
    }

    /**
     * Returns the stored model objects unchanged, filtered by model.type.
     */
    fun getDeletedRegions(type: RegionType): List<RegionModel> {
        val deletedRegions = regions.filter { q ->
            q.state == RegionState.DELETED && q.model.type == type
        }
        val deletedModels = mutableListOf<RegionModel>()
        deletedRegions.forEach {
            deletedModels.add(it.model)
        }
        return deletedModels
    }

    /**
     * Only server-backed regions edited since the last commit are returned. Points are converted
     * back from display points, and the type is the requested one, so a region toggled to
     * MOP_FORBIDDEN keeps its id but is reported under the new type.
     */
    fun getSavedRegions(type: RegionType): List<RegionModel> {
        val savedRegions = regions.filter { q ->
            (q.state == RegionState.EXISTING) && (q.mode == type) && (q.isModified)
        }

        val savedModels = mutableListOf<RegionModel>()
        savedRegions.forEach {
            val points = it.displayPoints.map { p -> physicalPixelRotatedForLayoutCoordinate(p, layoutOffsetF) }.toTypedArray()
            savedModels.add(
                    RegionModel(it.model.id, it.label, points, type, it.angle, it.index)
            )
        }

        return savedModels
    }

    /**
     * Unsaved additions are returned with a null id. Their converted points are also written into
     * model.points; mergeRegionData matches ADDED regions to returned server data by those four
     * points, so without this write a saved region would not be recognised.
     */
    fun getAddedRegions(type: RegionType): List<RegionModel> {
        // 已删除的不再保存
        val addedRegions = regions.filter { q ->
            q.state == RegionState.ADDED && q.mode == type
        }

        val addedModels = mutableListOf<RegionModel>()
        addedRegions.forEach {
            val points = it.displayPoints.map { p -> physicalPixelRotatedForLayoutCoordinate(p, layoutOffsetF) }.toTypedArray()
            it.model.points[0] = points[0]
            it.model.points[1] = points[1]
            it.model.points[2] = points[2]
            it.model.points[3] = points[3]

            addedModels.add(
                    RegionModel(null, it.label, points, type, it.angle, it.index)
            )
        }

        return addedModels
    }

    /**
     * An EXISTING region becomes DELETED so getDeletedRegions can report it; any other state, such
     * as ADDED, becomes NON_EXISTING, which is hidden and dropped at commit.
     */
    fun deleteSelectedRegion() {
        selectedRegion?.run {
            // 已存在的标记为删除，未提交的标记为不存在
            state = if (state == RegionState.EXISTING) RegionState.DELETED else RegionState.NON_EXISTING
        }
        selectedRegion = null
        gestureListener.get()?.onEnabledChanged(false)

        invalidate()
    }

    /**
     * Keeps EXISTING and DELETED regions and marks them all EXISTING again, dropping ADDED and
     * NON_EXISTING ones. Each kept region is then reset from its model: angle, display points,
     * label, count and mode, and its modified flag is cleared.
     */
    fun commitRegions() {
        val newRegions = regions.filter { it.state == RegionState.EXISTING || it.state == RegionState.DELETED }
        for(region in newRegions) {
            region.state = RegionState.EXISTING
        }
        this.regions.clear()
        this.regions.addAll(newRegions)

        regions.forEach {
            it.angle = it.model.angle
            it.displayPoints = arrayOf(layoutRotatedCoordinateForPhysicalCoordinate(it.model.points[0].copy()), layoutRotatedCoordinateForPhysicalCoordinate(it.model.points[1].copy()), layoutRotatedCoordinateForPhysicalCoordinate(it.model.points[2].copy()), layoutRotatedCoordinateForPhysicalCoordinate(it.model.points[3].copy()))
            it.label = it.model.name
            it.isModified = false
            it.index = it.model.count
            it.mode = it.model.type
        }
        selectedRegion = null

        invalidate()
    }

    /**
     * Returns the saved model name, not a label changed since the last save.
     */
    fun getSelectedRegionLabel(): String? {
        return selectedRegion?.model?.name
    }

    fun setSelectedRegionLabel(name: String) {
        // Only the display label changes, and the region counts as modified so that a save sends
        // it (getSavedRegions). model.name stays until the region is saved.
        selectedRegion?.label = name
        selectedRegion?.isModified = true
    }

    /**
     * Clears the selection without notifying the listener or redrawing.
     */
    fun clearSelection() {
        selectedRegion = null
    }
}
