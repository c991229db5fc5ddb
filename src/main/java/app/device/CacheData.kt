/*
 * Caches a device's network-reported state so screens can show it live. Values that views watch
 * are BehaviorSubjects, which hand each new subscriber the latest value. Several of them start
 * with a default, such as false, 0, or a silence window of 20:00 to 07:00. The PublishSubject for
 * device events reaches only subscribers present when an event is emitted. Plain var fields hold
 * state that is read on demand. The three MapData instances and the track pager are owned here and
 * reset through clear().
 */
package app.device

import app.map.DockPose
import app.map.MapData
import app.map.PhysicalPosition
import app.model.CleaningMode2
import app.model.FanMode
import app.model.MopMode
import app.model.RegionModel
import protocol.SmartAreaMode as ScheduleTaskRefs
import app.model.SilenceModel
import app.model.SweepDirection
import com.dorrinia.android.common_models.moshi.FirmwareMoshi
import com.dorrinia.android.common_models.moshi.ScheduleSmartSweepInfo
import com.dorrinia.android.common_models.moshi.SupplyMoshi
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

/**
 * 网络数据缓存，需要根据接口进行缓存，以便实时显示
 */
data class CacheData(
    //设备的ip
    val ip: BehaviorSubject<String> = BehaviorSubject.create(),
    //设备的mac
    val mac: BehaviorSubject<String> = BehaviorSubject.create(),
    //设备的ssid
    val ssid: BehaviorSubject<String> = BehaviorSubject.create(),
    //设备的版本
    var currentFirmwareVersion: String? = null,
    //是否支持固件升级成功状态
    var supportFirmwareUpgradeSuccess: Boolean = false,
    //儿童锁
    val childSafetyLockStatus: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false),
    //设备的清扫方向
    var sweepDirection: SweepDirection = SweepDirection.HORIZONTAL,
    //免打扰模式设置
    val dndData: BehaviorSubject<SilenceModel> = BehaviorSubject.createDefault(SilenceModel(false, "20:00", "07:00")),
    //智能增压是否开启
    val smartPressurization: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false),
    //机器人的坐标位姿
    var pose: DockPose? = null,
    //充电桩的坐标位姿
    var dock: DockPose? = null,
    //地图数据
    val mapData: MapData = MapData(),
    //分区地图数据
    val sweepMapData: MapData = MapData(),
    //染色地图数据
    val dyeingMapData: MapData = MapData(),
    //智能清扫设置
    var smartSweeping: HashMap<Int, Int> = HashMap(),
    //定时任务数据
    var smartSweepData: ScheduleSmartSweepInfo? = null,
    //电量
    val battery: BehaviorSubject<Int> = BehaviorSubject.createDefault(0),
    //面积
    val area: BehaviorSubject<Int> = BehaviorSubject.createDefault(0),
    //时间
    val time: BehaviorSubject<Int> = BehaviorSubject.createDefault(0),
    //风机模式
    var sweepFanMode: FanMode = FanMode.NORMAL,
    //拖布强度
    var mopMode: MopMode = MopMode.NONE,
    //用来保存扫地和拖地的最后状态
    var sweepMopMode: CleaningMode2 = CleaningMode2.SWEEP,

    //拖布使能
    var isWaterBoxOn: Boolean = true,

    //固件的版本记录
    var latestFirmware: FirmwareMoshi? = null,
    //是否检测到新版本
    var shouldUpdateFirmware: Boolean = false,
    var shouldUpdateConsumables: Boolean = false,
    //固件升级进度
    val firmwareUpdateProcess: BehaviorSubject<Double> = BehaviorSubject.createDefault(0.0),
    //设备语音切换进度
    val deviceVoiceChangingProcess: BehaviorSubject<Double> = BehaviorSubject.createDefault(0.0),
    //清扫轨迹缓存
    val robotrackCache: TrackPager = TrackPager(),
    //安全门
    var smartDoor: List<PhysicalPosition>? = null,
    // 虚拟墙
    var virtualWall: ArrayList<PhysicalPosition>? = null,
    // 分区
    var regions: ArrayList<RegionModel>? = null,
    //是否开启染色地图
    var isDyeingMapEnabled: Boolean = false,

    // 分区清扫窗口大小
    var sweepPartitionSize: Float = 4F,
    // 设备语音包音量大小
    var voiceVolume: Int = 100,
    // 当前语音ID
    var currentVoiceId: String? = null,
    // 待更换的语音ID
    var pendingVoiceId: String? = null,
    //耗材信息
    var supplyMoshis: ArrayList<SupplyMoshi>? = null,
    //设备状态更新的事件订阅
    val deviceEventPublishSubject: PublishSubject<DeviceEvent> = PublishSubject.create(),
    //正在绘制的轨迹
    var drawingSweepTracks: DrawingSweepTrackData? = null,
    var smartAreaProperty: ScheduleTaskRefs? = null,
) {
    // Resets map and session data: the maps, tracks, walls, regions, schedule data, poses and
    // smart area property. The subjects, connection details, cleaning settings, safety door, voice
    // fields and supply fields keep their values.
    fun clear() {
        mapData.clear()
        sweepMapData.clear()
        robotrackCache.clear()
        // Virtual walls and regions are emptied in place, so the same list objects stay
        // referenced. When either is null, the safe call skips it and it stays null.
        virtualWall?.clear()
        regions?.clear()
        dyeingMapData.clear()
        // These nullable fields are dropped rather than emptied, so readers must handle null until
        // new data arrives.
        smartSweepData = null
        pose = null
        dock = null
        smartAreaProperty = null
    }
}
