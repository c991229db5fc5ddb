/*
 * Draws the smart-area overlay of a map: per-area fan and mop icons, the selected area's name, and
 * numbered clean-order circles. The colouring is done by child MapTileView tiles, each covering a
 * 512×512 logical square; they are created on demand and laid out again whenever this view
 * invalidates. Selection state lives in three linked structures (areasById, selectedAreasById,
 * selectedAreaList) that toggleAreaAt and applySchedule keep in step, renumbering clean orders
 * 1..n in selection order. Property edits go to a copy of the picked zone and are collected in
 * editedSmartAreas, which onDraw prefers over the source zones. setSmartAreas must run before
 * edits are recorded.
 */
package com.dorrinia.android.robohome.views.controls.map_view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import app.alexa.radiansToDegrees
import com.dorrinia.android.common_models.moshi.ScheduleRegionData
import com.dorrinia.android.common_models.moshi.ScheduleSmartSweepInfo
import com.dorrinia.android.common_models.moshi.SmartSweepInfo
import com.tesla.android.vacuum.goog.R
import java.lang.ref.WeakReference
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt
import app.map.MapData
import app.map.MapPoint
import app.model.CleaningMode
import app.model.FanMode
import app.model.MapZone
import app.model.MopMode
import app.model.SmartSweepRegion

/**
 * Map layer that colours smart areas and draws their fan/mop modes and clean order.
 */

@SuppressLint("ViewConstructor")
class SmartAreaMapView(context: Context, mapData: WeakReference<MapData>) :
    BaseMapView(context, mapData) {

    /**
     * Cache of tiles created so far; getOrCreateTile searches it linearly by grid index, so each
     * index gets at most one tile.
     */
    private val tiles = ArrayList<MapTileView>()
    private var sourceAreas: List<MapZone>? = null
    /**
     * Zones changed through the set…OfSelected methods. It is null until setSmartAreas creates it,
     * and then it starts empty.
     */
    private var editedSmartAreas: ArrayList<MapZone>? = null
    /**
     * Source zones by id. These objects, not the copies, carry the selected flag, count and
     * cleanOrder that onDraw reads for the clean-order circles.
     */
    private var areasById = linkedMapOf<Int, MapZone>()
    /**
     * Insertion-ordered map of selected zones. Its order decides the order of the rooms in
     * smartSweep and getScheduleSmartSweep.
     */
    private var selectedAreasById = linkedMapOf<Int, MapZone>()
    /**
     * Selection order that renumberCleanOrder walks to give clean orders 1, 2, 3…
     */
    private var selectedAreaList = arrayListOf<MapZone>()

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 17 * resources.displayMetrics.density
        color = Color.BLACK
    }

    private var sweepFanModeIcon: Bitmap? = null
    private var mopModeIcon: Bitmap? = null

    private val fanModeIcons: Map<FanMode, Bitmap> =
        hashMapOf(
            FanMode.SILENCE to BitmapFactory.decodeResource(
                resources,
                R.mipmap.activity_device_fan_mode_1
            ),
            FanMode.NORMAL to BitmapFactory.decodeResource(
                resources,
                R.mipmap.activity_device_fan_mode_2
            ),
            FanMode.HIGH to BitmapFactory.decodeResource(
                resources,
                R.mipmap.activity_device_fan_mode_3
            ),
            FanMode.FULL to BitmapFactory.decodeResource(
                resources,
                R.mipmap.activity_device_fan_mode_4
            )
        )
    private val mopModeIcons: Map<MopMode, Bitmap> =
        hashMapOf(
            MopMode.NONE to BitmapFactory.decodeResource(
                resources,
                R.mipmap.activity_device_mop_mode_none
            ),
            MopMode.SLOW to BitmapFactory.decodeResource(
                resources,
                R.mipmap.activity_device_mop_mode_slow
            ),
            MopMode.NORMAL to BitmapFactory.decodeResource(
                resources,
                R.mipmap.activity_device_mop_mode_normal
            ),
            MopMode.FAST to BitmapFactory.decodeResource(
                resources,
                R.mipmap.activity_device_mop_mode_fast
            ),
            MopMode.MAX to BitmapFactory.decodeResource(
                resources,
                R.mipmap.activity_device_mop_mode_max
            )
        )

    private val textBounds = Rect()

    /**
     * Zone picked by the last selectAreaAt or toggleAreaAt. It is either an entry of
     * editedSmartAreas or a fresh copy of a source zone, so edits never change sourceAreas
     * directly.
     */
    private var selectedArea: MapZone? = null

    /**
     * The setter invalidates so the icons appear or disappear on the next frame.
     */
    var showSmartAreaProperties: Boolean = false
        set(value) {
            field = value
            invalidate()
        }

    var showSmartAreaCleanOrder: Boolean = false
        set(value) {
            field = value
            invalidate()
        }

    var showSmartSweep: Boolean = false
        set(value) {
            field = value
            invalidate()
        }
    
    /**
     * One path reused for every clean-order circle; it is reset before each circle, so no Path is
     * allocated per area per frame.
     */
    private val circlePath = Path().apply {
        fillType = Path.FillType.EVEN_ODD
    }

    /**
     * Multiplies both the circle radius and the order text size. It stays at 1.0 in this class.
     */
    private var cleanOrderScale = 1.0f
    private val cleanOrderCirclePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.5f * resources.displayMetrics.density
        color = Color.argb(0xFF, 0x60, 0x62, 0x66)
    }
    private val cleanOrderTextSize = 13f * resources.displayMetrics.density
    private val cleanOrderTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = cleanOrderTextSize
        color = Color.argb(0xFF, 0x60, 0x62, 0x66)
    }
    private val cleanOrderTextBounds = Rect()

    init {
        // A ViewGroup skips onDraw by default; this turns drawing back on so the icons and circles
        // are painted over the tiles.
        setWillNotDraw(false)
        setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Returns the cached tile for a grid index, or creates, attaches and lays out a new one. For
     * example, index (2,1) covers logical x 1024..1536 and y 512..1024.
     */
    private fun getOrCreateTile(indexInMap: Point): MapTileView {
        tiles.forEach {
            if (it.index == indexInMap) {
                return it
            }
        }

        val tileX = indexInMap.x * 512
        val tileY = indexInMap.y * 512
        val field = Rect(tileX, tileY, tileX + 512, tileY + 512)

        val tile = MapTileView(
            context,
            mapData,
            indexInMap,
            field,
            mapScale,
            MapLayerType.DYEING_MAP
        )

        tiles.add(tile)
        addView(tile)
        layoutRectForLogicalRect(field).run {
            tile.layout(left.roundToInt(), top.roundToInt(), right.roundToInt(), bottom.roundToInt())
        }

        return tile
    }

    /**
     * Rebuilds selectedAreasById from selectedAreaList and numbers zones from 1 in list order. It
     * writes the number both to the listed zone and to its areasById entry, because the two can be
     * different objects. Example: with A,B,C selected and B removed, the list A,C gives A=1 and
     * C=2.
     */
    private fun renumberCleanOrder() {
        val temp = mutableMapOf<Int, MapZone>()
        var order = 0

        selectedAreaList.forEach {
            temp.put(it.id, it)
            order++
            temp[it.id]?.cleanOrder = order
            areasById[it.id]?.cleanOrder = order
            temp[it.id]?.selected = true
        }

        selectedAreasById.clear()
        // mutableMapOf yields a LinkedHashMap, so this cast holds and the selection order is kept.
        selectedAreasById = temp as LinkedHashMap<Int, MapZone>
    }

    /**
     * One region per selected zone, carrying its id and count, in selectedAreasById order.
     */
    private fun buildSmartSweepList(): ArrayList<SmartSweepRegion> {
        val data = arrayListOf<SmartSweepRegion>()
        selectedAreasById.forEach {
            data.add(SmartSweepRegion(it.value.id, it.value.count))
        }
        return data
    }

    /**
     * Rounds up to whole 512-unit tiles. Example: (100, 600) gives (1, 2).
     */
    private fun ceilToTileGrid(logicalPoint: Point): Point {
        return Point(
            ceil(logicalPoint.x / 512.0).toInt(),
            ceil(logicalPoint.y / 512.0).toInt()
        )
    }

    /**
     * Rounds down to the tile containing the point. Example: (500, 1030) gives (0, 2); negative
     * coordinates go to negative indices.
     */
    private fun floorToTileGrid(logicalPoint: Point): Point {
        return Point(
            floor(logicalPoint.x / 512.0).toInt(),
            floor(logicalPoint.y / 512.0).toInt()
        )
    }

    private fun valuesToList(valueMap: LinkedHashMap<Int, MapZone>): ArrayList<MapZone> {
        val list = arrayListOf<MapZone>()
        valueMap.values.forEach {
            list.add(it)
        }
        return list
    }

    /**
     * Redraws every tile the field overlaps, creating missing tiles. It starts from the tile
     * holding the top-left corner and covers ceil(size/512) tiles, plus one more tile on each axis
     * where the far edge reaches the next tile. Example: left 500, width 100, right 600 gives
     * start x 0 and count 1; since 600 ≥ 512 the count becomes 2, so tiles x=0 and x=1 are
     * updated.
     */
    fun markFieldDirty(field: Rect, mode: RedrawMode) {
        val indexInMapLeft = floorToTileGrid(Point(field.left, field.top))
        val indexInMapRightBottom = ceilToTileGrid(Point(field.width(), field.height()))

        if (field.right >= (indexInMapLeft.x + indexInMapRightBottom.x) * 512) {
            indexInMapRightBottom.x++
        }

        if (field.bottom >= (indexInMapLeft.y + indexInMapRightBottom.y) * 512) {
            indexInMapRightBottom.y++
        }

        for (y in 0 until indexInMapRightBottom.y) {
            val indexInMapY = indexInMapLeft.y + y
            for (x in 0 until indexInMapRightBottom.x) {
                val indexInMapX = indexInMapLeft.x + x

                val indexInMap = Point(indexInMapX, indexInMapY)

                val tile = getOrCreateTile(indexInMap)

                tile.updateArea(field = field, mode = mode)
            }
        }

        // Also lays the tiles out again through the overridden invalidate.
        invalidate()
    }

    /**
     * A new list is built on each read, so changing it does not affect the selection.
     */
    val smartSweep: ArrayList<SmartSweepRegion>
        get() {
            return buildSmartSweepList()
        }

    /**
     * NONE means vacuum only; any other mop mode, INHERIT included, switches the zone to mop and
     * vacuum. The zone is added to editedSmartAreas once; if it is already there, the change is
     * made in place. Before setSmartAreas the zone is changed but not recorded.
     */
    fun setMopModeOfSelected(mode: MopMode) {
        this.selectedArea?.mopMode = mode
        if (mode == MopMode.NONE) {
            this.selectedArea?.cleaningMode = CleaningMode.VACUUM_MODE
        } else {
            this.selectedArea?.cleaningMode = CleaningMode.MOP_AND_VACUUM
        }

        val selectedArea = this.selectedArea
        if (selectedArea != null) {
            val selectedAreas = editedSmartAreas ?: return

            // Membership uses MapZone equality, so an equal zone already in the list stops a
            // second entry.
            if (this.selectedArea in selectedAreas) return

            selectedAreas.add(selectedArea)
        }

    }

    /**
     * Same recording rule as setMopModeOfSelected, but only the fan mode changes.
     */
    fun setFanModeOfSelected(mode: FanMode) {
        this.selectedArea?.fanMode = mode

        val selectedArea = this.selectedArea
        if (selectedArea != null) {
            val selectedAreas = editedSmartAreas ?: return

            if (this.selectedArea in selectedAreas) return

            selectedAreas.add(selectedArea)
        }
    }

    /**
     * Same recording rule as setMopModeOfSelected, applied to the name.
     */
    fun setNameOfSelected(name: String) {
        this.selectedArea?.name = name

        val selectedArea = this.selectedArea
        if (selectedArea != null) {
            val selectedAreas = editedSmartAreas ?: return

            if (this.selectedArea in selectedAreas) return

            selectedAreas.add(selectedArea)
        }
    }

    /**
     * Zones edited since the last setSmartAreas, or null before the first call.
     */
    val editedSmartAreaProperties: List<MapZone>?
        get() {
            return editedSmartAreas
        }

    val selectedAreaFanMode: FanMode?
        get() = selectedArea?.fanMode

    val selectedAreaMopMode: MopMode?
        get() = selectedArea?.mopMode

    val selectedAreaName: String?
        get() = selectedArea?.name

    /**
     * Icon drawn for areas whose fan mode is INHERIT. Until it is set, such areas show no fan
     * icon.
     */
    fun setSweepFanMode(mode: Bitmap) {
        sweepFanModeIcon = mode
    }

    /**
     * Icon drawn for areas whose mop mode is INHERIT. Until it is set, such areas show no mop
     * icon.
     */
    fun setMopMode(mode: Bitmap) {
        mopModeIcon = mode
    }

    /**
     * Stores the zones and indexes them by id, then discards earlier edits. areasById is not
     * cleared first, so a repeated id replaces its old entry but ids missing from the new data
     * stay.
     */
    fun setSmartAreas(data: List<MapZone>) {
        sourceAreas = data
        sourceAreas?.forEach {
            areasById.put(it.id, it)
        }
        editedSmartAreas = arrayListOf()
    }

    /**
     * Passes the whole map rectangle, area id 0, Sweeping mode and the state map to every existing
     * tile. No tiles are created here. It returns false only when the map data is gone; an empty
     * map leaves the tiles untouched and still returns true.
     */
    fun applySweepingState(data: HashMap<Int, Int>): Boolean {
        val mapData = mapData.get() ?: return false

        val field = mapData.rectFor(mapData.mapSize)

        data.forEach() {
            for (tile in tiles) {
                tile.updateArea(field, 0, RedrawMode.Sweeping, data)
            }
        }
        return true
    }

    /**
     * Marks each scheduled room as selected, with its count and a clean order from its list
     * position starting at 1. Entries are appended without clearing the previous selection. Every
     * regionId must exist in areasById, or the !! below throws.
     */
    fun applySchedule(data: List<ScheduleRegionData>) {
        var cleanOrder = 1
        for (room in data) {
            areasById[room.regionId]?.count = room.count
            areasById[room.regionId]?.cleanOrder = cleanOrder
            areasById[room.regionId]?.selected = true

            selectedAreasById[room.regionId] = areasById[room.regionId]!!
            selectedAreaList.add(areasById[room.regionId]!!)

            // Only rooms with count 1 are drawn as Selected on the tiles. If the map data is gone,
            // the method returns here and the later rooms are not applied.
            if (room.count == 1) {
                val mapData = mapData.get() ?: return

                val field = mapData.rectFor(mapData.mapSize)

                for (tile in tiles) {
                    tile.updateArea(field, room.regionId, RedrawMode.Selected)
                }
            }
            cleanOrder++
        }
    }

    /**
     * Wraps the selected rooms, in selection order, with their counts in the schedule payload.
     */
    fun getScheduleSmartSweep(): ScheduleSmartSweepInfo {
        val smartSweepInfo = SmartSweepInfo()
        val rooms = ArrayList<ScheduleRegionData>()
        selectedAreasById.forEach {
            rooms.add(ScheduleRegionData(it.value.id, it.value.count))
        }
        smartSweepInfo.rooms = rooms
        val scheduleSmartSweepInfo = ScheduleSmartSweepInfo()
        scheduleSmartSweepInfo.smartSweep = smartSweepInfo
        return scheduleSmartSweepInfo
    }

    /**
     * Tiles are children placed in layout coordinates, so each redraw recomputes their bounds from
     * the current offset and scale. The pivot is set to the view centre plus translation, relative
     * to the tile, so every tile rotates about one shared point and the grid stays joined.
     */
    override fun invalidate() {
        super.invalidate()
        val layoutOffset = layoutOffset
        tiles.forEach {
            val index = it.index
            val field = Rect(index.x * 512, index.y * 512, index.x * 512 + 512, index.y * 512 + 512)
            layoutRectForLogicalRect(field, layoutOffset).run {
                it.layout(
                    left.roundToInt(),
                    top.roundToInt(),
                    right.roundToInt(),
                    bottom.roundToInt()
                )
            }
            it.updateScale(mapScale)
            it.pivotX = (width / 2) - it.x + mapTranslation.x
            it.pivotY = (height / 2) - it.y + mapTranslation.y
            // mapRotation is in radians while View.rotation takes degrees.
            it.rotation = mapRotation.radiansToDegrees()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        canvas ?: return

        // Nothing is drawn until setSmartAreas has supplied the zones.
        val sourceAreas = sourceAreas ?: return

        if (showSmartAreaProperties) {
            sourceAreas.forEach { sourceSmartArea ->
                var smartArea: MapZone = sourceSmartArea
                // An edited copy, when present, wins so unsaved mode changes show at once.
                val editedSmartArea =
                    editedSmartAreas?.firstOrNull { smartArea -> smartArea.id == sourceSmartArea.id }
                if (editedSmartArea != null) {
                    smartArea = editedSmartArea
                }
                // Areas without a valid label point are skipped.
                if (smartArea.point.x.isNaN() || smartArea.point.y.isNaN()) return@forEach
                val point = layoutRotatedCoordinateForPhysicalCoordinate(smartArea.point)

                // no specific fan mode for sweep, using default of its sweep fan mode of system settings!
                if (smartArea.fanMode == FanMode.INHERIT) {
                    if (sweepFanModeIcon != null) {
                        // Icons are drawn at four fifths of their size, and the width is divided
                        // by 5 as an integer first. Example: width 52 gives 10 × 4 = 40.
                        val sideWidth = sweepFanModeIcon!!.width / 5 * 4f
                        val sideHeight = sweepFanModeIcon!!.height / 5 * 4f
                        // The fan icon is centred 3 px left of the area point. Example: point.x
                        // 100 and side 40 span 77..117.
                        val dstRect = RectF(
                            point.x - sideWidth / 2 - 3,
                            point.y - sideHeight / 2,
                            point.x - sideWidth / 2 + sideWidth - 3,
                            point.y - sideHeight / 2 + sideHeight
                        )
                        canvas.drawBitmap(
                            sweepFanModeIcon!!,
                            Rect(0, 0, sweepFanModeIcon!!.width, sweepFanModeIcon!!.height),
                            dstRect,
                            textPaint
                        )
                    }
                } else {
                    val fanModeIcon = fanModeIcons[smartArea.fanMode]
                    if (fanModeIcon != null) {
                        val sideWidth = fanModeIcon.width / 5 * 4f
                        val sideHeight = fanModeIcon.height / 5 * 4f

                        val dstRect = RectF(
                            point.x - sideWidth / 2 - 3,
                            point.y - sideHeight / 2,
                            point.x - sideWidth / 2 + sideWidth - 3,
                            point.y - sideHeight / 2 + sideHeight
                        )
                        canvas.drawBitmap(
                            fanModeIcon,
                            Rect(0, 0, fanModeIcon.width, fanModeIcon.height),
                            dstRect,
                            textPaint
                        )
                    }
                }

                // no specific mop mode for sweep, using default of its sweep mop mode of system settings!
                if (smartArea.mopMode == MopMode.INHERIT) {
                    if (mopModeIcon != null) {
                        val sideWidth = mopModeIcon!!.width / 5 * 4f
                        val sideHeight = mopModeIcon!!.height / 5 * 4f
                        // The mop icon sits to the right of the fan icon with a 6 px gap. Example:
                        // point.x 100 and side 40 span 123..163, next to the fan's 117.
                        val dstRect = RectF(
                            point.x + sideWidth / 2 + 3,
                            point.y - sideHeight / 2,
                            point.x + sideWidth / 2 + sideWidth + 3,
                            point.y - sideHeight / 2 + sideHeight
                        )
                        canvas.drawBitmap(
                            mopModeIcon!!,
                            Rect(0, 0, mopModeIcon!!.width, mopModeIcon!!.height),
                            dstRect,
                            textPaint
                        )
                    }
                } else {
                    val mopModeIcon = mopModeIcons[smartArea.mopMode]
                    if (mopModeIcon != null) {
                        val sideWidth = mopModeIcon.width / 5 * 4f
                        val sideHeight = mopModeIcon.height / 5 * 4f

                        val dstRect = RectF(
                            point.x + sideWidth / 2 + 3,
                            point.y - sideHeight / 2,
                            point.x + sideWidth / 2 + sideWidth + 3,
                            point.y - sideHeight / 2 + sideHeight
                        )

                        canvas.drawBitmap(
                            mopModeIcon,
                            Rect(0, 0, mopModeIcon.width, mopModeIcon.height),
                            dstRect,
                            textPaint
                        )
                    }
                }

            }

            // The selected area's name is centred along the top edge, its baseline 20 px plus the
            // text height from the top.
            selectedArea?.name?.also { name ->
                textPaint.getTextBounds(name, 0, name.length, textBounds)
                canvas.drawText(
                    name,
                    width / 2f - textBounds.width() / 2f,
                    20 + textBounds.height().toFloat(),
                    textPaint
                )
            }
        }

        if (showSmartAreaCleanOrder) {
            sourceAreas.forEach { sourceSmartArea ->
                var smartArea: MapZone = sourceSmartArea
                val editedSmartArea =
                    editedSmartAreas?.firstOrNull { smartArea -> smartArea.id == sourceSmartArea.id }
                if (editedSmartArea != null) {
                    smartArea = editedSmartArea
                }

                if (smartArea.point.x.isNaN() || smartArea.point.y.isNaN()) return@forEach

                val point = layoutRotatedCoordinateForPhysicalCoordinate(smartArea.point)
                // Selection is read from areasById because toggleAreaAt and applySchedule mark the
                // source zones, not the edited copies.
                val selected = areasById.get(sourceSmartArea.id)?.selected

                if (selected == null || selected == false) {
                   return@forEach
                }
                circlePath.apply {
                    reset()
                    addCircle(
                        point.x,
                        point.y,
                        12f * cleanOrderScale * resources.displayMetrics.density,
                        Path.Direction.CCW
                    )
                }
                canvas.drawPath(circlePath, cleanOrderCirclePaint)

                // The text bounds centre the number in the circle at the current scale.
                val orderText = areasById.get(sourceSmartArea.id)?.cleanOrder.toString()
                cleanOrderTextPaint.textSize = cleanOrderTextSize * cleanOrderScale
                cleanOrderTextPaint.getTextBounds(
                    orderText,
                    0,
                    orderText.length,
                    cleanOrderTextBounds
                )
                canvas.drawText(
                    orderText,
                    point.x - cleanOrderTextBounds.width() / 2,
                    point.y + cleanOrderTextBounds.height() / 2,
                    cleanOrderTextPaint
                )

            }
        }

    }

    /**
     * Clears the selection drawn on each tile; the selection maps and clean orders stay as they
     * are.
     */
    fun reloadTiles() {
        tiles.forEach {
            it.clearSelection()
        }
    }

    /**
     * Looks up the area id under a map point in the map's tile data and redraws every tile with
     * that id. The id becomes selectedArea without changing the clean-order selection. It returns
     * false when the point holds id 0, meaning no area.
     */
    fun selectAreaAt(point: MapPoint): Boolean {
        val mapData = mapData.get() ?: return false

        val pointOnMap = mapData.coordinateToPixel(point.x, point.y)
        val selectedTileId =
            mapData.tileTypeAt(pointOnMap.x.toInt(), pointOnMap.y.toInt()).toInt()

        val field = mapData.rectFor(mapData.mapSize)

        for (tile in tiles) {
            tile.updateArea(field, selectedTileId)
        }

        // An already edited zone is reused so later edits keep building on the same object.
        val editedZone = editedSmartAreas?.firstOrNull { it.id == selectedTileId }
        if (editedZone != null) {
            selectedArea = editedZone
        } else {
            selectedArea = sourceAreas?.firstOrNull { it.id == selectedTileId }?.copy()
        }

        return selectedTileId != 0
    }

    /**
     * Like selectAreaAt, but it also flips the area in or out of the clean-order selection and
     * renumbers. Removing rebuilds the list from the remaining map in its insertion order, so the
     * other areas keep their relative order.
     */
    fun toggleAreaAt(point: MapPoint): Boolean {
        val mapData = mapData.get() ?: return false

        val pointOnMap = mapData.coordinateToPixel(point.x, point.y)
        val selectedTileId =
            mapData.tileTypeAt(pointOnMap.x.toInt(), pointOnMap.y.toInt()).toInt()

        val field = mapData.rectFor(mapData.mapSize)

        for (tile in tiles) {
            tile.updateArea(field, selectedTileId, RedrawMode.Selected)
        }

        val editedZone = editedSmartAreas?.firstOrNull { it.id == selectedTileId }
        if (editedZone != null) {
            selectedArea = editedZone
        } else {
            selectedArea = sourceAreas?.firstOrNull { it.id == selectedTileId }?.copy()
        }

        selectedArea?.also { zone ->
            if (selectedAreasById.containsKey(zone.id)) {
                areasById[zone.id]?.count = 0
                areasById[zone.id]?.selected = false
                selectedAreasById.remove(zone.id)
                if (selectedAreasById.size > 0) {
                    selectedAreaList = valuesToList(selectedAreasById)

                } else {
                    selectedAreaList.clear()
                }
                // A deselected zone gets count 0 and order 0, so it drops out of the circles and
                // the sweep lists.
                areasById[zone.id]?.cleanOrder = 0 // when zone's count equal to 0, make its clean order to 0.

                /* renumber cleanOrder value */
                renumberCleanOrder()

            } else {
                // A newly added area gets count 1 on both the source entry and the stored copy,
                // and goes to the end of the order.
                areasById[zone.id]?.count = 1
                areasById[zone.id]?.selected = true
                selectedAreasById[zone.id] = zone
                selectedAreasById.get(zone.id)?.count = 1
                selectedAreaList.add(zone)

                /* renumber cleanOrder value */
                renumberCleanOrder()


            }
        }
        return selectedTileId != 0
    }


    /**
     * Drops all tiles; the next markFieldDirty creates them again from scratch.
     */
    fun clearTiles() {
        tiles.clear()
        removeAllViews()
    }

    /**
     * Resets the count, selected flag and order of every source zone and empties both selection
     * structures. It does not redraw the tiles or invalidate.
     */
    fun resetSelection() {
        areasById.forEach {
            it.value.count = 0
            it.value.selected = false
            it.value.cleanOrder = 0
        }
        selectedAreasById.clear()
        selectedAreaList.clear()
    }

    /**
     * Redraws the tiles with area id 0 and forgets selectedArea; the clean-order selection stays
     * as it is.
     */
    fun clearSelectedArea() {
        val mapData = mapData.get() ?: return
        val field = mapData.rectFor(mapData.mapSize)
        for (tile in tiles) {
            tile.updateArea(field = field, areaId = 0)
        }
        selectedArea = null
    }

    companion object
}
