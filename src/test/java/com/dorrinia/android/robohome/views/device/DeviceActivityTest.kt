package com.dorrinia.android.robohome.views.device

import android.app.Activity
import android.content.Intent
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.device.DeviceSessionManager
import app.model.DeviceState
import app.map.MapPoint
import app.map.PhysicalPosition
import app.model.FanMode
import app.model.MopMode
import app.model.RegionType
import app.model.SweepDirection
import app.ui.ProgressDialog
import app.ui.GenericCell
import app.ui.TitleBarPart
import com.dorrinia.android.robohome.views.AppDriver
import com.dorrinia.android.robohome.views.controls.map_view.BaseMapView
import com.dorrinia.android.robohome.views.controls.map_view.MapView
import com.dorrinia.android.robohome.views.controls.map_view.RoboTrackView
import com.dorrinia.android.robohome.views.controls.map_view.SmartAreaMapView
import com.dorrinia.android.robohome.views.controls.map_view.TileMapView
import com.dorrinia.android.robohome.views.device.manual_control.ManualControlActivity
import com.dorrinia.android.robohome.views.settings.SettingsRig
import com.tesla.android.vacuum.goog.R
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import protocol.CommandType
import protocol.VirtualWalls
import standin.robot.RobotStandIn
import java.time.Duration
import java.util.UUID
import kotlin.math.abs

/**
 * The device screen opened from the device list after login, against the robot stand-in: each
 * control reaches the robot, and the robot's answer shows on the screen.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceActivityTest {
    private val account = "device-${UUID.randomUUID()}@example.com"
    private val password = "secret-1"
    private val deviceId = UUID.randomUUID().toString()
    private lateinit var robot: RobotStandIn
    private lateinit var center: Activity
    private lateinit var screen: Activity

    @Before
    fun setUp() {
        AppDriver.freshInstall(AppDriver.DEVICE_CENTER)
        val owner = AppDriver.account(account, password)["user_id"] as String
        robot = AppDriver.robot(owner, deviceId, "Kitchen")
        synchronized(AppDriver.cloud.state) {
            val devices = AppDriver.cloud.state.devices
            devices.properties(devices.find(deviceId)!!).putAll(mapOf("fav_map_1_id" to "map-2", "fav_map_1_name" to "Upstairs"))
        }
        center = AppDriver.signIn(account, password)
        open()
        AppDriver.waitUntil("the robot's state") { status() == screen.getString(R.string.device_status_charging) }
    }

    /** The device screen opened from the robot's card. */
    private fun open() {
        val cards = AppDriver.laidOut(center.findViewById<RecyclerView>(R.id.recycler_devices)!!)
        AppDriver.waitUntil("the card") { cards.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.text_device_name)?.text == "Kitchen" }
        cards.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.image_device)!!.performClick()
        screen = AppDriver.next(center, DEVICE)
    }

    @After
    fun tearDown() = AppDriver.stopRobots(listOf(robot))

    private fun status(): String = screen.findViewById<TextView>(R.id.text_status)!!.text.toString()

    private fun robotState(): DeviceState = synchronized(robot) { robot.state }

    private fun tap(id: Int) = AppDriver.tap(screen.findViewById(id)!!)

    private fun controller() = DeviceSessionManager.instance.findDeviceRefById(deviceId)!!.get()!!

    private fun map() = screen.findViewById<MapView>(R.id.map_view)!!

    private fun mapShown() {
        AppDriver.waitUntil("the map on the robot") { controller().deviceStore.mapData.isReady && centredOnRobot<TileMapView>() }
        settle()
    }

    /** The map's layers of type [T]. */
    private inline fun <reified T : View> layers(of: MapView = map()) = (0 until of.childCount).map { of.getChildAt(it) }.filterIsInstance<T>()

    /**
     * The layer [T] of the map [of] has its middle where the robot stands: the map's frames centre
     * each layer on the robot once the layer's map has come.
     */
    private inline fun <reified T : BaseMapView> centredOnRobot(of: MapView = map()): Boolean {
        val pose = controller().deviceStore.pose ?: return false
        val middle = layers<T>(of).single().physicalPixelRotatedForLayoutCoordinate(MapPoint(of.width / 2f, of.height / 2f))
        return abs(middle.x - pose.x) <= 0.1f && abs(middle.y - pose.y) <= 0.1f
    }

    /** A finger on the map: down at the first point, moved through the others, up at the last. */
    private fun touchMap(vararg points: Pair<Float, Float>, on: MapView = map()) {
        val time = SystemClock.uptimeMillis()
        val moves = points.drop(1).map { MotionEvent.ACTION_MOVE to it }
        (listOf(MotionEvent.ACTION_DOWN to points.first()) + moves + (MotionEvent.ACTION_UP to points.last())).forEach { (action, at) ->
            on.dispatchTouchEvent(MotionEvent.obtain(time, time, action, at.first, at.second, 0))
        }
    }

    /** Where the robot is: the middle of the map, moved by [dx] and [dy]. */
    private fun middle(dx: Float = 0f, dy: Float = 0f) = map().width / 2f + dx to map().height / 2f + dy

    /** A region added in the region editor and saved, back on the map from the robot's list. */
    private fun saveNewRegion() {
        mapShown()
        more(R.string.activity_device_button_region_sweep)
        click(R.id.image_edit)
        click(R.id.image_add)
        confirm(R.id.button_ok)
        // The robot's list comes back with the region's id; a new region is chosen once.
        AppDriver.waitUntil("the region on the map") { map().getSweepPendingRegions().singleOrNull()?.id != null }
    }

    /** The partition map opened from the more panel, with the rooms and their settings loaded. */
    private fun openRooms() {
        mapShown()
        more(R.string.activity_device_title_smart_partition)
        AppDriver.waitUntil("the rooms and their settings, on the robot") {
            controller().deviceStore.let { it.dyeingMapData.isReady && it.smartAreaProperty != null } && centredOnRobot<SmartAreaMapView>()
        }
        settle()
    }

    /**
     * Lets an answer the robot just gave reach the screen, which takes it on the main thread; a
     * loading dialog shows until the answer it waits for has come.
     */
    private fun settle() {
        Thread.sleep(100)
        // The map takes a new map's size and centre in frames, which come as the clock moves on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        AppDriver.waitUntil("the screen to take the robot's answer") {
            ShadowDialog.getShownDialogs().none { it is ProgressDialog && it.isShowing }
        }
    }

    /** Opens the more-function panel and taps its cell titled [title]. */
    private fun more(title: Int) {
        tap(R.id.image_more_func)
        val cells = AppDriver.laidOut(screen.findViewById<RecyclerView>(R.id.widget_vacuum_more_recyclerview)!!)
        (0 until cells.childCount).map { cells.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.vacuum_more_item_tv)!!.text == screen.getString(title) }
            .findViewById<View>(R.id.vacuum_more_item_constraint)!!.performClick()
    }

    /** Picks [item] in the load-map list. */
    private fun pick(item: String) {
        val popup = ShadowDialog.getLatestDialog() as AlertDialog
        val list = popup.listView
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it) == item }
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
    }

    private fun click(id: Int) = screen.findViewById<View>(id)!!.performClick()

    private fun confirm(button: Int) = screen.findViewById<View>(R.id.widget_operation_confirm)!!.findViewById<View>(button)!!.performClick()

    private fun shows(state: DeviceState, text: Int) =
        AppDriver.waitUntil("$state on the robot and the screen") { robotState() == state && status() == screen.getString(text) }

    @Test
    fun cleaningStartsPausesResumesAndTheRobotGoesHome() {
        tap(R.id.button_sweep)
        shows(DeviceState.SWEEPING, R.string.device_status_cleaning)
        tap(R.id.button_sweep)
        shows(DeviceState.SWEEPING_PAUSED, R.string.device_status_cleaning_paused)
        tap(R.id.button_sweep)
        shows(DeviceState.SWEEPING, R.string.device_status_cleaning)
        tap(R.id.image_back_home)
        shows(DeviceState.BACK_HOME, R.string.device_status_back_home)
    }

    /** Cleaning started, then paused once the robot has left its dock. */
    private fun pausedOffItsDock() {
        mapShown()
        tap(R.id.button_sweep)
        shows(DeviceState.SWEEPING, R.string.device_status_cleaning)
        // On its dock the robot stands at the map's origin, which counts as no position.
        AppDriver.waitUntil("the robot off its dock") { controller().deviceStore.pose?.let { it.x != 0f && it.y != 0f } == true }
        tap(R.id.button_sweep)
        shows(DeviceState.SWEEPING_PAUSED, R.string.device_status_cleaning_paused)
    }

    @Test
    fun spotCleanStartsAtThePointTappedOnTheMap() {
        pausedOffItsDock()
        more(R.string.activity_device_button_spot_clean)
        touchMap(middle())
        confirm(R.id.button_ok)
        shows(DeviceState.SWEEP_SPOT, R.string.device_status_sweep_spot)
    }

    /** The ids of the regions the robot was told to clean. */
    private fun sweptRegions() = synchronized(robot) { robot.sweepingRegions.let { r -> (0 until r.length()).map { r.getJSONObject(it).getInt("id") } } }

    @Test
    fun aRegionSavedOnTheMapIsTheRobotsAndCleansWhenChosen() {
        saveNewRegion()
        val id = synchronized(robot) { robot.regions.single().getInt("id") }
        // Back from editing, the saved region tapped is the one cleaned.
        confirm(R.id.button_cancel)
        touchMap(middle())
        confirm(R.id.button_ok)
        shows(DeviceState.REGION_SWEEP, R.string.device_status_region_cleaning)
        assertEquals(listOf(id), sweptRegions())
    }

    @Test
    fun aSavedRegionIsCleanedFromTheScreenOpenedAgain() {
        saveNewRegion()
        val id = synchronized(robot) { robot.regions.single().getInt("id") }
        open()
        mapShown()
        more(R.string.activity_device_button_region_sweep)
        touchMap(middle())
        confirm(R.id.button_ok)
        shows(DeviceState.REGION_SWEEP, R.string.device_status_region_cleaning)
        assertEquals(listOf(id), sweptRegions())
    }

    @Test
    fun aSavedRegionIsRenamedThenDeleted() {
        saveNewRegion()
        touchMap(middle())
        click(R.id.image_name)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.input_name)!!.setText("Hall")
        AppDriver.ok(dialog)
        confirm(R.id.button_ok)
        AppDriver.waitUntil("the robot's region renamed") { synchronized(robot) { robot.regions.map { it.getString("label") } } == listOf("Hall") }
        touchMap(middle())
        click(R.id.image_delete)
        confirm(R.id.button_ok)
        AppDriver.waitUntil("the robot's region deleted") { synchronized(robot) { robot.regions.isEmpty() } }
    }

    /** The corners of the robot's one region, in map metres. */
    private fun robotRegionCorners() = synchronized(robot) { robot.regions.single().getJSONArray("points") }
        .let { p -> (0 until p.length()).map { MapPoint(p.getJSONObject(it).getDouble("x").toFloat(), p.getJSONObject(it).getDouble("y").toFloat()) } }

    /** A saved region dragged straight sideways, a move along one axis only, is saved moved by the drag. */
    @Test
    fun aSavedRegionDraggedStraightSidewaysIsSavedMoved() {
        saveNewRegion()
        val before = robotRegionCorners()
        touchMap(middle())
        touchMap(middle(), middle(60f))
        confirm(R.id.button_ok)
        val tiles = layers<TileMapView>().single()
        val from = tiles.physicalPixelRotatedForLayoutCoordinate(middle().let { MapPoint(it.first, it.second) })
        val to = tiles.physicalPixelRotatedForLayoutCoordinate(middle(60f).let { MapPoint(it.first, it.second) })
        assertTrue("the drag spans the map", abs(to.x - from.x) + abs(to.y - from.y) > 0.2f)
        AppDriver.waitUntil("the robot's region moved by the drag") {
            robotRegionCorners().zip(before).all { (now, was) -> abs(now.x - was.x - (to.x - from.x)) <= 0.1f && abs(now.y - was.y - (to.y - from.y)) <= 0.1f }
        }
    }

    /** The robot's walls, read as the app reads them. */
    private fun robotWalls() = VirtualWalls.parse(synchronized(robot) { JSONArray(robot.walls.toString()) })!!.walls

    @Test
    fun aVirtualWallAddedIsSavedAndTheRobotsWallsAreDrawnAndOneRemoved() {
        mapShown()
        more(R.string.activity_device_title_editing_vwall)
        click(R.id.image_add)
        confirm(R.id.button_ok)
        AppDriver.waitUntil("the robot's walls") { synchronized(robot) { robot.walls.length() } == 1 }
        // Walls the robot reports (here set by another app) are the ones drawn, each once.
        val other = PhysicalPosition(start = MapPoint(0.5f, 0.5f), end = MapPoint(1.0f, 0.5f))
        val walls = JSONArray(synchronized(robot) { robot.walls.toString() }).put(JSONArray("[[0.5,0.5],[1.0,0.5]]"))
        AppDriver.publish("device/$deviceId/robot", """{"f":${CommandType.UPDATE_VIRTUAL_WALL.value()},"p":$walls}""")
        AppDriver.waitUntil("the robot's walls on the map") { robotWalls().size == 2 && map().getCurrentVirtualWalls() == robotWalls() }
        // In the editor opened again, the wall in the middle is removed at its middle: the robot keeps the other.
        more(R.string.activity_device_title_editing_vwall)
        touchMap(middle())
        confirm(R.id.button_ok)
        AppDriver.waitUntil("the robot's wall removed") { robotWalls() == listOf(other) }
    }

    @Test
    fun aNoGoAreaSavedOnTheMapIsTheRobots() {
        mapShown()
        more(R.string.activity_device_title_forbid_edit)
        click(R.id.image_add)
        // The new area lands in the middle, on the robot, where it may not stay: it is dragged off.
        touchMap(middle(), middle(map().width / 3f, 150f))
        confirm(R.id.button_ok)
        AppDriver.waitUntil("the robot's no-go area") {
            synchronized(robot) { robot.regions.map { it.getString("type") } } == listOf(RegionType.FORBIDDEN.value.toString())
        }
    }

    /** The lines the map's track layer draws (Robolectric's canvas keeps a description of what is drawn). */
    private fun trackLinesDrawn(): Int {
        val canvas = Canvas()
        layers<RoboTrackView>().single().draw(canvas)
        return Regex("LINE_TO").findAll(shadowOf(canvas).description).count()
    }

    @Test
    fun theRobotsPathShowsOnTheMapWhileItCleans() {
        mapShown()
        tap(R.id.button_sweep)
        shows(DeviceState.SWEEPING, R.string.device_status_cleaning)
        // The path the app holds is the one the robot has driven, and the map draws each of its steps.
        AppDriver.waitUntil("the robot's path on the map") {
            val driven = synchronized(robot) { robot.track.map { MapPoint(it.getDouble(0).toFloat(), it.getDouble(1).toFloat()) } }
            // The path grows as the robot's answers come in, on the MQTT thread.
            val shown = runCatching { ArrayList(controller().deviceStore.robotrackCache.getTracks()) }.getOrDefault(emptyList())
            shown.size >= 3 && shown == driven.take(shown.size) && trackLinesDrawn() >= shown.size - 1
        }
    }

    @Test
    fun aPathDrawnOnTheMapIsCleaned() {
        mapShown()
        more(R.string.activity_device_control_button_drawing_sweep)
        touchMap(middle(), middle(60f), middle(60f, 60f))
        confirm(R.id.button_ok)
        shows(DeviceState.DRAWING_SWEEP, R.string.device_status_drawing_cleaning)
    }

    @Test
    fun aRoomChosenOnThePartitionMapIsCleaned() {
        openRooms()
        // A room off the middle, where the robot's four rooms meet.
        touchMap(middle(10f, 10f))
        confirm(R.id.button_ok)
        shows(DeviceState.SMART_SWEEP, R.string.device_status_smart_sweep_cleaning)
        assertEquals(listOf(ROOM), sweptRooms())
    }

    /**
     * The schedules screen from the settings button and the hub's row, its editor opened by the
     * add button; rooms are turned on first, if [roomsOn], in the hub's rooms screen, where the
     * editor's warning leads while they are off.
     */
    private fun newSchedule(roomsOn: Boolean = false): Activity {
        AppDriver.tapTitleBar(screen, TitleBarPart.RIGHT_BUTTON_TWO)
        val hub = AppDriver.next(screen, "$VIEWS.settings.DeviceSettingActivity")
        if (roomsOn) {
            SettingsRig.cell(hub, GenericCell.CellType.SWEEP_PARTITION).performClick()
            AppDriver.next(hub, "$VIEWS.settings.sweep_partition.SweepPartitionActivity").findViewById<View>(R.id.switch_smart_partition)!!.performClick()
            AppDriver.waitUntil("rooms turned on") { controller().deviceStore.isDyeingMapEnabled }
        }
        SettingsRig.cell(hub, GenericCell.CellType.SCHEDULE).performClick()
        val schedules = AppDriver.next(hub, "$VIEWS.settings.schedule.ScheduleSweepActivity")
        AppDriver.waitUntil("the schedules") { schedules.findViewById<View>(R.id.button_add_new_schedule) != null }
        schedules.findViewById<View>(R.id.button_add_new_schedule)!!.performClick()
        AppDriver.waitUntil("the editor") { schedules.findViewById<View>(R.id.time_layout) != null }
        return schedules
    }

    /**
     * In the schedule editor, the switch [switch] turned on and the row [row] it shows tapped; on
     * the picker's map that opens, the point off where the robot stands by [dx] and [dy], which
     * must lie within the map, is tapped; then OK on the picker and Save in the editor. The
     * schedule saved in the cloud.
     */
    private fun scheduleFromPicker(schedules: Activity, switch: Int, row: Int, dx: Float, dy: Float): Map<String, Any?> {
        for (id in listOf(switch, row)) {
            val view = schedules.findViewById<View>(id)!!
            assertTrue("$view shown", view.isShown)
            view.performClick()
        }
        shadowOf(Looper.getMainLooper()).idle()
        val picker = schedules.findViewById<MapView>(R.id.map_view)!!
        settle()
        (layers<TileMapView>(picker) + layers<SmartAreaMapView>(picker)).forEach { assertTrue("$it holds the map's tiles", it.childCount > 0) }
        val robotAt = layers<TileMapView>(picker).single().layoutRotatedCoordinateForPhysicalCoordinate(controller().deviceStore.pose!!.let { MapPoint(it.x, it.y) })
        val at = robotAt.x + dx to robotAt.y + dy
        assertTrue("$at on the ${picker.width}x${picker.height} map", at.first in 1f..picker.width - 1f && at.second in 1f..picker.height - 1f)
        touchMap(at, on = picker)
        AppDriver.tapTitleBar(schedules, TitleBarPart.RIGHT_TEXT)
        shadowOf(Looper.getMainLooper()).idle()
        AppDriver.tapTitleBar(schedules, TitleBarPart.RIGHT_TEXT)
        AppDriver.waitUntil("the schedule saved") { synchronized(AppDriver.cloud.state) { AppDriver.cloud.state.schedules.of(deviceId).isNotEmpty() } }
        return synchronized(AppDriver.cloud.state) { AppDriver.cloud.state.schedules.of(deviceId).single() }
    }

    /** The ids under [key] in the saved schedule's info. */
    private fun scheduled(saved: Map<String, Any?>, vararg key: String) =
        key.dropLast(1).fold(JSONObject(saved["info"] as String)) { o, k -> o.getJSONObject(k) }.getJSONArray(key.last())
            .let { r -> (0 until r.length()).map { r.getJSONObject(it).getInt("id") } }

    @Test
    fun aRoomTappedOnTheSchedulesMapIsSaved() {
        openRooms()
        val saved = scheduleFromPicker(newSchedule(roomsOn = true), R.id.switch_smart_sweep, R.id.smart_sweep_layout, 10f, 10f)
        assertEquals("SmartSweepAction", saved["task"])
        assertEquals(listOf(ROOM), scheduled(saved, "smart_sweep", "rooms"))
    }

    @Test
    fun aRegionTappedOnTheSchedulesMapIsSaved() {
        saveNewRegion()
        val region = synchronized(robot) { robot.regions.single().getInt("id") }
        val saved = scheduleFromPicker(newSchedule(), R.id.switch_region, R.id.region_layout, 0f, 0f)
        assertEquals("SweepRegionAction", saved["task"])
        assertEquals(listOf(region), scheduled(saved, "region", "regions"))
    }

    /** The schedule editor's maps, for regions and for rooms, open centred on where the robot stands, off its dock. */
    @Test
    fun theSchedulesMapsOpenCentredOnTheRobot() {
        pausedOffItsDock()
        openRooms()
        val schedules = newSchedule(roomsOn = true)
        for ((switch, row) in listOf(R.id.switch_region to R.id.region_layout, R.id.switch_smart_sweep to R.id.smart_sweep_layout)) {
            schedules.findViewById<View>(switch)!!.performClick()
            schedules.findViewById<View>(row)!!.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val picker = schedules.findViewById<MapView>(R.id.map_view)!!
            settle()
            assertTrue("the map of ${schedules.resources.getResourceEntryName(row)} on the robot", centredOnRobot<TileMapView>(picker))
            AppDriver.tapTitleBar(schedules, TitleBarPart.BACK)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** The ids of the rooms the robot was told to clean. */
    private fun sweptRooms() = synchronized(robot) { robot.smartSweepAreas.let { r -> (0 until r.length()).map { r.getJSONObject(it).getInt("id") } } }

    @Test
    fun aRoomsNameAndFanModeAreTheRobots() {
        openRooms()
        click(R.id.image_smart_partition_area_choose)
        settle()
        touchMap(middle(10f, 10f))
        click(R.id.image_name)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.input_name)!!.setText("Den")
        AppDriver.ok(dialog)
        click(R.id.image_smart_partition_area_fan_mode)
        screen.findViewById<View>(R.id.widget_smart_partition_area_config)!!.findViewById<View>(R.id.image_fan_mode_4)!!.performClick()
        confirm(R.id.button_ok)
        AppDriver.waitUntil("the robot's room renamed, at full suction") {
            synchronized(robot) { (0 until robot.smartAreas.length()).map { robot.smartAreas.getJSONObject(it) } }
                .any { it.getString("name") == "Den" && it.getInt("fan_mode") == FanMode.FULL.value() }
        }
        // Another room (left of it), chosen on the partition map opened again, is the one cleaned.
        openRooms()
        touchMap(middle(-10f, 10f))
        confirm(R.id.button_ok)
        shows(DeviceState.SMART_SWEEP, R.string.device_status_smart_sweep_cleaning)
        assertEquals(listOf(ROOM - 1), sweptRooms())
    }

    @Test
    fun aDoorAddedBetweenRoomsIsTheRobots() {
        openRooms()
        click(R.id.image_edit)
        settle()
        click(R.id.image_add)
        confirm(R.id.button_ok)
        AppDriver.ok(ShadowDialog.getLatestDialog() as AlertDialog)
        AppDriver.waitUntil("the robot's doors") { synchronized(robot) { robot.doors.length() } == 1 }
    }

    @Test
    fun autoExploreStartsOnceConfirmed() {
        more(R.string.device_status_auto_exploring)
        AppDriver.ok(ShadowDialog.getLatestDialog() as AlertDialog)
        shows(DeviceState.AUTO_EXPLORING, R.string.device_status_auto_exploring)
    }

    @Test
    fun edgeSweepStartsFromTheMorePanel() {
        more(R.string.device_status_edge_sweeping)
        shows(DeviceState.EDGE_SWEEPING, R.string.device_status_edge_sweeping)
    }

    @Test
    fun aFavouriteMapLoadsAndTheMapClears() {
        AppDriver.publish("device/$deviceId/robot", """{"f":${CommandType.CREATE_SWEEP_REGION.value()},"p":[{"label":"Hall","points":[],"number":1,"type":"0","rad":0}]}""")
        AppDriver.waitUntil("a region on the robot") { synchronized(robot) { robot.regions.size } == 1 }
        click(R.id.image_load_map)
        // The first time, a guide shows; its button opens the list of maps.
        click(R.id.btn_guide_ok)
        pick("Upstairs")
        AppDriver.ok(ShadowDialog.getLatestDialog() as AlertDialog)
        AppDriver.waitUntil("the robot's map") { synchronized(robot) { robot.mapId } == "map-2" }
        click(R.id.image_load_map)
        pick(screen.getString(R.string.activity_device_setting_item_clear_map))
        AppDriver.ok(ShadowDialog.getLatestDialog() as AlertDialog)
        AppDriver.waitUntil("the map cleared") { synchronized(robot) { robot.regions.isEmpty() } }
    }

    @Test
    fun theFanModeChosenOnTheScreenIsTheRobots() {
        screen.findViewById<View>(R.id.image_fan_mode)!!.performClick()
        screen.findViewById<View>(R.id.text_fan_mode_3)!!.performClick()
        // The robot's report of its new mode is what the store keeps.
        AppDriver.waitUntil("the robot's fan mode") { controller().deviceStore.sweepFanMode == FanMode.HIGH }
    }

    @Test
    fun theMopModeChosenOnTheScreenIsTheRobots() {
        AppDriver.waitUntil("the robot's mop") { screen.findViewById<VacuumMopModeWidget>(R.id.widget_mop_mode)!!.mopInstalled }
        click(R.id.image_mop_mode)
        click(R.id.text_fast)
        AppDriver.waitUntil("the robot's mop mode") { controller().deviceStore.mopMode == MopMode.FAST }
    }

    @Test
    fun theSweepDirectionChosenOnTheScreenIsTheRobots() {
        click(R.id.image_sweep_direction)
        click(R.id.text_direction_grid)
        AppDriver.waitUntil("the robot's sweep direction") { controller().deviceStore.sweepDirection == SweepDirection.NET }
    }

    @Test
    fun theSteeringWheelMovesTheRobot() {
        more(R.string.activity_device_manual_control_title)
        val wheel = screen.findViewById<View>(R.id.button_sweep_manual_control)!!
        val time = SystemClock.uptimeMillis()
        // Pushed straight up: forward.
        wheel.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, wheel.width / 2f, wheel.height / 2f - 40, 0))
        shows(DeviceState.MANUAL_MOVE, R.string.device_status_manual_sweep)
    }

    @Test
    fun theManualControlScreenDrivesTheRobotAndSendsItHome() {
        // The device screen opens this screen instead of its steering wheel in builds with
        // AppConfig.isManualControlActivityEnabled(), handing it the device's id.
        val intent = Intent(screen, ManualControlActivity::class.java).putExtra("INTENT.INTENT_DEVICE_ID", deviceId)
        val manual = Robolectric.buildActivity(ManualControlActivity::class.java, intent).setup().get()
        // Driven a few steps from its dock, so that its way back lasts a few ticks.
        repeat(3) { manual.findViewById<View>(R.id.manual_control_up)!!.performClick() }
        AppDriver.waitUntil("the robot moving") { robotState() == DeviceState.MANUAL_MOVE && robot.ticksFromDock >= 3 }
        manual.findViewById<View>(R.id.manual_control_charge_iv)!!.performClick()
        AppDriver.waitUntil("the robot going home") { robotState() == DeviceState.BACK_HOME }
    }

    @Test
    fun theMapIsSharedAsAPicture() {
        mapShown()
        AppDriver.tapTitleBar(screen, TitleBarPart.RIGHT_BUTTON_ONE)
        val share = AppDriver.next(screen, "$VIEWS.share.ShareActivity")
        assertNotNull(share.findViewById<ImageView>(R.id.map_iv)!!.drawable)
    }

    @Test
    fun theMorePanelStartsHiddenAndTheFirstTapShowsIt() {
        val panel = screen.findViewById<View>(R.id.widget_more_function)!!
        assertEquals(View.INVISIBLE, panel.visibility)
        tap(R.id.image_more_func)
        assertEquals(View.VISIBLE, panel.visibility)
    }

    @Test
    fun theRobotsBatteryShows() {
        val battery = screen.findViewById<View>(R.id.widget_vacuum_info)!!.findViewById<TextView>(R.id.text_battery_data)!!
        AppDriver.waitUntil("the battery") { battery.text.toString().toIntOrNull() in 1..100 }
    }

    @Test
    fun newerFirmwareIsOfferedWhenTheScreenOpensAgain() {
        synchronized(AppDriver.cloud.state) {
            AppDriver.cloud.state.firmwares.all += mapOf("firmware_id" to "fw-420", "manufacturer" to "Maker",
                "manufacturer_id" to 0x5445, "model" to "IQ500", "model_id" to 0x110, "firmware" to "4.2.0",
                "download_link" to AppDriver.cloud.baseUrl + "firmware/4.2.0", "checksum" to "0", "brief" to "Quieter",
                "published" to true, "date" to "2026-01-02T03:04:05.000+0000")
        }
        // The screen opened again learns the cloud's firmware and the robot's; the next opening offers the update.
        open()
        AppDriver.waitUntil("the update found") { controller().deviceStore.shouldUpdateFirmware }
        open()
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(screen.getString(R.string.activity_device_warning_new_firmware_available), AppDriver.message(prompt))
        AppDriver.ok(prompt)
        assertEquals("$VIEWS.settings.firmware_update.FirmwareUpdateActivity", AppDriver.nextStarted(screen))
    }

    @Test
    fun theSettingsOpenFromTheToolbarAndItsBackArrowLeavesThem() {
        AppDriver.tapTitleBar(screen, TitleBarPart.RIGHT_BUTTON_TWO)
        val settings = AppDriver.next(screen, "$VIEWS.settings.DeviceSettingActivity")
        assertEquals(settings.getString(R.string.activity_device_setting_title), AppDriver.titleBar(settings.window.decorView)!!.getTitle())
        AppDriver.tapTitleBar(settings, TitleBarPart.BACK)
        assertTrue(settings.isFinishing)
    }

    companion object {
        /** The room off the middle of the partition map, right and below. */
        private const val ROOM = 5
        private const val VIEWS = "com.dorrinia.android.robohome.views"
        private const val DEVICE = "$VIEWS.device.DeviceActivity"
    }
}
