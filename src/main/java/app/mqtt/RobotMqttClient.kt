/*
 * Translates between the robot's MQTT JSON protocol and app-side event objects. Inbound messages
 * on the app topic carry a numeric "f" code and a "p" payload; onMessage maps the code to a
 * ReportType, and one dispatch method per report parses "p" and hands the result to
 * ServiceListener.onClientReady. Outbound calls go through sendCommand, which wraps a CommandType
 * code and an optional lazily built payload as {"f","p"} and publishes it on the robot topic.
 * subscribe(deviceId) has to run first, because it sets both topics and deviceId, and commands are
 * dropped until onSubscribeResult(true) marks the client SUBSCRIBED. The session and the listener
 * are both held weakly, so once either is collected, publishing or notifying becomes a silent
 * no-op.
 */
package app.mqtt

import android.annotation.SuppressLint
import com.dorrinia.android.common_models.moshi.FirmwareMoshi
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken as DeliveryToken
import org.eclipse.paho.client.mqttv3.MqttMessage
import app.map.DockPose
import app.map.MapPoint
import app.map.MapSpot
import app.map.PhysicalPosition as MapZone
import protocol.BatteryPercentage
import protocol.BatteryCharging
import protocol.BoardTemperature
import protocol.ChildSafetyLock
import protocol.CommandType
import protocol.CurrentAction
import protocol.DcConnected
import protocol.DeviceEvents
import protocol.DeviceVoiceId
import protocol.DockPoseEvent
import protocol.DrawingSweepTrack
import protocol.DyeingMap
import protocol.EntireExploreMap
import protocol.EntireSweepMap
import protocol.ExploreMap
import app.model.FanMode
import protocol.FirmwareInfo
import protocol.FirmwareProcess
import protocol.FirmwareUpgradeSuccess
import protocol.GoogleHomeCommand
import protocol.GoogleHomeService
import protocol.MapData
import protocol.MessageEvent
import protocol.MopModeEvent
import app.model.RegionModel
import protocol.RobotStatus
import protocol.RobotTrack
import protocol.SensorStatus
import protocol.SensorStatusList
import protocol.SetMapResponse
import protocol.SilenceMode
import app.model.MapZone as SmartArea
import protocol.SmartAreaMode
import protocol.SmartPressurization
import app.model.SmartSweepRegion
import protocol.SweepArea
import app.model.SweepDirection
import protocol.SweepDirectionEvent
import protocol.SweepFanModeEvent
import protocol.SweepMap
import protocol.SweepMopMode
import protocol.SweepPartitionSize
import protocol.SweepRegionList
import protocol.SweepTime
import protocol.SweepingRegion
import protocol.VirtualWalls
import protocol.VoiceUpgradeProcess
import protocol.VoiceUpgradeSuccess
import protocol.VoiceVolume
import protocol.WaterBoxOn
import protocol.CommandVerb
import protocol.AddMode
import protocol.NetworkInfo
import protocol.Pose
import app.model.MopMode
import protocol.ReportType
import protocol.RequestMethod

/**
 * The constructor takes only weak references, so this client never keeps the MQTT session or the
 * listener alive. Every use goes through get() and a null check, and nothing here re-obtains a
 * cleared reference.
 */
class RobotMqttClient(
    mqttSession: WeakReference<MqttClient>,
    callback: WeakReference<ServiceListener>
) : MqttCallback {
    private val sessionRef = mqttSession
    private val callbackRef = callback
    /**
     * Moves NOT_SUBSCRIBED to SUBSCRIBING in subscribe, then to SUBSCRIBED or back in
     * onSubscribeResult, and back to NOT_SUBSCRIBED in unsubscribe. sendCommand publishes only in
     * the SUBSCRIBED state.
     */
    private var subscriptionState = SubscriptionState.NOT_SUBSCRIBED
    /**
     * Outbound topic, "device/<id>/robot". It stays null until subscribe runs, and while it is
     * null sendCommand returns early even if the state says SUBSCRIBED.
     */
    private var robotTopic: String? = null
    /**
     * Inbound topic, "device/<id>/app". It is the only topic subscribed to and the one unsubscribe
     * releases.
     */
    private var appTopic: String? = null
    /**
     * Kept only so dispatchDeviceEvents can pass it to DeviceEvents.parse. While it is null,
     * device-event reports are dropped.
     */
    private var deviceId: String? = null

    /**
     * The listener hears only real transitions. A success while already SUBSCRIBED, or a failure
     * while already NOT_SUBSCRIBED, returns without a callback. Example: from SUBSCRIBING, a false
     * result sets NOT_SUBSCRIBED and calls onStateChanged(false, this). A second false result then
     * does nothing.
     */
    override fun onSubscribeResult(success: Boolean) {
        if (success) {
            if (subscriptionState == SubscriptionState.SUBSCRIBED) return
            subscriptionState = SubscriptionState.SUBSCRIBED
            callbackRef.get()?.onStateChanged(true, this)
        } else {
            if (subscriptionState == SubscriptionState.NOT_SUBSCRIBED) return
            subscriptionState = SubscriptionState.NOT_SUBSCRIBED
            callbackRef.get()?.onStateChanged(false, this)
        }
    }

    /**
     * The message body is parsed as a JSON object. Its "f" code picks a ReportType, and each
     * branch reads "p" with the JSON type that report expects. A malformed body, a missing "p", a
     * wrong value type, or an exception thrown by a parser or listener is swallowed by the catch,
     * so the message is dropped without any notice.
     */
    override fun onMessage(message: MqttMessage) {
        try {
            val json = JSONObject(message.toString())
            // json.get throws when "f" is absent, which lands in the catch. A present but non-Int
            // value, such as a string or a decimal number, becomes null and returns quietly.
            val f = json.get("f").let { if (it is Int) it else null } ?: return
            // An unknown code returns here. The else branch below also covers any ReportType that
            // has no handler.
            val reportType = ReportType.parse(f) ?: return
            when (reportType) {
                ReportType.POSE -> dispatchPose(json.getJSONObject("p"))
                ReportType.CURRENT_ACTION -> dispatchCurrentAction(json.getJSONObject("p"))
                ReportType.BATTERY_PERCENTAGE -> dispatchBatteryPercentage(json.getInt("p"))
                ReportType.BATTERY_IS_CHARGING -> dispatchBatteryCharging(json.getBoolean("p"))
                ReportType.DC_IS_CONNECTED -> dispatchDcConnected(json.getBoolean("p"))
                ReportType.BOARD_TEMPERATURE -> dispatchBoardTemperature(json.getDouble("p"))
                ReportType.EXPLORE_MAP -> dispatchExploreMap(json.getJSONObject("p"))
                ReportType.ENTIRE_EXPLORE_MAP -> dispatchEntireExploreMap(json.getJSONObject("p"))
                ReportType.SWEEP_MAP -> dispatchSweepMap(json.getJSONObject("p"))
                ReportType.ENTIRE_SWEEP_MAP -> dispatchEntireSweepMap(json.getJSONObject("p"))
                // This is the only object-or-array report with a fallback. A missing or non-array
                // "p" is passed on as an empty array instead of throwing.
                ReportType.VIRTUAL_WALLS -> dispatchVirtualWalls(json.optJSONArray("p") ?: JSONArray())
                ReportType.SWEEP_TIME -> dispatchSweepTime(json.getDouble("p"))
                ReportType.FIRMWARE_PROCESS -> dispatchFirmwareProcess(json.getJSONObject("p"))
                ReportType.FIRMWARE_INFO -> dispatchFirmwareInfo(json.getJSONObject("p"))
                // HELLO and ROBOT_STATUS, further down, share dispatchIntStatus, so a hello reply
                // reaches the listener as whatever RobotStatus.parse builds from its integer.
                ReportType.HELLO -> dispatchIntStatus(json.getInt("p"))
                ReportType.ROBOTRACK -> dispatchRobotTrack(json.getJSONObject("p"))
                ReportType.SWEEP_AREA -> dispatchSweepArea(json.getDouble("p"))
                ReportType.DOCK_POSE -> dispatchDockPose(json.getJSONObject("p"))
                ReportType.ROBOT_STATUS -> dispatchIntStatus(json.getInt("p"))
                ReportType.FIRMWARE_UPGRADE_SUCCESS -> dispatchFirmwareUpgradeSuccess(json.getBoolean("p"))
                ReportType.NETWORK_INFO -> dispatchNetworkInfo(json.getJSONObject("p"))
                ReportType.SWEEP_FAN_MODE -> dispatchSweepFanMode(json.getInt("p"))
                ReportType.CHILD_SAFETY_LOCK -> dispatchChildSafetyLock(json.getBoolean("p"))
                ReportType.SILENCE_MODE -> dispatchSilenceMode(json.getJSONObject("p"))
                ReportType.SWEEP_REGION -> dispatchSweepRegion(json.getJSONArray("p"))
                ReportType.SWEEPING_REGION -> dispatchSweepingRegion(json.getJSONArray("p"))
                ReportType.DRAWING_SWEEP_TRACK -> dispatchDrawingSweepTrack(json.getJSONObject("p"))
                ReportType.SET_MAP_RESPONSE -> dispatchSetMapResponse(json.getJSONObject("p"))
                ReportType.SWEEP_MOP_MODE -> dispatchSweepMopMode(json.getJSONObject("p"))
                ReportType.SYSTEM_EVENT -> dispatchSystemEvent(json.getJSONObject("p"))
                ReportType.SWEEP_DIRECTION -> dispatchSweepDirection(json.getInt("p"))
                ReportType.VOICE_UPGRADE_PROCESS -> dispatchVoiceUpgradeProcess(json.getJSONObject("p"))
                ReportType.VOICE_UPGRADE_SUCCESS -> dispatchVoiceUpgradeSuccess(json.getBoolean("p"))
                ReportType.DEVICE_VOICE_ID -> dispatchDeviceVoiceId(json.getJSONObject("p"))
                ReportType.SMART_PRESSURIZATION -> dispatchSmartPressurization(json.getJSONObject("p"))
                ReportType.SENSORS_STATUS -> dispatchSensorsStatus(json.getJSONObject("p"))
                ReportType.VOICE_VOLUME -> dispatchVoiceVolume(json.getJSONObject("p"))
                ReportType.MOP_MODE -> dispatchMopMode(json.getJSONObject("p"))
                ReportType.SWEEP_PARTITION_SIZE -> dispatchSweepPartitionSize(json.getJSONObject("p"))
                // optBoolean with a true default means a missing or unreadable "p" reports the
                // water box as on. Every other boolean report uses getBoolean and drops such a
                // message.
                ReportType.WATER_BOX_ON -> dispatchWaterBoxOnFlag(json.optBoolean("p", true))
                ReportType.DYEING_MAP -> dispatchDyeingMap(json.getJSONObject("p"))
                ReportType.DEVICE_EVENTS -> dispatchDeviceEvents(json.getJSONObject("p"))
                ReportType.SMART_AREA_MODE -> dispatchSmartAreaMode(json.getJSONObject("p"))
                ReportType.GOOGLE_HOME_SERVICE -> dispatchGoogleHomeService(json.getJSONObject("p"))
                else -> {}
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Delivery confirmations for published commands are received here but produce no listener
     * callback.
     */
    override fun onDelivered(token: DeliveryToken) {
    }

    /**
     * Uses reference identity, so the session counts as current only if it is the exact instance
     * the provider returns now. A collected session compares as null.
     */
    fun isSessionCurrent() = sessionRef.get() === MqttServiceClient.providers.getInstance()

    fun isSubscribed() = subscriptionState == SubscriptionState.SUBSCRIBED

    /**
     * Returns early while SUBSCRIBED or SUBSCRIBING. A second call with a different deviceId
     * therefore does not retarget the topics until unsubscribe resets the state. Example: deviceId
     * "abc" gives robotTopic "device/abc/robot" and appTopic "device/abc/app".
     */
    fun subscribe(deviceId: String) {
        if (subscriptionState == SubscriptionState.SUBSCRIBED || subscriptionState == SubscriptionState.SUBSCRIBING) return
        // The state is set before the request is sent, so repeated calls made while the broker
        // answers return early.
        subscriptionState = SubscriptionState.SUBSCRIBING
        this.deviceId = deviceId
        robotTopic = "device/$deviceId/robot"
        appTopic = "device/$deviceId/app"
        // appTopic was assigned two lines up, so the non-null assertion cannot fail here. Only the
        // app topic is subscribed, and the robot topic is used just for publishing.
        sessionRef.get()?.subscribe(appTopic!!, callback = this)
    }

    /**
     * Resets the state directly and does not notify the listener. Because the state is already
     * NOT_SUBSCRIBED, a later onSubscribeResult(false) is also ignored. The topics and deviceId
     * are kept until the next subscribe overwrites them.
     */
    fun unsubscribe() {
        subscriptionState = SubscriptionState.NOT_SUBSCRIBED
        appTopic?.let { sessionRef.get()?.unsubscribe(it) }
    }

    /**
     * Each call gets a fresh random request id. SmartAreaMode.toJson runs only if sendCommand gets
     * past its subscription check.
     */
    fun setSmartAreaMode(data: List<SmartArea>) {
        val id = UUID.randomUUID().toString()
        val mode = SmartAreaMode(id, RequestMethod.PUT, data)
        sendCommand(CommandType.SET_SMART_AREA_MODE) { mode.toJson() }
    }

    /**
     * Reuses SET_SMART_AREA_MODE. The GET verb in "command" is what separates this read from the
     * PUT write in setSmartAreaMode.
     */
    fun getSmartAreaMode() = sendCommand(
        command = CommandType.SET_SMART_AREA_MODE,
        params = {
            JSONObject().apply {
                put("id", UUID.randomUUID().toString())
                put("command", RequestMethod.GET.value())
            }
        }
    )

    /**
     * Sent under CommandType.GET_SMART_PRESSURIZATION. When data.value() is null, the payload
     * carries only "id".
     */
    fun setSmartPressurization(data: SmartPressurization) = sendCommand(
        command = CommandType.GET_SMART_PRESSURIZATION,
        params = {
            JSONObject().apply {
                put("id", data.id())
                if (data.value() != null) put("value", data.value())
            }
        }
    )

    /**
     * DYEING_MAP carries many different operations. The CommandVerb in "command" selects which
     * one, and each request gets its own random "id".
     */
    fun getSmartSweepInfo() = sendCommand(
        command = CommandType.DYEING_MAP,
        params = {
            JSONObject().apply {
                put("id", UUID.randomUUID().toString())
                put("command", CommandVerb.GET_SMART_SWEEP_INFO.value())
            }
        }
    )

    fun getSweepDirection() = sendCommand(CommandType.GET_SWEEP_DIRECTION)

    /**
     * The integer is sent as the bare "p" value rather than inside an object.
     */
    fun getSweepDrawing(value: Int) = sendCommand(CommandType.GET_SWEEP_DRAWING) { value }

    fun getSweepFanMode() = sendCommand(CommandType.GET_SWEEP_FAN_MODE)

    fun requestSweepPartitionSize() = sendCommand(CommandType.SWEEP_PARTITION_SIZE)

    /**
     * stop and stopAlt send the same STOP code and differ only in the bare "p" value, 1 here and 2
     * there.
     */
    fun stop() = sendCommand(CommandType.STOP) { 1 }

    fun getSweepingRegion() = sendCommand(CommandType.GET_SWEEPING_REGION)

    fun requestVoiceUpgradeSuccess() = sendCommand(CommandType.VOICE_UPGRADE_SUCCESS)

    fun requestVoiceProcess() = sendCommand(CommandType.VOICE_PROCESS)

    fun queryDyeingMapState() = sendCommand(
        command = CommandType.DYEING_MAP,
        params = {
            JSONObject().apply {
                put("id", UUID.randomUUID().toString())
                put("command", CommandVerb.QUERY_DYEING_MAP_STATE.value())
            }
        }
    )

    fun requestVoiceVolume() = sendCommand(CommandType.VOICE_VOLUME)

    fun stopAlt() = sendCommand(CommandType.STOP) { 2 }

    /**
     * Like the other parameterless commands, this publishes {"f": code} with no "p" key.
     */
    fun goHome() = sendCommand(CommandType.GO_HOME)

    fun setDeviceVoice(voiceId: String) = sendCommand(
        command = CommandType.SET_DEVICE_VOICE,
        params = { JSONObject().apply { put("voice_id", voiceId) } }
    )

    fun hello() = sendCommand(CommandType.HELLO)

    /**
     * The start and end strings are forwarded exactly as given, under the keys "s" and "e". No
     * format or range check happens here.
     */
    fun setDoNotDisturb(enable: Boolean, startTime: String, endTime: String) = sendCommand(
        command = CommandType.SET_DO_NOT_DISTURB,
        params = {
            JSONObject().apply {
                put("enable", enable)
                put("s", startTime)
                put("e", endTime)
            }
        }
    )

    fun setDyeingMapEnabled(enabled: Boolean) = sendCommand(
        command = CommandType.DYEING_MAP,
        params = {
            JSONObject().apply {
                put("id", UUID.randomUUID().toString())
                put("command", if (enabled) CommandVerb.ENABLE_DYEING_MAP.value() else CommandVerb.DISABLE_DYEING_MAP.value())
            }
        }
    )

    /**
     * The boolean becomes the bare "p" value.
     */
    fun setKidMode(enabled: Boolean) = sendCommand(CommandType.SET_KID_MODE) { enabled }

    fun setMap(mapId: String) = sendCommand(
        command = CommandType.SET_MAP,
        params = { JSONObject().apply { put("map_id", mapId) } }
    )

    /**
     * Shares SET_MOP_MODE with getMopMode. The literal "put" verb marks this as the write, and the
     * mode sits in a nested "param" object.
     */
    fun setMopMode(value: MopMode) = sendCommand(
        command = CommandType.SET_MOP_MODE,
        params = {
            JSONObject().apply {
                put("id", UUID.randomUUID().toString())
                put("command", "put")
                put("param", JSONObject().apply { put("mop_mode", value.value()) })
            }
        }
    )

    /**
     * Delegates unchanged, so it sends exactly what setSmartPressurization sends.
     */
    fun applySmartPressurization(data: SmartPressurization) = setSmartPressurization(data)

    fun setSweepDirection(direction: SweepDirection) = sendCommand(CommandType.SET_SWEEP_DIRECTION) { direction.value() }

    fun setSweepFanMode(mode: FanMode) = sendCommand(CommandType.SET_SWEEP_FAN_MODE) { mode.value() }

    /**
     * The size goes under "celldecom_distance" with no bounds check.
     */
    fun setSweepPartitionSize(size: Float) = sendCommand(
        command = CommandType.SWEEP_PARTITION_SIZE,
        params = { JSONObject().apply { put("celldecom_distance", size) } }
    )

    fun setTimezone(timezone: String) = sendCommand(
        command = CommandType.SET_TIMEZONE,
        params = { JSONObject().apply { put("time_zone", timezone) } }
    )

    /**
     * The volume is passed through unchecked as "sound_volume_percent".
     */
    fun setVoiceVolume(volume: Int) = sendCommand(
        command = CommandType.VOICE_VOLUME,
        params = { JSONObject().apply { put("sound_volume_percent", volume) } }
    )

    fun startAutoExploring() = sendCommand(CommandType.START_AUTO_EXPLORING)

    /**
     * Formatting with Locale.US keeps "." as the decimal separator whatever the device locale, and
     * "%.2f" rounds to two places. Example: one track of points (1.234, 5.6) and (2, 3) becomes
     * "[[[1.23,5.60],[2.00,3.00]]]".
     */
    @SuppressLint("DefaultLocale")
    fun startDrawingSweep(
        sweepId: UUID,
        timestamp: String,
        count: Int,
        index: Int,
        addMode: AddMode,
        size: Int,
        tracks: List<List<MapPoint>>
    ) = sendCommand(
        command = CommandType.START_DRAWING_SWEEP,
        params = {
            val trackArrays = tracks.map { points ->
                "[${points.map { String.format(Locale.US, "[%.2f,%.2f]", it.x, it.y) }.joinToString(",")}]"
            }.joinToString(",")
            JSONObject().apply {
                // The UUID text is lowercased before sending.
                put("uuid", sweepId.toString().lowercase())
                put("timestamp", timestamp)
                put("count", count)
                put("index", index)
                put("add_mode", addMode.value())
                put("size", size)
                // The hand-built track text is stored as a JSON string value, so on the wire
                // "track" is a quoted string rather than a nested array. An empty tracks list
                // sends "[]".
                put("track", "[$trackArrays]")
            }
        }
    )

    fun startEdgeSweeping() = sendCommand(CommandType.START_EDGE_SWEEPING)

    /**
     * All fourteen flags are written on every call, so the robot always receives the complete set
     * rather than only the changed ones. The short keys line up with report kinds handled in
     * onMessage, such as pose, battery, maps and walls.
     */
    fun startMqttUpdate(
        pose: Boolean,
        cAct: Boolean,
        bPer: Boolean,
        bChr: Boolean,
        dc: Boolean,
        bTmp: Boolean,
        eMap: Boolean,
        sMap: Boolean,
        vWall: Boolean,
        runTime: Boolean,
        sweepArea: Boolean,
        dPose: Boolean,
        sweepingRegion: Boolean,
        mopSensorMount: Boolean
    ) = sendCommand(
        command = CommandType.START_MQTT_UPDATE,
        params = {
            JSONObject().apply {
                put("pose", pose)
                put("c_act", cAct)
                put("b_per", bPer)
                put("b_chr", bChr)
                put("dc", dc)
                put("b_tmp", bTmp)
                put("e_map", eMap)
                put("s_map", sMap)
                put("v_wall", vWall)
                put("run_time", runTime)
                put("sweep_area", sweepArea)
                put("d_pose", dPose)
                put("sweeping_region", sweepingRegion)
                put("mop_sensor_mount", mopSensorMount)
            }
        }
    )

    /**
     * Another DYEING_MAP operation. The regions go under param.sweep_areas as {"id","number"}
     * objects.
     */
    fun startSmartSweep(regions: ArrayList<SmartSweepRegion>) = sendCommand(
        command = CommandType.DYEING_MAP,
        params = {
            JSONObject().apply {
                put("id", UUID.randomUUID().toString())
                put("command", CommandVerb.START_SMART_SWEEP.value())
                put("param", JSONObject().apply {
                    val array = JSONArray()
                    regions.forEach { region ->
                        val obj = JSONObject()
                        val regionId = region.id()
                        // Regions whose id() is null are skipped without notice, so a list of only
                        // such regions sends an empty sweep_areas array. If toInt throws, the
                        // exception comes out of sendCommand to the caller.
                        if (regionId != null) {
                            obj.put("id", regionId.toInt())
                            obj.put("number", region.number())
                            array.put(obj)
                        }
                    }
                    put("sweep_areas", array)
                })
            }
        }
    )

    /**
     * Same id and number filtering as startSmartSweep, but the array itself is the "p" value, with
     * no wrapper object.
     */
    fun startSweepRegion(regions: Array<RegionModel>) = sendCommand(
        command = CommandType.START_SWEEP_REGION,
        params = {
            JSONArray().apply {
                regions.forEach { region ->
                    val obj = JSONObject()
                    val regionId = region.id()
                    if (regionId != null) {
                        obj.put("id", regionId.toInt())
                        obj.put("number", region.number())
                        put(obj)
                    }
                }
            }
        }
    )

    fun calcDyeingMapRequest() = sendCommand(
        command = CommandType.DYEING_MAP,
        params = {
            JSONObject().apply {
                put("id", UUID.randomUUID().toString())
                put("command", CommandVerb.CALC_DYEING_MAP.value())
            }
        }
    )

    /**
     * The clear command always carries the bare value 1.
     */
    fun clearMapRequest() = sendCommand(CommandType.CLEAR_MAP) { 1 }

    fun sweep() = sendCommand(CommandType.SWEEP)

    /**
     * Each region is serialized whole with toJson and no null-id filtering, unlike the start and
     * delete builders.
     */
    fun createSweepRegion(regions: Array<RegionModel>) = sendCommand(
        command = CommandType.CREATE_SWEEP_REGION,
        params = {
            JSONArray().apply {
                regions.forEach { put(it.toJson()) }
            }
        }
    )

    /**
     * The spot's three coordinates are sent as separate "x", "y" and "z" keys.
     */
    fun sweepSpot(spot: MapSpot) = sendCommand(
        command = CommandType.SWEEP_SPOT,
        params = {
            JSONObject().apply {
                put("x", spot.x)
                put("y", spot.y)
                put("z", spot.z)
            }
        }
    )

    /**
     * Only numeric ids are sent. Regions with a null id are left out, so three regions with one
     * null id produce a two-element array.
     */
    fun deleteSweepRegion(regions: Array<RegionModel>) = sendCommand(
        command = CommandType.DELETE_SWEEP_REGION,
        params = {
            JSONArray().apply {
                regions.forEach { region ->
                    val regionId = region.id()
                    if (regionId != null) {
                        put(regionId.toInt())
                    }
                }
            }
        }
    )

    /**
     * syncGoogleHome, disableGoogleHome and enableGoogleHome share OPERATE_GOOGLE_HOME and differ
     * only in the GoogleHomeCommand verb.
     */
    fun syncGoogleHome() = sendCommand(
        command = CommandType.OPERATE_GOOGLE_HOME,
        params = {
            JSONObject().apply {
                put("id", UUID.randomUUID().toString())
                put("command", GoogleHomeCommand.SYNC_GOOGLE_HOME.value())
            }
        }
    )

    fun disableGoogleHome() = sendCommand(
        command = CommandType.OPERATE_GOOGLE_HOME,
        params = {
            JSONObject().apply {
                put("id", UUID.randomUUID().toString())
                put("command", GoogleHomeCommand.DISABLE_GOOGLE_HOME.value())
            }
        }
    )

    fun syncScheduleTask() = sendCommand(CommandType.SYNC_SCHEDULE_TASK)

    fun enableGoogleHome() = sendCommand(
        command = CommandType.OPERATE_GOOGLE_HOME,
        params = {
            JSONObject().apply {
                put("id", UUID.randomUUID().toString())
                put("command", GoogleHomeCommand.ENABLE_GOOGLE_HOME.value())
            }
        }
    )

    fun findMe() = sendCommand(CommandType.FIND_ME)

    fun getSweepRegion() = sendCommand(CommandType.GET_SWEEP_REGION)

    /**
     * Each zone becomes a pair of points, [[startX,startY],[endX,endY]]. Example: a zone from
     * (1,2) to (3,4) adds [[1,2],[3,4]] to param.smart_doors under DYEING_MAP.
     */
    fun updateSmartDoors(data: List<MapZone>) = sendCommand(
        command = CommandType.DYEING_MAP,
        params = {
            JSONObject().apply {
                put("id", UUID.randomUUID().toString())
                put("command", CommandVerb.UPDATE_SMART_DOORS.value())
                put("param", JSONObject().apply {
                    val array = JSONArray()
                    data.forEach { zone ->
                        val pair = JSONArray().apply {
                            put(JSONArray().apply {
                                put(zone.startX())
                                put(zone.startY())
                            })
                            put(JSONArray().apply {
                                put(zone.endX())
                                put(zone.endY())
                            })
                        }
                        array.put(pair)
                    }
                    put("smart_doors", array)
                })
            }
        }
    )

    fun getVoiceId() = sendCommand(CommandType.GET_VOICE_ID)

    /**
     * Five firmware fields are copied one to one. With org.json, putting a null value removes the
     * key, so any null field is simply absent from the payload.
     */
    fun updateFirmware(firmware: FirmwareMoshi) = sendCommand(
        command = CommandType.UPDATE_FIRMWARE,
        params = {
            JSONObject().apply {
                put("firmware", firmware.firmware)
                put("manufacturer_id", firmware.manufacturerId)
                put("model_id", firmware.modelId)
                put("download_link", firmware.downloadLink)
                put("checksum", firmware.checksum)
            }
        }
    )

    fun getDoNotDisturb() = sendCommand(CommandType.GET_DO_NOT_DISTURB)

    fun updateSweepRegion(regions: Array<RegionModel>) = sendCommand(
        command = CommandType.UPDATE_SWEEP_REGION,
        params = {
            JSONArray().apply {
                regions.forEach { put(it.toJson()) }
            }
        }
    )

    fun requireDyeingMapData() = sendCommand(
        command = CommandType.DYEING_MAP,
        params = {
            JSONObject().apply {
                put("id", UUID.randomUUID().toString())
                put("command", CommandVerb.REQUIRE_DYEING_MAP_DATA.value())
            }
        }
    )

    /**
     * Uses the same pair-of-points layout as updateSmartDoors, but the array is the whole "p"
     * value. An empty walls list sends [].
     */
    fun updateVirtualWall(walls: List<MapZone>) = sendCommand(
        command = CommandType.UPDATE_VIRTUAL_WALL,
        params = {
            val array = JSONArray()
            walls.forEach { wall ->
                val pair = JSONArray().apply {
                    put(JSONArray().apply {
                        put(wall.startX())
                        put(wall.startY())
                    })
                    put(JSONArray().apply {
                        put(wall.endX())
                        put(wall.endY())
                    })
                }
                array.put(pair)
            }
            array
        }
    )

    fun querySmartDoors() = sendCommand(
        command = CommandType.DYEING_MAP,
        params = {
            JSONObject().apply {
                put("id", UUID.randomUUID().toString())
                put("command", CommandVerb.QUERY_SMART_DOORS.value())
            }
        }
    )

    /**
     * By default only the explore map is requested: e_map true, s_map false.
     */
    fun requestEntireMap(eMap: Boolean = true, sMap: Boolean = false) = sendCommand(
        command = CommandType.ENTIRE_MAP,
        params = {
            JSONObject().apply {
                put("e_map", eMap)
                put("s_map", sMap)
            }
        }
    )

    fun requestFirmwareInfo() = sendCommand(CommandType.FIRMWARE_INFO)

    fun requestFirmwareProcess() = sendCommand(CommandType.FIRMWARE_PROCESS)

    fun requestFirmwareUpgradeSuccess() = sendCommand(CommandType.FIRMWARE_UPGRADE_SUCCESS)

    fun getKidMode() = sendCommand(CommandType.GET_KID_MODE)

    /**
     * Reuses SET_MOP_MODE, with the literal "get" verb marking the read.
     */
    fun getMopMode() = sendCommand(
        command = CommandType.SET_MOP_MODE,
        params = {
            JSONObject().apply {
                put("id", UUID.randomUUID().toString())
                put("command", "get")
            }
        }
    )

    fun getNetworkInfo() = sendCommand(CommandType.NETWORK_INFO)

    fun roboTrack(value: Int) = sendCommand(CommandType.ROBO_TRACK) { value }

    /**
     * "p" is attached only when both x and y are non-null. Otherwise the bare command goes out
     * with no "p". x is sent as "a" and y as "d".
     */
    fun moveBackward(x: Double?, y: Double?) = sendCommand(
        command = CommandType.BACKWARD,
        params = if (x != null && y != null) {
            { JSONObject().apply { put("a", x); put("d", y) } }
        } else null
    )

    /**
     * Also needs hasRotation. When it is false, the command is sent without "p" even if x and y
     * are given.
     */
    fun turnLeft(x: Double?, y: Double?, hasRotation: Boolean) = sendCommand(
        command = CommandType.TURN_LEFT,
        params = if (x != null && y != null && hasRotation) {
            { JSONObject().apply { put("a", x); put("d", y) } }
        } else null
    )

    /**
     * Same rule as turnLeft: x, y and hasRotation must all hold before "a" and "d" are attached.
     */
    fun turnRight(x: Double?, y: Double?, hasRotation: Boolean) = sendCommand(
        command = CommandType.TURN_RIGHT,
        params = if (x != null && y != null && hasRotation) {
            { JSONObject().apply { put("a", x); put("d", y) } }
        } else null
    )

    /**
     * Same rule as moveBackward: both values must be non-null, or no "p" is sent.
     */
    fun moveForward(x: Double?, y: Double?) = sendCommand(
        command = CommandType.FORWARD,
        params = if (x != null && y != null) {
            { JSONObject().apply { put("a", x); put("d", y) } }
        } else null
    )

    // Publishes {"f": command, "p": params} on the robot topic; does nothing until subscribed.
    private fun sendCommand(command: CommandType, params: (() -> Any)? = null) {
        // Copied into a local so the null check below smart-casts for the publish call.
        val topic = robotTopic
        // This check runs before params() is invoked. Builders that create UUIDs or convert ids
        // therefore never run for a dropped command.
        if (!isSubscribed() || topic == null) return
        val payload = JSONObject().apply {
            put("f", command.value())
            // params may return a JSONObject, a JSONArray, or a plain Int or Boolean. Whatever it
            // returns becomes "p" unchanged. An exception thrown inside it propagates to the
            // caller.
            if (params != null) put("p", params())
        }
        // Passing this as the callback routes delivery acknowledgements to onDelivered.
        sessionRef.get()?.publish(topic, payload.toString(), callback = this)
    }

    /**
     * Most dispatchers follow this shape: parse the payload, drop the report if parse gives null,
     * and notify only if the listener is still alive.
     */
    private fun dispatchSystemEvent(obj: JSONObject) { MessageEvent.parse(obj)?.let { callbackRef.get()?.onClientReady(it) } }
    private fun dispatchVirtualWalls(array: JSONArray) { VirtualWalls.parse(array)?.let { callbackRef.get()?.onClientReady(it) } }
    private fun dispatchVoiceUpgradeProcess(obj: JSONObject) { VoiceUpgradeProcess.parse(obj)?.let { callbackRef.get()?.onClientReady(it) } }
    private fun dispatchVoiceVolume(obj: JSONObject) { VoiceVolume.parse(obj)?.let { callbackRef.get()?.onClientReady(it) } }

    /**
     * optDouble yields NaN for a missing or non-numeric field. One NaN in any of the six fields
     * drops the whole pose. Each value is narrowed to Float, and DockPose receives them as x, y,
     * z, yaw, roll, pitch, which is not the order they are read.
     */
    private fun dispatchPose(obj: JSONObject) {
        val yaw = obj.optDouble("yaw")
        val roll = obj.optDouble("roll")
        val pitch = obj.optDouble("pitch")
        val x = obj.optDouble("x")
        val y = obj.optDouble("y")
        val z = obj.optDouble("z")
        if (!yaw.isNaN() && !roll.isNaN() && !pitch.isNaN() && !x.isNaN() && !y.isNaN() && !z.isNaN()) {
            callbackRef.get()?.onClientReady(Pose(
                DockPose(
                    x.toFloat(), y.toFloat(), z.toFloat(),
                    yaw.toFloat(), roll.toFloat(), pitch.toFloat()
                )
            ))
        }
    }

    /**
     * The parse result is handed over without the null filter most other dispatchers apply.
     */
    private fun dispatchDockPose(obj: JSONObject) { callbackRef.get()?.onClientReady(DockPoseEvent.parse(obj)) }
    private fun dispatchSmartPressurization(obj: JSONObject) { SmartPressurization.parse(obj)?.let { callbackRef.get()?.onClientReady(it) } }
    /**
     * A missing sensor_status array returns without a callback. Otherwise a list is always
     * delivered, even an empty one.
     */
    private fun dispatchSensorsStatus(obj: JSONObject) {
        val sensorStatus = obj.optJSONArray("sensor_status") ?: return
        val statuses = mutableListOf<SensorStatus>()
        for (i in 0 until sensorStatus.length()) {
            // This shadows the parameter. getJSONObject throws on a non-object element, which
            // drops the whole message through the catch in onMessage.
            val obj = sensorStatus.getJSONObject(i)
            val id = obj.optInt("id", -1)
            val type = obj.optString("type")
            val mask = obj.optBoolean("mask")
            // Entries with no id (the -1 default) or an empty type are skipped, and a missing mask
            // defaults to false. Example: [{"id":2,"type":"a"},{"type":"b"}] yields one
            // SensorStatus(2, "a", false).
            if (id != -1 && type.isNotEmpty()) {
                statuses.add(SensorStatus(id, type, mask))
            }
        }
        callbackRef.get()?.onClientReady(SensorStatusList(statuses))
    }

    private fun dispatchSetMapResponse(obj: JSONObject) { SetMapResponse.parse(obj)?.let { callbackRef.get()?.onClientReady(it) } }
    private fun dispatchSilenceMode(obj: JSONObject) { SilenceMode.parse(obj)?.let { callbackRef.get()?.onClientReady(it) } }
    private fun dispatchSmartAreaMode(obj: JSONObject) { SmartAreaMode.parse(obj)?.let { callbackRef.get()?.onClientReady(it) } }
    private fun dispatchSweepDirection(value: Int) { SweepDirectionEvent.parse(value)?.let { callbackRef.get()?.onClientReady(it) } }
    private fun dispatchSweepMopMode(obj: JSONObject) { SweepMopMode.parse(obj)?.let { callbackRef.get()?.onClientReady(it) } }
    private fun dispatchSweepPartitionSize(obj: JSONObject) { SweepPartitionSize.parse(obj)?.let { callbackRef.get()?.onClientReady(it) } }
    private fun dispatchSweepFanMode(value: Int) { SweepFanModeEvent.parse(value)?.let { callbackRef.get()?.onClientReady(it) } }
    /**
     * Like the next line, this delivers the parse result directly with no null filter.
     */
    private fun dispatchSweepRegion(array: JSONArray) { callbackRef.get()?.onClientReady(SweepRegionList.parse(array)) }
    private fun dispatchSweepingRegion(array: JSONArray) { callbackRef.get()?.onClientReady(SweepingRegion.parse(array)) }
    /**
     * The sweep time is narrowed from Double to Float, while board temperature below keeps its
     * Double.
     */
    private fun dispatchSweepTime(value: Double) { callbackRef.get()?.onClientReady(SweepTime(value.toFloat())) }
    private fun dispatchSweepArea(value: Double) { callbackRef.get()?.onClientReady(SweepArea(value.toFloat())) }
    /**
     * The four map dispatchers share MapData.parse and differ only in the wrapper type they
     * deliver.
     */
    private fun dispatchSweepMap(obj: JSONObject) { MapData.parse(obj)?.let { callbackRef.get()?.onClientReady(SweepMap(it.data())) } }
    private fun dispatchEntireSweepMap(obj: JSONObject) { MapData.parse(obj)?.let { callbackRef.get()?.onClientReady(EntireSweepMap(it.data())) } }
    private fun dispatchExploreMap(obj: JSONObject) { MapData.parse(obj)?.let { callbackRef.get()?.onClientReady(ExploreMap(it.data())) } }
    private fun dispatchEntireExploreMap(obj: JSONObject) { MapData.parse(obj)?.let { callbackRef.get()?.onClientReady(EntireExploreMap(it.data())) } }
    private fun dispatchBatteryCharging(value: Boolean) { callbackRef.get()?.onClientReady(BatteryCharging(value)) }
    private fun dispatchBatteryPercentage(value: Int) { callbackRef.get()?.onClientReady(BatteryPercentage(value)) }
    private fun dispatchBoardTemperature(value: Double) { callbackRef.get()?.onClientReady(BoardTemperature(value)) }
    private fun dispatchChildSafetyLock(value: Boolean) { callbackRef.get()?.onClientReady(ChildSafetyLock(value)) }
    private fun dispatchDcConnected(value: Boolean) { callbackRef.get()?.onClientReady(DcConnected(value)) }
    private fun dispatchCurrentAction(obj: JSONObject) { CurrentAction.parse(obj)?.let { callbackRef.get()?.onClientReady(it) } }
    private fun dispatchDeviceVoiceId(obj: JSONObject) { DeviceVoiceId.parse(obj)?.let { callbackRef.get()?.onClientReady(it) } }
    private fun dispatchDeviceEvents(obj: JSONObject) {
        // Device events need the id recorded by subscribe. Before subscribe runs, they are
        // dropped.
        val eid = deviceId ?: return
        DeviceEvents.parse(eid, obj)?.let { callbackRef.get()?.onClientReady(it) }
    }
    private fun dispatchDrawingSweepTrack(obj: JSONObject) { DrawingSweepTrack.parse(obj)?.let { callbackRef.get()?.onClientReady(it) } }
    private fun dispatchDyeingMap(obj: JSONObject) { DyeingMap.parse(obj)?.let { callbackRef.get()?.onClientReady(it) } }
    private fun dispatchFirmwareInfo(obj: JSONObject) { FirmwareInfo.parse(obj)?.let { callbackRef.get()?.onClientReady(it) } }
    private fun dispatchFirmwareProcess(obj: JSONObject) { FirmwareProcess.parse(obj)?.let { callbackRef.get()?.onClientReady(it) } }
    private fun dispatchFirmwareUpgradeSuccess(value: Boolean) { callbackRef.get()?.onClientReady(FirmwareUpgradeSuccess(value)) }
    private fun dispatchGoogleHomeService(obj: JSONObject) { GoogleHomeService.parse(obj)?.let { callbackRef.get()?.onClientReady(it) } }
    /**
     * Serves both HELLO and ROBOT_STATUS, so both reports reach the listener in the same
     * RobotStatus form.
     */
    private fun dispatchIntStatus(value: Int) { RobotStatus.parse(value)?.let { callbackRef.get()?.onClientReady(it) } }
    private fun dispatchMopMode(obj: JSONObject) { MopModeEvent.parse(obj)?.let { callbackRef.get()?.onClientReady(it) } }
    private fun dispatchNetworkInfo(obj: JSONObject) { NetworkInfo.parse(obj)?.let { callbackRef.get()?.onClientReady(it) } }
    private fun dispatchRobotTrack(obj: JSONObject) { RobotTrack.parse(obj)?.let { callbackRef.get()?.onClientReady(it) } }
    private fun dispatchVoiceUpgradeSuccess(value: Boolean) { callbackRef.get()?.onClientReady(VoiceUpgradeSuccess(value)) }
    /**
     * Receives true whenever onMessage fell back to its default for a missing or unreadable
     * payload.
     */
    private fun dispatchWaterBoxOnFlag(value: Boolean) { callbackRef.get()?.onClientReady(WaterBoxOn(value)) }
}
