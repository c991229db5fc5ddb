// Stand-in for a cleaning robot on MQTT: an MQTT client of the broker that subscribes
// device/<id>/robot, keeps the robot's state, answers each command with the report the app waits
// for on device/<id>/app, and streams reports after START_MQTT_UPDATE. Codes and payloads are the
// app's own (package protocol); compiled with the tests.
package standin.robot

import app.model.DeviceState
import app.model.FanMode
import app.model.MopMode
import app.model.SweepDirection
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONArray
import org.json.JSONObject
import protocol.CommandType
import protocol.CommandVerb
import protocol.ReportType
import protocol.RequestMethod
import protocol.RobotStatus
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * One robot. It starts on its dock at (0, 0), charging. Every tick (tickMillis) it moves, cleans,
 * drains or charges its battery, ends timed jobs (going home, spot, exploring, updates) and pushes
 * the streamed reports.
 */
class RobotStandIn(
    val deviceId: String,
    private val brokerUri: String,
    private val tickMillis: Long = 1000,
    firmware: String = "4.1.0"
) {
    private var client: MqttAsyncClient? = null
    private var ticker: ScheduledExecutorService? = null
    private val map = RobotMap()
    private val half = map.size * map.resolution / 2 - 0.3f

    var state: DeviceState = DeviceState.CHARGING
        private set
    private var battery = 80
    private var ticks = 0
    private var jobTicks = 0
    private var sweepMinutes = 0.0
    private var x = 0f
    private var y = 0f

    /** How far the robot is from its dock, in ticks of the way back. */
    val ticksFromDock: Int
        get() = synchronized(this) { Math.round(maxOf(abs(x), abs(y)) / 0.1f) }
    private var yaw = 0f
    private var step = 0.1f
    private var run = 0
    /** The path driven in the current run, [x, y] a tick. */
    val track = ArrayList<JSONArray>()

    private var fanMode = FanMode.NORMAL
    private var mopMode = MopMode.NONE
    private var direction = SweepDirection.HORIZONTAL
    var partitionSize = 4.0
        private set
    var smartPressurization = false
        private set
    val regions = ArrayList<JSONObject>()
    private var nextRegionId = 1
    var sweepingRegions = JSONArray()
        private set
    var walls = JSONArray()
        private set
    var doors = JSONArray()
        private set
    private var dyeingEnabled = false
    var smartSweepAreas = JSONArray()
        private set
    /** The rooms' own settings; at first each room of the partition grid (ids 4 to 7) with defaults. */
    var smartAreas = JSONArray().apply {
        val quarter = map.size * map.resolution / 4.0
        for (id in 4..7) put(JSONObject().put("id", id).put("name", "Room ${id - 3}")
            .put("x", if (id % 2 == 0) -quarter else quarter).put("y", if (id < 6) -quarter else quarter)
            .put("fan_mode", FanMode.INHERIT.value()).put("mop_mode", MopMode.INHERIT.value()).put("clean_mode", 0).put("number", 0))
    }
        private set
    private var drawingId = 0
    private var drawing = JSONArray()
    var kidMode = false
        private set
    var dnd = JSONObject().put("enable", false).put("s", "12:00").put("e", "23:00")
        private set
    var mapId = "map-1"
        private set
    var googleHome = false
        private set
    /** The installed firmware version. */
    var firmware = firmware
        private set
    private var pendingFirmware: String? = null
    private var firmwareProcess = 0.0
    private var firmwareOk = true
    var voiceId = "default"
        private set
    private var pendingVoice: String? = null
    private var voiceProcess = 0.0
    private var voiceOk = true
    var volume = 80
        private set

    /** How many times the robot has played its find-me sound. */
    @Volatile
    var findMeCount = 0
        private set

    /** START_MQTT_UPDATE flags; null until the app asks for streaming. */
    private var streaming: JSONObject? = null
    private var exploreDirty = true
    private var coverageDirty = true
    private var wallsDirty = true
    private var dockDirty = true
    private var sweepingDirty = true

    private val robotTopic get() = "device/$deviceId/robot"
    private val appTopic get() = "device/$deviceId/app"

    fun start(): RobotStandIn {
        val mqtt = MqttAsyncClient(brokerUri, "robot-" + UUID.randomUUID(), MemoryPersistence())
        mqtt.setCallback(object : MqttCallback {
            override fun connectionLost(cause: Throwable?) {}

            override fun messageArrived(topic: String?, message: MqttMessage?) {
                message ?: return
                try {
                    onCommand(JSONObject(String(message.payload, Charsets.UTF_8)))
                } catch (e: Exception) {
                    // A malformed command is ignored, as a robot would.
                }
            }

            override fun deliveryComplete(token: IMqttDeliveryToken?) {}
        })
        mqtt.connect(MqttConnectOptions().apply { isCleanSession = true }).waitForCompletion(10_000)
        mqtt.subscribe(robotTopic, 0).waitForCompletion(10_000)
        client = mqtt
        ticker = Executors.newSingleThreadScheduledExecutor().also {
            it.scheduleAtFixedRate({ synchronized(this) { tick() } }, tickMillis, tickMillis, TimeUnit.MILLISECONDS)
        }
        return this
    }

    fun stop() {
        ticker?.shutdownNow()
        ticker = null
        try {
            client?.disconnect()?.waitForCompletion(5_000)
            client?.close()
        } catch (e: Exception) {
        }
        client = null
    }

    private fun report(type: ReportType, payload: Any? = null) {
        val json = JSONObject().put("f", type.value())
        if (payload != null) json.put("p", payload)
        try {
            client?.publish(appTopic, json.toString().toByteArray(Charsets.UTF_8), 0, false)
        } catch (e: Exception) {
        }
    }

    private fun setState(newState: DeviceState) {
        if (state == newState) return
        state = newState
        jobTicks = 0
        report(ReportType.ROBOT_STATUS, RobotStatus(state).value())
    }

    private fun atDock() = abs(x) < 0.05f && abs(y) < 0.05f

    /** Where the robot rests when no job runs. */
    private fun restState() = when {
        !atDock() -> DeviceState.IDLE
        battery >= 100 -> DeviceState.BATTERY_FULL
        else -> DeviceState.CHARGING
    }

    private fun isResting() = state == DeviceState.IDLE || state == DeviceState.CHARGING || state == DeviceState.BATTERY_FULL

    /** A new cleaning run: time, area, coverage and track start again. */
    private fun startRun(newState: DeviceState) {
        // It backs off its dock first.
        if (atDock()) y = 0.2f
        if (isResting()) {
            run++
            track.clear()
            map.coverage.fill(0)
            sweepMinutes = 0.0
            coverageDirty = true
        }
        setState(newState)
    }

    @Synchronized
    private fun onCommand(json: JSONObject) {
        val code = json.getInt("f")
        val command = CommandType.values().firstOrNull { it.value() == code } ?: return
        val p = json.opt("p")
        when (command) {
            CommandType.HELLO -> report(ReportType.HELLO, RobotStatus(state).value())
            CommandType.START_MQTT_UPDATE -> {
                streaming = p as JSONObject
                exploreDirty = true; coverageDirty = true; wallsDirty = true; dockDirty = true; sweepingDirty = true
                push()
            }
            CommandType.ENTIRE_MAP -> {
                val wanted = p as? JSONObject ?: JSONObject().put("e_map", true)
                if (wanted.optBoolean("e_map")) report(ReportType.ENTIRE_EXPLORE_MAP, map.toJson(map.explore))
                if (wanted.optBoolean("s_map")) report(ReportType.ENTIRE_SWEEP_MAP, map.toJson(map.coverage))
            }
            CommandType.ROBO_TRACK -> {
                val start = (p as Int).coerceIn(0, track.size)
                val points = JSONArray()
                track.subList(start, minOf(track.size, start + 100)).forEach { points.put(it) }
                report(ReportType.ROBOTRACK, JSONObject().put("start", start).put("offset", run).put("points", points))
            }

            CommandType.SWEEP -> when (state) {
                DeviceState.SWEEPING_PAUSED -> setState(DeviceState.SWEEPING)
                DeviceState.SWEEP_SPOT_PAUSED -> setState(DeviceState.SWEEP_SPOT)
                DeviceState.REGION_SWEEP_PAUSED -> setState(DeviceState.REGION_SWEEP)
                DeviceState.SMART_SWEEP_PAUSE -> setState(DeviceState.SMART_SWEEP)
                DeviceState.DRAWING_SWEEP_PAUSED -> setState(DeviceState.DRAWING_SWEEP)
                DeviceState.AUTO_EXPLORING_PAUSED -> setState(DeviceState.AUTO_EXPLORING)
                DeviceState.EDGE_SWEEPING_PAUSED -> setState(DeviceState.EDGE_SWEEPING)
                DeviceState.BACK_HOME_PAUSED -> setState(DeviceState.BACK_HOME)
                else -> startRun(DeviceState.SWEEPING)
            }
            // 1 pauses the job, 2 ends it.
            CommandType.STOP -> if (p == 2) {
                if (!isResting()) endRun()
            } else {
                when (state) {
                    DeviceState.SWEEPING -> setState(DeviceState.SWEEPING_PAUSED)
                    DeviceState.SWEEP_SPOT -> setState(DeviceState.SWEEP_SPOT_PAUSED)
                    DeviceState.REGION_SWEEP -> setState(DeviceState.REGION_SWEEP_PAUSED)
                    DeviceState.SMART_SWEEP -> setState(DeviceState.SMART_SWEEP_PAUSE)
                    DeviceState.DRAWING_SWEEP -> setState(DeviceState.DRAWING_SWEEP_PAUSED)
                    DeviceState.AUTO_EXPLORING -> setState(DeviceState.AUTO_EXPLORING_PAUSED)
                    DeviceState.EDGE_SWEEPING -> setState(DeviceState.EDGE_SWEEPING_PAUSED)
                    DeviceState.BACK_HOME, DeviceState.BACK_TO_CHARGE -> setState(DeviceState.BACK_HOME_PAUSED)
                    DeviceState.MANUAL_MOVE -> setState(restState())
                    else -> {}
                }
            }
            CommandType.GO_HOME -> if (!atDock()) setState(DeviceState.BACK_HOME)
            CommandType.SWEEP_SPOT -> {
                val spot = p as JSONObject
                x = spot.getDouble("x").toFloat().coerceIn(-half, half)
                y = spot.getDouble("y").toFloat().coerceIn(-half, half)
                startRun(DeviceState.SWEEP_SPOT)
            }
            CommandType.START_AUTO_EXPLORING -> startRun(DeviceState.AUTO_EXPLORING)
            CommandType.START_EDGE_SWEEPING -> startRun(DeviceState.EDGE_SWEEPING)
            CommandType.START_DRAWING_SWEEP -> {
                val chunk = p as JSONObject
                if (chunk.optInt("index") == 0 && chunk.optInt("add_mode") == 0) drawing = JSONArray()
                val paths = JSONArray(chunk.getString("track"))
                for (i in 0 until paths.length()) drawing.put(paths.getJSONArray(i))
                // The last chunk (index counts from 0) starts the run.
                if (chunk.optInt("index") >= chunk.optInt("count", 1) - 1) {
                    drawingId++
                    startRun(DeviceState.DRAWING_SWEEP)
                    report(ReportType.DRAWING_SWEEP_TRACK, JSONObject().put("id", drawingId).put("track", drawing))
                }
            }
            CommandType.GET_SWEEP_DRAWING ->
                report(ReportType.DRAWING_SWEEP_TRACK, JSONObject().put("id", drawingId).put("track", drawing))

            CommandType.FORWARD, CommandType.BACKWARD, CommandType.TURN_LEFT, CommandType.TURN_RIGHT -> {
                val move = p as? JSONObject
                val distance = move?.optDouble("d", 0.1)?.toFloat() ?: 0.1f
                val angle = move?.optDouble("a", 0.3)?.toFloat() ?: 0.3f
                when (command) {
                    CommandType.FORWARD -> moveBy(distance)
                    CommandType.BACKWARD -> moveBy(-distance)
                    CommandType.TURN_LEFT -> yaw += angle
                    else -> yaw -= angle
                }
                setState(DeviceState.MANUAL_MOVE)
                if (streaming?.optBoolean("pose") == true) report(ReportType.POSE, pose())
            }

            CommandType.SET_SWEEP_FAN_MODE -> {
                fanMode = FanMode.values().firstOrNull { it.value() == p } ?: fanMode
                report(ReportType.SWEEP_FAN_MODE, fanMode.value())
            }
            CommandType.GET_SWEEP_FAN_MODE -> report(ReportType.SWEEP_FAN_MODE, fanMode.value())
            CommandType.SET_MOP_MODE -> {
                val request = p as JSONObject
                if (request.optString("command") == "put") {
                    val value = request.getJSONObject("param").getInt("mop_mode")
                    mopMode = MopMode.values().firstOrNull { it.value() == value } ?: mopMode
                }
                report(ReportType.MOP_MODE, JSONObject().put("id", request.optString("id")).put("mop_mode", mopMode.value()))
                report(ReportType.SWEEP_MOP_MODE, JSONObject().put("mode", if (mopMode == MopMode.NONE) 0 else 1))
            }
            CommandType.SET_SWEEP_DIRECTION -> {
                direction = SweepDirection.values().firstOrNull { it.value() == p } ?: direction
                report(ReportType.SWEEP_DIRECTION, direction.value())
            }
            CommandType.GET_SWEEP_DIRECTION -> report(ReportType.SWEEP_DIRECTION, direction.value())
            CommandType.SWEEP_PARTITION_SIZE -> {
                (p as? JSONObject)?.let { partitionSize = it.getDouble("celldecom_distance") }
                report(ReportType.SWEEP_PARTITION_SIZE, JSONObject().put("celldecom_distance", partitionSize))
            }
            CommandType.GET_SMART_PRESSURIZATION -> {
                val request = p as JSONObject
                if (request.has("value")) smartPressurization = request.getBoolean("value")
                report(ReportType.SMART_PRESSURIZATION, JSONObject().put("id", request.optString("id")).put("value", smartPressurization))
            }

            CommandType.CREATE_SWEEP_REGION, CommandType.UPDATE_SWEEP_REGION -> {
                val list = p as JSONArray
                for (i in 0 until list.length()) {
                    val region = list.getJSONObject(i)
                    if (region.has("id")) regions.removeAll { it.getInt("id") == region.getInt("id") }
                    else region.put("id", nextRegionId++)
                    regions.add(region)
                }
                report(ReportType.SWEEP_REGION, JSONArray(regions))
            }
            CommandType.DELETE_SWEEP_REGION -> {
                val ids = p as JSONArray
                val deleted = (0 until ids.length()).map { ids.getInt(it) }
                regions.removeAll { it.getInt("id") in deleted }
                report(ReportType.SWEEP_REGION, JSONArray(regions))
            }
            CommandType.GET_SWEEP_REGION -> report(ReportType.SWEEP_REGION, JSONArray(regions))
            CommandType.START_SWEEP_REGION -> {
                sweepingRegions = p as JSONArray
                startRun(DeviceState.REGION_SWEEP)
                report(ReportType.SWEEPING_REGION, sweepingRegions)
            }
            CommandType.GET_SWEEPING_REGION -> report(ReportType.SWEEPING_REGION, sweepingRegions)
            CommandType.UPDATE_VIRTUAL_WALL -> {
                walls = p as JSONArray
                report(ReportType.VIRTUAL_WALLS, walls)
            }
            CommandType.DYEING_MAP -> onDyeingMap(p as JSONObject)
            CommandType.SET_SMART_AREA_MODE -> {
                val request = p as JSONObject
                if (request.getInt("command") == RequestMethod.PUT.value()) {
                    // The rooms sent change; the others keep their settings.
                    val sent = request.getJSONObject("param").getJSONArray("smart_areas")
                    val rooms = (0 until smartAreas.length()).map { smartAreas.getJSONObject(it) }.associateBy { it.getInt("id") }.toMutableMap()
                    for (i in 0 until sent.length()) sent.getJSONObject(i).let { rooms[it.getInt("id")] = it }
                    smartAreas = JSONArray(rooms.values)
                }
                report(ReportType.SMART_AREA_MODE, JSONObject().put("id", request.optString("id"))
                    .put("command", request.getInt("command"))
                    .put("param", JSONObject().put("smart_areas", smartAreas)))
            }

            CommandType.SET_MAP -> {
                mapId = (p as JSONObject).getString("map_id")
                report(ReportType.SET_MAP_RESPONSE, JSONObject().put("map_id", mapId).put("loading", true))
                map.reset()
                report(ReportType.SET_MAP_RESPONSE, JSONObject().put("map_id", mapId).put("loading", false))
                report(ReportType.ENTIRE_EXPLORE_MAP, map.toJson(map.explore))
                report(ReportType.ENTIRE_SWEEP_MAP, map.toJson(map.coverage))
            }
            CommandType.CLEAR_MAP -> {
                map.clear()
                regions.clear()
                walls = JSONArray()
                doors = JSONArray()
                report(ReportType.ENTIRE_EXPLORE_MAP, map.toJson(map.explore))
                report(ReportType.ENTIRE_SWEEP_MAP, map.toJson(map.coverage))
                report(ReportType.VIRTUAL_WALLS, walls)
                report(ReportType.SWEEP_REGION, JSONArray())
            }

            CommandType.SET_KID_MODE -> {
                kidMode = p as Boolean
                report(ReportType.CHILD_SAFETY_LOCK, kidMode)
            }
            CommandType.GET_KID_MODE -> report(ReportType.CHILD_SAFETY_LOCK, kidMode)
            CommandType.SET_DO_NOT_DISTURB -> {
                dnd = p as JSONObject
                report(ReportType.SILENCE_MODE, dnd)
            }
            CommandType.GET_DO_NOT_DISTURB -> report(ReportType.SILENCE_MODE, dnd)
            CommandType.FIND_ME -> findMeCount++
            CommandType.SET_TIMEZONE, CommandType.SYNC_SCHEDULE_TASK -> {}
            CommandType.NETWORK_INFO ->
                report(ReportType.NETWORK_INFO, JSONObject().put("ip", "127.0.0.1").put("mac", "02:00:00:00:00:01").put("ssid", "standin"))
            CommandType.OPERATE_GOOGLE_HOME -> {
                val request = p as JSONObject
                when (request.getInt("command")) {
                    1 -> googleHome = true
                    2 -> googleHome = false
                }
                report(ReportType.GOOGLE_HOME_SERVICE, JSONObject().put("id", request.optString("id")).put("enabled", googleHome))
            }

            CommandType.FIRMWARE_INFO ->
                report(ReportType.FIRMWARE_INFO, JSONObject().put("firmware", firmware).put("upgrade_success", true))
            CommandType.UPDATE_FIRMWARE -> {
                pendingFirmware = (p as JSONObject).getString("firmware")
                firmwareProcess = 0.0
                setState(DeviceState.FIRMWARE_UPDATING)
            }
            CommandType.FIRMWARE_PROCESS -> report(ReportType.FIRMWARE_PROCESS, JSONObject().put("process", firmwareProcess))
            CommandType.FIRMWARE_UPGRADE_SUCCESS -> report(ReportType.FIRMWARE_UPGRADE_SUCCESS, firmwareOk)
            CommandType.GET_VOICE_ID -> report(ReportType.DEVICE_VOICE_ID, JSONObject().put("voice_id", voiceId))
            CommandType.SET_DEVICE_VOICE -> {
                pendingVoice = (p as JSONObject).getString("voice_id")
                voiceProcess = 0.0
                setState(DeviceState.SPEECH_UPDATING)
            }
            CommandType.VOICE_VOLUME -> {
                (p as? JSONObject)?.let { volume = it.getInt("sound_volume_percent") }
                report(ReportType.VOICE_VOLUME, JSONObject().put("sound_volume_percent", volume))
            }
            CommandType.VOICE_PROCESS -> report(ReportType.VOICE_UPGRADE_PROCESS, JSONObject().put("process", voiceProcess))
            CommandType.VOICE_UPGRADE_SUCCESS -> report(ReportType.VOICE_UPGRADE_SUCCESS, voiceOk)
        }
    }

    private fun onDyeingMap(request: JSONObject) {
        val verb = CommandVerb.parse(request.getInt("command")) ?: return
        val answer = JSONObject().put("id", request.optString("id")).put("command", verb.value())
        when (verb) {
            CommandVerb.GET_SMART_SWEEP_INFO -> answer.put("sweep_areas", smartSweepAreas)
            CommandVerb.QUERY_DYEING_MAP_STATE -> answer.put("enable", dyeingEnabled)
            CommandVerb.ENABLE_DYEING_MAP, CommandVerb.DISABLE_DYEING_MAP -> {
                dyeingEnabled = verb == CommandVerb.ENABLE_DYEING_MAP
                answer.put("enable", dyeingEnabled)
            }
            CommandVerb.START_SMART_SWEEP -> {
                smartSweepAreas = request.getJSONObject("param").getJSONArray("sweep_areas")
                startRun(DeviceState.SMART_SWEEP)
                answer.put("sweep_areas", smartSweepAreas)
            }
            CommandVerb.CALC_DYEING_MAP, CommandVerb.REQUIRE_DYEING_MAP_DATA -> answer.put("map", map.toJson(rooms()))
            CommandVerb.UPDATE_SMART_DOORS -> {
                doors = request.getJSONObject("param").getJSONArray("smart_doors")
                answer.put("smart_doors", doors).put("map", map.toJson(rooms()))
            }
            CommandVerb.QUERY_SMART_DOORS -> answer.put("smart_doors", doors)
        }
        report(ReportType.DYEING_MAP, answer)
    }

    /** The partition grid: the floor in four rooms (ids 4 to 7), one per quarter. */
    private fun rooms(): ByteArray = ByteArray(map.size * map.size) { i ->
        val cx = i % map.size
        val cy = i / map.size
        if (map.explore[i].toInt() != 50) 0
        else (4 + (if (cx < map.size / 2) 0 else 1) + (if (cy < map.size / 2) 0 else 2)).toByte()
    }

    private fun moveBy(distance: Float) {
        x = (x + distance * cos(yaw)).coerceIn(-half, half)
        y = (y + distance * sin(yaw)).coerceIn(-half, half)
    }

    private fun pose() = JSONObject().put("x", x.toDouble()).put("y", y.toDouble()).put("z", 0.0)
        .put("yaw", yaw.toDouble()).put("roll", 0.0).put("pitch", 0.0)

    private fun endRun() {
        sweepingRegions = JSONArray()
        sweepingDirty = true
        setState(restState())
    }

    private fun tick() {
        ticks++
        jobTicks++
        when (state) {
            DeviceState.SWEEPING, DeviceState.REGION_SWEEP, DeviceState.SMART_SWEEP,
            DeviceState.DRAWING_SWEEP, DeviceState.EDGE_SWEEPING, DeviceState.SWEEP_SPOT -> clean()
            DeviceState.AUTO_EXPLORING -> if (jobTicks >= 10) {
                map.reset()
                exploreDirty = true
                setState(DeviceState.BACK_TO_CHARGE)
            }
            DeviceState.BACK_HOME, DeviceState.BACK_TO_CHARGE -> {
                x = if (abs(x) <= 0.1f) 0f else x - 0.1f * Math.signum(x)
                y = if (abs(y) <= 0.1f) 0f else y - 0.1f * Math.signum(y)
                if (atDock()) setState(restState())
            }
            DeviceState.CHARGING -> if (ticks % 2 == 0 && ++battery >= 100) setState(DeviceState.BATTERY_FULL)
            DeviceState.FIRMWARE_UPDATING -> {
                firmwareProcess = minOf(1.0, firmwareProcess + 0.25)
                report(ReportType.FIRMWARE_PROCESS, JSONObject().put("process", firmwareProcess))
                if (firmwareProcess >= 1.0) {
                    firmware = pendingFirmware ?: firmware
                    firmwareOk = true
                    report(ReportType.FIRMWARE_UPGRADE_SUCCESS, true)
                    setState(restState())
                }
            }
            DeviceState.SPEECH_UPDATING -> {
                voiceProcess = minOf(1.0, voiceProcess + 0.25)
                report(ReportType.VOICE_UPGRADE_PROCESS, JSONObject().put("process", voiceProcess))
                if (voiceProcess >= 1.0) {
                    voiceId = pendingVoice ?: voiceId
                    voiceOk = true
                    report(ReportType.VOICE_UPGRADE_SUCCESS, true)
                    report(ReportType.DEVICE_VOICE_ID, JSONObject().put("voice_id", voiceId))
                    setState(restState())
                }
            }
            else -> {}
        }
        push()
    }

    /** One step of a lawnmower path over the room; a spot clean stops after 10 steps. */
    private fun clean() {
        if (ticks % 10 == 0) battery = maxOf(0, battery - 1)
        sweepMinutes += tickMillis / 60_000.0
        x += step
        if (abs(x) > half) {
            x -= step
            step = -step
            y += if (direction == SweepDirection.NET) 0.1f else 0.2f
        }
        map.cover(x, y)
        coverageDirty = true
        track.add(JSONArray().put(x.toDouble()).put(y.toDouble()))
        when {
            battery <= 10 || y > half -> {
                sweepingRegions = JSONArray()
                sweepingDirty = true
                setState(DeviceState.BACK_TO_CHARGE)
            }
            state == DeviceState.SWEEP_SPOT && jobTicks >= 10 -> endRun()
        }
    }

    /** The streamed reports the app asked for; maps, walls, dock and regions only when changed. */
    private fun push() {
        val flags = streaming ?: return
        val docked = atDock()
        if (flags.optBoolean("pose")) report(ReportType.POSE, pose())
        if (flags.optBoolean("c_act")) report(ReportType.CURRENT_ACTION, JSONObject().put("action", RobotStatus(state).value()))
        if (flags.optBoolean("b_per")) report(ReportType.BATTERY_PERCENTAGE, battery)
        if (flags.optBoolean("b_chr")) report(ReportType.BATTERY_IS_CHARGING, docked && battery < 100)
        if (flags.optBoolean("dc")) report(ReportType.DC_IS_CONNECTED, docked)
        if (flags.optBoolean("b_tmp")) report(ReportType.BOARD_TEMPERATURE, 38.5)
        if (flags.optBoolean("run_time")) report(ReportType.SWEEP_TIME, sweepMinutes)
        if (flags.optBoolean("sweep_area")) report(ReportType.SWEEP_AREA, map.coveredArea())
        if (flags.optBoolean("mop_sensor_mount")) report(ReportType.WATER_BOX_ON, true) // its mop is on
        if (flags.optBoolean("e_map") && exploreDirty) report(ReportType.EXPLORE_MAP, map.toJson(map.explore))
        if (flags.optBoolean("s_map") && coverageDirty) report(ReportType.SWEEP_MAP, map.toJson(map.coverage))
        if (flags.optBoolean("v_wall") && wallsDirty) report(ReportType.VIRTUAL_WALLS, walls)
        if (flags.optBoolean("d_pose") && dockDirty) report(ReportType.DOCK_POSE, JSONObject().put("x", 0.0).put("y", 0.0)
            .put("z", 0.0).put("yaw", 0.0).put("roll", 0.0).put("pitch", 0.0))
        if (flags.optBoolean("sweeping_region") && sweepingDirty) report(ReportType.SWEEPING_REGION, sweepingRegions)
        exploreDirty = false; coverageDirty = false; wallsDirty = false; dockDirty = false; sweepingDirty = false
    }
}
