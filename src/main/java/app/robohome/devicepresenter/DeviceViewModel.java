package app.robohome.devicepresenter;

import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import activity.BaseViewModel;
import app.alexa.ConfigRegistry;
import app.device.CacheData;
import app.device.ConfigResult;
import app.device.DeviceCatalog;
import app.device.DeviceController;
import app.device.DeviceEventListener;
import app.device.DeviceHelpersKt;
import app.device.DeviceSessionManager;
import app.device.ModelFamily;
import app.device.RobotCommand;
import app.device.TaskResult;
import app.device.TrackPager;
import app.map.DockPose;
import app.map.MapCodec;
import app.map.MapData;
import app.map.MapPoint;
import app.map.MapSize;
import app.map.MapSpot;
import app.map.PhysicalPosition;
import app.map.SweepMap;
import app.model.DeviceData;
import app.model.DeviceState;
import app.model.DndState;
import app.model.FanMode;
import app.model.MapZone;
import app.model.MopMode;
import app.model.RegionModel;
import app.model.RegionType;
import app.model.SilenceModel;
import app.model.SmartSweepRegion;
import app.model.SweepDirection;
import app.mqtt.RobotMqttClient;
import app.version.VersionComparator;
import com.dorrinia.android.common_models.moshi.DeviceMoshi;
import com.dorrinia.android.common_models.moshi.TrialDeviceStatusMoshi;
import com.dorrinia.android.common_models.utils.ComparisonResult;
import com.dorrinia.android.robohome.views.controls.map_view.MapViewListener;
import device.poll.DeviceManager;
import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import protocol.AddMode;
import protocol.DockPoseEvent;
import protocol.DrawingSweepTrack;
import protocol.DyeingMap;
import protocol.EntireExploreMap;
import protocol.ExploreMap;
import protocol.FirmwareInfo;
import protocol.MopModeEvent;
import protocol.Pose;
import protocol.RobotTrack;
import protocol.SmartAreaMode;
import protocol.SweepDirectionEvent;
import protocol.SweepFanModeEvent;
import protocol.SweepMopMode;
import protocol.SweepRegionList;
import protocol.SweepingRegion;
import protocol.VirtualWalls;
import protocol.WaterBoxOn;

/**
 * The device screen's view model. It holds the screen's DeviceController (one per device, kept by
 * DeviceSessionManager), mirrors the robot's state for the screen, sends the robot's commands and
 * turns the robot's reports into calls on the screen: map content through MapViewListener, the
 * robot's settings through VacuumOperationListener.
 *
 * The screen reaches the same references under several names (containerRef, deviceRef,
 * controllerRef, selectedDevice, ...); the getters below give each of them.
 */
public class DeviceViewModel extends BaseViewModel implements DeviceEventListener {

    /** Most forbidden (and mop-forbidden) areas a map may hold. */
    private static final int MAX_FORBIDDEN_AREAS = 10;
    /** Most virtual walls a map may hold. */
    private static final int MAX_VIRTUAL_WALLS = 10;
    /** How long a command that waits for the robot's answer waits. */
    private static final long ANSWER_TIMEOUT_SECONDS = 15;
    /** How often the trial watch asks the cloud about a trial device. */
    private static final long TRIAL_WATCH_SECONDS = 60;

    @Nullable
    private WeakReference<DeviceController> containerRef;
    @Nullable
    private WeakReference<MapViewListener> delegate;
    @Nullable
    private WeakReference<VacuumOperationListener> stateDelegate;

    private final BehaviorSubject<DeviceState> deviceStateSubject = BehaviorSubject.create();
    /** Every report of the robot, for the commands that wait for an answer. */
    private final PublishSubject<DeviceData> reports = PublishSubject.create();
    private final PublishSubject<TrialDeviceStatusMoshi> trialStatus = PublishSubject.create();
    private final PublishSubject<Throwable> trialErrors = PublishSubject.create();
    private final BehaviorSubject<Boolean> firmwareUpdateSubject = BehaviorSubject.create();
    private final CompositeDisposable disposables = new CompositeDisposable();
    @Nullable
    private Disposable stateSubscription;
    @Nullable
    private Disposable trialWatch;

    /** Set while a map switch runs that should end in a silent reload instead of an alert. */
    private boolean radicalFlag = false;
    /** The first explore map fits the view once; later ones only redraw. */
    private boolean mapShown = false;

    // ----- wiring -----

    /**
     * Attaches the screen to the device's controller. Unknown ids leave the screen without a
     * controller; every command is then dropped.
     */
    public void selectDevice(@NonNull String id) {
        containerRef = DeviceSessionManager.Companion.getShared().findDeviceRefById(id);
        DeviceController controller = controller();
        if (controller == null) return;
        controller.setView(new WeakReference<DeviceEventListener>(this));
        if (stateSubscription != null) stateSubscription.dispose();
        stateSubscription = controller.getStateSubject().subscribe(deviceStateSubject::onNext, e -> { });
        disposables.add(stateSubscription);
    }

    public void setDelegate(@Nullable WeakReference<MapViewListener> delegate) {
        this.delegate = delegate;
    }

    public void setStateDelegate(@Nullable WeakReference<VacuumOperationListener> stateDelegate) {
        this.stateDelegate = stateDelegate;
    }

    /** The screen is shown again: it becomes the controller's listener and the link comes up. */
    public void onViewStart() {
        DeviceController controller = controller();
        if (controller == null) return;
        controller.setView(new WeakReference<DeviceEventListener>(this));
        controller.connectMqtt();
        // The robot tells what it runs; a link not up yet is asked once it is (onStateChanged).
        if (controller.isRobotConnected()) controller.requestDeviceInfo();
        disposables.add(checkFirmware().subscribe(() -> { }, e -> { }));
    }

    /**
     * The newest firmware the cloud has for the device becomes the device's latest firmware; an
     * update is due when it is newer than what the robot runs.
     */
    public Completable checkFirmware() {
        DeviceController controller = controller();
        if (controller == null) return Completable.complete();
        final CacheData store = controller.getDeviceStore();
        return DeviceHelpersKt.getConnectionType(controller).getFirmwares(controller.getDevice().getDeviceId())
                .doOnSuccess(firmwares -> {
                    com.dorrinia.android.common_models.moshi.FirmwareMoshi latest = null;
                    for (com.dorrinia.android.common_models.moshi.FirmwareMoshi firmware : firmwares) {
                        if (!firmware.getPublished()) continue;
                        if (latest == null || VersionComparator.INSTANCE.compare(latest.getFirmware(), firmware.getFirmware()) == ComparisonResult.ASCENDING) {
                            latest = firmware;
                        }
                    }
                    store.setLatestFirmware(latest);
                    updateFirmwareState(store);
                })
                .ignoreElement();
    }

    /**
     * True when the robot's firmware is below the lowest one this build can operate; the screen
     * then asks for the update.
     */
    public Observable<Boolean> getFirmwareUpdateSubject() {
        return firmwareUpdateSubject.hide();
    }

    private void updateFirmwareState(@NonNull CacheData store) {
        String current = store.getCurrentFirmwareVersion();
        com.dorrinia.android.common_models.moshi.FirmwareMoshi latest = store.getLatestFirmware();
        store.setShouldUpdateFirmware(current != null && latest != null
                && VersionComparator.INSTANCE.compare(current, latest.getFirmware()) == ComparisonResult.ASCENDING);
        if (current != null) {
            firmwareUpdateSubject.onNext(!firmwareAtLeast(ConfigRegistry.instance.getMinimumFirmwareVersion()));
        }
    }

    /** Asks the robot how it is, or connects again when the link is down. */
    public void refreshDevice() {
        DeviceController controller = controller();
        if (controller == null) return;
        RobotMqttClient client = controller.getMqttClient();
        if (controller.isRobotConnected() && client != null) {
            client.hello();
        } else {
            controller.connectMqtt();
        }
    }

    /**
     * Shows what the controller already knows (when showCached) and asks the robot for all of it
     * again: state, settings, regions, walls, the whole maps, and the live reports.
     */
    public void refreshAllState(boolean showCached) {
        DeviceController controller = controller();
        if (controller == null) return;
        if (showCached) {
            CacheData store = controller.getDeviceStore();
            VacuumOperationListener listener = stateListener();
            if (listener != null) {
                listener.onFanModeChanged(store.getSweepFanMode());
                listener.onMopModeChanged(store.getMopMode());
                listener.onCleanModeChanged(store.getSweepMopMode());
                listener.onMopInstalledChanged(store.isWaterBoxOn());
                listener.showSweepDirection(store.getSweepDirection());
            }
        }
        RobotMqttClient client = controller.getMqttClient();
        if (client == null) return;
        client.hello();
        client.getSweepFanMode();
        client.getSweepDirection();
        client.getMopMode();
        client.getKidMode();
        client.getDoNotDisturb();
        client.getSweepRegion();
        client.getSweepingRegion();
        client.requestEntireMap(true, true);
        client.startMqttUpdate(true, true, true, true, true, true, true, true, true, true, true, true, true, true);
    }

    /** The reports of the trial watch; failures come through observeTrialErrors. */
    public Observable<TrialDeviceStatusMoshi> observeTrialStatus() {
        return trialStatus.hide();
    }

    public Observable<Throwable> observeTrialErrors() {
        return trialErrors.hide();
    }

    /**
     * Watches a trial device: asks the cloud about the trial now and then every minute while the
     * screen shows. Devices that are not on trial are not watched.
     */
    public void startRadicalWatch() {
        stopRadicalWatch();
        DeviceController controller = controller();
        if (controller == null || !Boolean.TRUE.equals(controller.getDevice().isTrial())) return;
        final String deviceId = controller.getDevice().getDeviceId();
        final WeakReference<DeviceController> ref = new WeakReference<>(controller);
        trialWatch = Observable.interval(0, TRIAL_WATCH_SECONDS, TimeUnit.SECONDS, Schedulers.io())
                .flatMapMaybe(tick -> {
                    DeviceController c = ref.get();
                    if (c == null) return io.reactivex.Maybe.empty();
                    return DeviceHelpersKt.getConnectionType(c).getTrialDeviceStatus(deviceId)
                            .toMaybe()
                            .doOnError(trialErrors::onNext)
                            .onErrorComplete();
                })
                .subscribe(trialStatus::onNext, trialErrors::onNext);
        disposables.add(trialWatch);
    }

    public void stopRadicalWatch() {
        if (trialWatch != null) {
            trialWatch.dispose();
            disposables.remove(trialWatch);
            trialWatch = null;
        }
    }

    public void onDestroy() {
        DeviceController controller = controller();
        if (controller != null && controller.getView() != null && controller.getView().get() == this) {
            controller.setView(null);
        }
        disposables.clear();
    }

    @Override
    public void release() {
        onDestroy();
    }

    @Override
    protected void onCleared() {
        onDestroy();
        super.onCleared();
    }

    /** Forgets the maps and asks the robot for them again (after a map was loaded or cleared). */
    public void reload() {
        DeviceController controller = controller();
        if (controller == null) return;
        controller.getDeviceStore().clear();
        mapShown = false;
        controller.refreshMap();
        refreshDevice();
    }

    /** The partition map is drawn again. */
    public void notifyMapChanged() {
        MapViewListener listener = mapListener();
        if (listener != null) listener.refreshMapMode();
    }

    public void refreshMap() {
        DeviceController controller = controller();
        if (controller != null) controller.refreshMap();
    }

    /** A smart sweep runs: the partition map and the rooms being swept are asked for. */
    public void onSmartSweeping() {
        RobotMqttClient client = client();
        if (client == null) return;
        client.requireDyeingMapData();
        client.getSweepingRegion();
    }

    /** The device as the cloud has it now; the controller keeps the answer. */
    public Single<DeviceMoshi> fetchDeviceInfo(@NonNull String id) {
        DeviceController controller = controller();
        if (controller == null) return Single.error(new IllegalStateException("no device"));
        final WeakReference<DeviceController> ref = new WeakReference<>(controller);
        return DeviceHelpersKt.getConnectionType(controller).getDeviceInfo(id)
                .doOnSuccess(device -> {
                    DeviceController c = ref.get();
                    if (c != null) c.updateDeviceInfo(device);
                });
    }

    /** A saved map is shown from the cloud while the robot cannot send its own. */
    public boolean shouldLoadMapFrame() {
        DeviceController controller = controller();
        return controller != null && !controller.isRobotConnected() && !isMapLoaded();
    }

    /** Downloads a saved map (metadata and grid) and shows it as the explore map. */
    public Single<MapData> loadMapFrame(@NonNull String mapId) {
        DeviceController controller = controller();
        if (controller == null) return Single.error(new IllegalStateException("no device"));
        final MapData mapData = controller.getDeviceStore().getMapData();
        final app.cloud.CloudClient cloud = DeviceHelpersKt.getConnectionType(controller);
        return Single.zip(cloud.getMap(mapId), cloud.getMapResponse(mapId), (meta, response) -> {
                    byte[] body = response.body() == null ? new byte[0] : response.body().bytes();
                    byte[] grid = MapCodec.INSTANCE.decode(android.util.Base64.decode(body, android.util.Base64.DEFAULT));
                    if (grid == null) throw new IllegalStateException("bad map " + mapId);
                    mapData.update(new SweepMap(new MapPoint(meta.getRealX(), meta.getRealY()),
                            new MapSize(meta.getDimensionX(), meta.getDimensionY()),
                            new MapPoint(meta.getResolutionX(), meta.getResolutionY()), System.currentTimeMillis(), grid));
                    return mapData;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(data -> {
                    MapViewListener listener = mapListener();
                    if (listener != null) listener.showViewport(data.getBounds());
                });
    }

    /** Only the owner is asked to update the firmware from here. */
    public boolean shouldShowFirmwareDialog() {
        DeviceController controller = controller();
        return controller != null && controller.isDefaultDevice();
    }

    public boolean isRadicalFlag() {
        return radicalFlag;
    }

    public void setRadicalFlag(boolean radicalFlag) {
        this.radicalFlag = radicalFlag;
    }

    // ----- references and state -----

    @Nullable
    public WeakReference<DeviceController> getContainerRef() {
        return containerRef;
    }

    @Nullable
    public WeakReference<DeviceController> getDeviceRef() {
        return containerRef;
    }

    @Nullable
    public WeakReference<DeviceController> getControllerRef() {
        return containerRef;
    }

    @Nullable
    public WeakReference<DeviceController> getDeviceReference() {
        return containerRef;
    }

    @Nullable
    public WeakReference<DeviceController> getSelectedDevice() {
        return containerRef;
    }

    /** The explore map (occupancy grid) of the robot. */
    @Nullable
    public WeakReference<MapData> getMapDataRef() {
        DeviceController controller = controller();
        return controller == null ? null : new WeakReference<>(controller.getDeviceStore().getMapData());
    }

    @Nullable
    public WeakReference<MapData> getRobotPoseRef() {
        return getMapDataRef();
    }

    @Nullable
    public WeakReference<MapData> getMapRef() {
        return getMapDataRef();
    }

    /** The robot's state; empty until the screen has a device. */
    @NonNull
    public BehaviorSubject<DeviceState> getDeviceStateSubject() {
        return deviceStateSubject;
    }

    @NonNull
    public BehaviorSubject<DeviceState> getDeviceStatus() {
        return deviceStateSubject;
    }

    @NonNull
    public BehaviorSubject<DeviceState> getDeviceState() {
        return deviceStateSubject;
    }

    @NonNull
    public BehaviorSubject<DeviceState> getStateSubject() {
        return deviceStateSubject;
    }

    /** The product line of the device; a device without model ids counts as a vacuum. */
    @NonNull
    public ModelFamily getCoordinateUnit() {
        DeviceController controller = controller();
        if (controller == null || controller.getDevice().getManufacturerId() == null || controller.getDevice().getModelId() == null) {
            return ModelFamily.VACUUM;
        }
        ModelFamily family = controller.getConfig();
        return family == null ? ModelFamily.VACUUM : family;
    }

    @Nullable
    public BehaviorSubject<Integer> getAreaSubject() {
        DeviceController controller = controller();
        return controller == null ? null : controller.getDeviceStore().getArea();
    }

    @Nullable
    public BehaviorSubject<Integer> getDurationSubject() {
        DeviceController controller = controller();
        return controller == null ? null : controller.getDeviceStore().getTime();
    }

    /** The names of the device's favourite maps (properties fav_map_1_name ... fav_map_6_name). */
    @NonNull
    public List<String> getFavoriteMapNames() {
        List<String> names = new ArrayList<>();
        Map<String, String> properties = properties();
        for (int i = 1; i <= 6; i++) {
            String id = properties.get("fav_map_" + i + "_id");
            if (id == null) continue;
            String name = properties.get("fav_map_" + i + "_name");
            names.add(name == null ? id : name);
        }
        return names;
    }

    /** The ids of the favourite maps, in the order of getFavoriteMapNames. */
    @NonNull
    public List<String> getMapIds() {
        List<String> ids = new ArrayList<>();
        Map<String, String> properties = properties();
        for (int i = 1; i <= 6; i++) {
            String id = properties.get("fav_map_" + i + "_id");
            if (id != null) ids.add(id);
        }
        return ids;
    }

    public Observable<DeviceState> observeDeviceState() {
        return deviceStateSubject.hide();
    }

    @Nullable
    public Observable<Integer> observeBattery() {
        DeviceController controller = controller();
        return controller == null ? null : controller.getDeviceStore().getBattery().hide();
    }

    @Nullable
    public Observable<Integer> observeCleanArea() {
        DeviceController controller = controller();
        return controller == null ? null : controller.getDeviceStore().getArea().hide();
    }

    @Nullable
    public Observable<Integer> observeCleanTime() {
        DeviceController controller = controller();
        return controller == null ? null : controller.getDeviceStore().getTime().hide();
    }

    /** The child lock (CHILD_SAFETY_LOCK). */
    @Nullable
    public Observable<Boolean> observeKidMode() {
        DeviceController controller = controller();
        return controller == null ? null : controller.getDeviceStore().getChildSafetyLockStatus().hide();
    }

    /** Adaptive floor detection: the carpet boost (SMART_PRESSURIZATION). */
    @Nullable
    public Observable<Boolean> observeAdaptiveFloor() {
        DeviceController controller = controller();
        return controller == null ? null : controller.getDeviceStore().getSmartPressurization().hide();
    }

    /** Do-not-disturb (SILENCE_MODE): off, on and now in its quiet period, or on but outside it. */
    @Nullable
    public Observable<DndState> observeDoNotDisturb() {
        DeviceController controller = controller();
        return controller == null ? null : controller.getDeviceStore().getDndData().map(DeviceViewModel::toDndState);
    }

    static DndState toDndState(@NonNull SilenceModel dnd) {
        if (!dnd.getEnabled()) return DndState.OFF;
        String now = new SimpleDateFormat("HH:mm", Locale.ROOT).format(Calendar.getInstance().getTime());
        String start = dnd.getStartTime();
        String end = dnd.getEndTime();
        // A period such as 20:00-07:00 runs over midnight.
        boolean inTime = start.compareTo(end) <= 0
                ? now.compareTo(start) >= 0 && now.compareTo(end) < 0
                : now.compareTo(start) >= 0 || now.compareTo(end) < 0;
        return inTime ? DndState.ON_AND_IN_TIME : DndState.ON_BUT_OUT_OF_TIME;
    }

    // ----- predicates -----

    /** The robot streams its maps while a job runs. */
    public boolean isLiveMapSupported() {
        DeviceController controller = controller();
        return controller != null && controller.isRobotConnected();
    }

    public boolean isMopModeSupported() {
        return supports(RobotCommand.WATER_BOX_1) || supports(RobotCommand.WATER_BOX_2);
    }

    /** The mop-mode widget: the water box with its own flow levels. */
    public boolean isWaterBoxSupported() {
        return supports(RobotCommand.WATER_BOX_2);
    }

    public boolean isWaterBoxOneEnabled() {
        return supports(RobotCommand.WATER_BOX_1);
    }

    public boolean isWaterBoxOneSupported() {
        return supports(RobotCommand.WATER_BOX_1);
    }

    /** Either water box; with one, mop-forbidden areas exist. */
    public boolean isWaterBoxTwoOrOne() {
        return supports(RobotCommand.WATER_BOX_1) || supports(RobotCommand.WATER_BOX_2);
    }

    public boolean isSmartPartitionSupported() {
        return supports(RobotCommand.SMART_PARTITION);
    }

    /** The robot has its partition (dyeing) map switched on. */
    public boolean isSmartPartitionEnabled() {
        DeviceController controller = controller();
        return controller != null && controller.getDeviceStore().isDyeingMapEnabled();
    }

    /** A job runs (or is paused). */
    public boolean isSmartPartitionMode() {
        return isBusyFlag();
    }

    /** The running job is a smart sweep, during which the rooms may still be shown. */
    public boolean isSmartPartitionAllowed() {
        DeviceState state = deviceStateSubject.getValue();
        return state == DeviceState.SMART_SWEEP || state == DeviceState.SMART_SWEEP_PAUSE;
    }

    /** Sweep direction: the firmware has it. */
    public boolean isFirmwareSupported() {
        return firmwareAtLeast(ConfigRegistry.instance.getMinFirmwareVersion());
    }

    /** Smart sweep: the firmware has it. */
    public boolean isFirmwareBelowCheck() {
        return firmwareAtLeast(ConfigRegistry.instance.getMinimumFirmware());
    }

    /** Edge sweep: the firmware has it. */
    public boolean isFirmwareBelowTarget() {
        return firmwareAtLeast(ConfigRegistry.instance.getMinimumFirmware());
    }

    /** Auto-explore: the firmware has it. */
    public boolean isAutoExploring() {
        return firmwareAtLeast(ConfigRegistry.instance.getMinimumFirmware());
    }

    /** Drawing sweep: the firmware has it. */
    public boolean isDrawingBlocked() {
        return firmwareAtLeast(ConfigRegistry.instance.getMinimumFirmware());
    }

    /** Clearing the map: the firmware has it. */
    public boolean isFirmwareAllowed() {
        return firmwareAtLeast(ConfigRegistry.instance.getMinimumFirmware());
    }

    public boolean isMapLoadFirmwareAllowed() {
        return firmwareAtLeast(ConfigRegistry.instance.getRequiredFirmwareVersion());
    }

    /** Regions and no-go areas cannot be edited while the partition map is on. */
    public boolean isDyeingFlag() {
        return isSmartPartitionEnabled();
    }

    /** Virtual walls cannot be edited while a job runs. */
    public boolean isEditing() {
        return isBusyFlag();
    }

    public boolean isSweepRestricted() {
        return isBusyFlag();
    }

    public boolean isSweepAllowed() {
        return isPendingFlag();
    }

    /** A job runs or is paused: the robot is neither resting, offline nor updating. */
    public boolean isBusyFlag() {
        DeviceState state = deviceStateSubject.getValue();
        if (state == null) return false;
        switch (state) {
            case IDLE:
            case CHARGING:
            case BATTERY_FULL:
            case ONLINE:
            case OFFLINE:
            case CONNECTING:
            case UNKNOWN:
            case FIRMWARE_UPDATING:
            case SPEECH_UPDATING:
                return false;
            default:
                return true;
        }
    }

    /** The job is paused. */
    public boolean isPendingFlag() {
        DeviceState state = deviceStateSubject.getValue();
        if (state == null) return false;
        switch (state) {
            case SWEEPING_PAUSED:
            case SWEEP_SPOT_PAUSED:
            case REGION_SWEEP_PAUSED:
            case SMART_SWEEP_PAUSE:
            case DRAWING_SWEEP_PAUSED:
            case AUTO_EXPLORING_PAUSED:
            case EDGE_SWEEPING_PAUSED:
            case BACK_HOME_PAUSED:
                return true;
            default:
                return false;
        }
    }

    /**
     * The robot is moving to the other cloud broker; until it answers there a missing link is not
     * an error.
     */
    public boolean isMigrationNeeded() {
        DeviceController controller = controller();
        return controller != null && DeviceManager.Companion.getInstance().getPendingIds().contains(controller.getDevice().getDeviceId());
    }

    /** A trial device the user may only view: every operation is refused. */
    public boolean isRadicalTracking() {
        DeviceController controller = controller();
        return controller != null && controller.getDevice().isTrialViewOnly();
    }

    public boolean isReadOnly() {
        return isRadicalTracking();
    }

    /** The device is shared with the user rather than owned. */
    public boolean isSharedDevice() {
        DeviceController controller = controller();
        return controller != null && !controller.isDefaultDevice();
    }

    /** The partition map is on, so partition colours and rooms are drawn. */
    public boolean isSweepIdle() {
        return isSmartPartitionEnabled();
    }

    public boolean isSweepMode() {
        return isSmartPartitionEnabled();
    }

    public boolean isMapLoaded() {
        DeviceController controller = controller();
        return controller != null && controller.getDeviceStore().getMapData().isReady();
    }

    /** At most ten forbidden areas. */
    public boolean isWithinForbiddenAreaLimit(@NonNull List<RegionModel> regions) {
        return regions.size() <= MAX_FORBIDDEN_AREAS;
    }

    /** No area covers the robot or its dock. */
    public boolean isClearOfDevice(@NonNull List<RegionModel> regions) {
        DeviceController controller = controller();
        if (controller == null) return true;
        CacheData store = controller.getDeviceStore();
        for (RegionModel region : regions) {
            if (covers(region, store.getPose()) || covers(region, store.getDock())) return false;
        }
        return true;
    }

    /** At most ten virtual walls. */
    public boolean isDoorPathClear(@NonNull List<PhysicalPosition> walls) {
        return walls.size() <= MAX_VIRTUAL_WALLS;
    }

    // ----- commands -----

    /** Pause: the clean button while a job runs. */
    public void stopTask() {
        DeviceController controller = controller();
        if (controller != null) controller.pauseSweep();
    }

    /** Start: the clean button while the robot rests or heads home. */
    public void goHome() {
        DeviceController controller = controller();
        if (controller != null) controller.startSweep();
    }

    /** Resume: the clean button while a job is paused. */
    public void pauseTask() {
        DeviceController controller = controller();
        if (controller != null) controller.resumeSweep();
    }

    public void backHome() {
        DeviceController controller = controller();
        if (controller != null) controller.returnToCharge();
    }

    /** Holds the robot on its way home (STOP with 1 pauses). */
    public void pauseBackHome() {
        RobotMqttClient client = client();
        if (client != null) client.stop();
    }

    public void resumeBackHome() {
        DeviceController controller = controller();
        if (controller != null) controller.returnToCharge();
    }

    /** The fan mode of the robot. */
    public void setWorkMode(@NonNull FanMode mode) {
        RobotMqttClient client = client();
        if (client != null) client.setSweepFanMode(mode);
    }

    /** The mop (water flow) mode of the robot. */
    public void setCleanMode(@NonNull MopMode mode) {
        RobotMqttClient client = client();
        if (client != null) client.setMopMode(mode);
    }

    public void setDirection(@NonNull SweepDirection direction) {
        RobotMqttClient client = client();
        if (client != null) client.setSweepDirection(direction);
    }

    /** Spot clean at this point of the map. */
    public void sendLocation(@NonNull MapPoint point) {
        RobotMqttClient client = client();
        if (client != null) client.sweepSpot(new MapSpot(point.getX(), point.getY(), 0f));
    }

    /** Edge sweep. */
    public void refreshSensors() {
        RobotMqttClient client = client();
        if (client != null) client.startEdgeSweeping();
    }

    /** Auto-explore (a mapping run). */
    public void refreshCleanState() {
        RobotMqttClient client = client();
        if (client != null) client.startAutoExploring();
    }

    /** Smart sweep of the whole home: no room chosen. */
    public void onSleep() {
        RobotMqttClient client = client();
        if (client != null) client.startSmartSweep(new ArrayList<>());
    }

    /** Smart sweep of the chosen rooms in their order. */
    public void pushRegionsAndRetry(@NonNull ArrayList<SmartSweepRegion> regions) {
        RobotMqttClient client = client();
        if (client != null) client.startSmartSweep(regions);
    }

    public void clearMap() {
        RobotMqttClient client = client();
        if (client != null) client.clearMapRequest();
    }

    /** Region sweep of the regions with a sweep count. */
    public void setSweepPendingRegions(@Nullable List<RegionModel> regions) {
        RobotMqttClient client = client();
        if (client == null || regions == null) return;
        client.startSweepRegion(regions.toArray(new RegionModel[0]));
    }

    /**
     * Sends the region edits (new, changed, removed) and ends with the robot's new region list.
     */
    public Observable<List<RegionModel>> submitRegionEdits(@NonNull List<RegionModel> added,
                                                           @NonNull List<RegionModel> saved,
                                                           @NonNull List<RegionModel> deleted) {
        RobotMqttClient client = client();
        if (client == null) return Observable.error(new IllegalStateException("no device"));
        if (added.isEmpty() && saved.isEmpty() && deleted.isEmpty()) {
            return Observable.just(Collections.emptyList());
        }
        Single<List<RegionModel>> answer = awaitReport(SweepRegionList.class).map(SweepRegionList::getRegions);
        return answer.doOnSubscribe(d -> {
            if (!added.isEmpty()) client.createSweepRegion(added.toArray(new RegionModel[0]));
            if (!saved.isEmpty()) client.updateSweepRegion(saved.toArray(new RegionModel[0]));
            if (!deleted.isEmpty()) client.deleteSweepRegion(deleted.toArray(new RegionModel[0]));
        }).toObservable();
    }

    /** Saves the virtual walls; true once the robot answers with its walls. */
    public Single<Boolean> saveDoorsAndWait(@NonNull List<PhysicalPosition> walls) {
        RobotMqttClient client = client();
        if (client == null) return Single.error(new IllegalStateException("no device"));
        return awaitReport(VirtualWalls.class).map(report -> true)
                .doOnSubscribe(d -> client.updateVirtualWall(walls));
    }

    /** Starts a drawing sweep along the drawn tracks. */
    public Completable startDrawingTracks(@NonNull List<List<MapPoint>> tracks) {
        RobotMqttClient client = client();
        if (client == null) return Completable.error(new IllegalStateException("no device"));
        String timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT).format(Calendar.getInstance().getTime());
        return awaitReport(DrawingSweepTrack.class).ignoreElement()
                .doOnSubscribe(d -> client.startDrawingSweep(UUID.randomUUID(), timestamp, 1, 0, AddMode.REPLACE, tracks.size(), tracks));
    }

    /** Turns a picture into tracks (the cloud's image2path) and shows them on the map. */
    public Single<List<List<MapPoint>>> parseMapData(@NonNull byte[] jpeg) {
        DeviceController controller = controller();
        if (controller == null) return Single.error(new IllegalStateException("no device"));
        return DeviceHelpersKt.getConnectionType(controller).uploadDrawingImage(jpeg)
                .map(image -> {
                    List<List<MapPoint>> tracks = new ArrayList<>();
                    for (Integer[][] line : image.getPoints()) {
                        List<MapPoint> track = new ArrayList<>();
                        for (Integer[] point : line) track.add(new MapPoint(point[0], point[1]));
                        tracks.add(track);
                    }
                    return tracks;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(tracks -> {
                    MapViewListener listener = mapListener();
                    if (listener != null) listener.showPaths(tracks);
                });
    }

    /** Asks for the partition map; completes when it arrives. */
    public Completable getDyeingMapData() {
        RobotMqttClient client = client();
        if (client == null) return Completable.error(new IllegalStateException("no device"));
        return awaitReport(DyeingMap.class).ignoreElement().doOnSubscribe(d -> client.requireDyeingMapData());
    }

    /** Asks for the rooms' settings; true when the robot answers. */
    public Single<Boolean> startDoorsUpdate() {
        return getSmartPartitionAreas();
    }

    /** Asks for the rooms' settings; true when the robot answers. */
    public Single<Boolean> getSmartPartitionAreas() {
        RobotMqttClient client = client();
        if (client == null) return Single.error(new IllegalStateException("no device"));
        return awaitReport(SmartAreaMode.class).map(report -> true).doOnSubscribe(d -> client.getSmartAreaMode());
    }

    /** Asks for the room borders (smart doors); true when the robot answers. */
    public Single<Boolean> getSmartDoors() {
        RobotMqttClient client = client();
        if (client == null) return Single.error(new IllegalStateException("no device"));
        return awaitReport(DyeingMap.class).map(report -> true).doOnSubscribe(d -> client.querySmartDoors());
    }

    /** Saves the room borders. */
    public Completable updateDoorsAndWait(@NonNull List<PhysicalPosition> doors) {
        RobotMqttClient client = client();
        if (client == null) return Completable.error(new IllegalStateException("no device"));
        return awaitReport(DyeingMap.class).ignoreElement().doOnSubscribe(d -> client.updateSmartDoors(doors));
    }

    /** The partition map from the saved borders. */
    public Completable startSmartSweep() {
        return getDyeingMapData();
    }

    /** Recalculates the partition map. */
    public Completable calcDyeingMap() {
        RobotMqttClient client = client();
        if (client == null) return Completable.error(new IllegalStateException("no device"));
        return awaitReport(DyeingMap.class).ignoreElement().doOnSubscribe(d -> client.calcDyeingMapRequest());
    }

    /** Saves the rooms' names, fan and mop modes; true when the robot answers. */
    public Single<Boolean> saveSmartPartitionAreas(@NonNull List<MapZone> areas) {
        RobotMqttClient client = client();
        if (client == null) return Single.error(new IllegalStateException("no device"));
        return awaitReport(SmartAreaMode.class).map(report -> true).doOnSubscribe(d -> client.setSmartAreaMode(areas));
    }

    // ----- reports (DeviceEventListener) -----

    @Override
    public void onStateChanged(boolean connected) {
        DeviceController controller = controller();
        if (connected && controller != null) controller.requestDeviceInfo();
    }

    @Override
    public void onConnectResult(@NonNull TaskResult result, @NonNull String deviceName) {
        DeviceEventListener.DefaultImpls.onConnectResult(this, result, deviceName);
    }

    @Override
    public void onDeviceResult(@NonNull ConfigResult result, @NonNull String deviceName) {
        DeviceEventListener.DefaultImpls.onDeviceResult(this, result, deviceName);
    }

    /**
     * Reports arrive on the MQTT thread; the screen hears of them on the main thread.
     */
    @Override
    public void onDataReceived(@NonNull DeviceData data) {
        reports.onNext(data);
        DeviceController controller = controller();
        if (data instanceof FirmwareInfo && controller != null) updateFirmwareState(controller.getDeviceStore());
        AndroidSchedulers.mainThread().scheduleDirect(() -> showReport(data));
    }

    private void showReport(@NonNull DeviceData data) {
        MapViewListener map = mapListener();
        VacuumOperationListener settings = stateListener();
        if (data instanceof SweepFanModeEvent) {
            if (settings != null) settings.onFanModeChanged(((SweepFanModeEvent) data).getMode());
        } else if (data instanceof MopModeEvent) {
            if (settings != null) settings.onMopModeChanged(((MopModeEvent) data).getMode());
        } else if (data instanceof SweepMopMode) {
            if (settings != null) settings.onCleanModeChanged(((SweepMopMode) data).getMode());
        } else if (data instanceof WaterBoxOn) {
            if (settings != null) settings.onMopInstalledChanged(((WaterBoxOn) data).getOn());
        } else if (data instanceof SweepDirectionEvent) {
            if (settings != null) settings.showSweepDirection(((SweepDirectionEvent) data).getDirection());
        } else if (map == null) {
            return;
        } else if (data instanceof Pose) {
            map.showRobotPose(((Pose) data).getPose());
            requestTrack();
        } else if (data instanceof RobotTrack) {
            // A new run (offset) redraws the track layer; the same run adds the new points.
            map.showTrackOffset(((RobotTrack) data).getOffset());
        } else if (data instanceof DockPoseEvent) {
            map.showDockPose(((DockPoseEvent) data).getPose());
        } else if (data instanceof ExploreMap || data instanceof EntireExploreMap) {
            MapData mapData = mapData();
            if (mapData == null) return;
            RectF bounds = mapData.getBounds();
            if (!mapShown) {
                mapShown = true;
                map.showMapBounds(bounds);
            }
            map.showViewport(bounds);
        } else if (data instanceof VirtualWalls) {
            map.showVirtualWalls(new ArrayList<>(((VirtualWalls) data).getWalls()));
        } else if (data instanceof SweepRegionList) {
            // The saved regions merge into the map's region layer; the swept ones are highlighted.
            map.showSweepRegions(new ArrayList<>(((SweepRegionList) data).getRegions()));
        } else if (data instanceof SweepingRegion) {
            ArrayList<RegionModel> sweeping = new ArrayList<>();
            DeviceController controller = controller();
            List<RegionModel> regions = controller == null ? null : controller.getDeviceStore().getRegions();
            if (regions != null) {
                for (RegionModel region : regions) {
                    if (region.getId() != null && ((SweepingRegion) data).getRegions().containsKey(region.getId())) sweeping.add(region);
                }
            }
            map.showSweepingRegions(sweeping);
        } else if (data instanceof DrawingSweepTrack) {
            map.showPaths(((DrawingSweepTrack) data).getTracks());
        } else if (data instanceof DyeingMap) {
            DyeingMap dyeing = (DyeingMap) data;
            if (dyeing.getDoors() != null) map.showDoors(dyeing.getDoors());
            if (dyeing.getMap() != null) map.refreshMapMode();
        } else if (data instanceof SmartAreaMode) {
            map.showZones(((SmartAreaMode) data).getAreas());
        }
    }

    /** Asks for the robot's path from its last known point, once the page asked before has come. */
    private void requestTrack() {
        DeviceController controller = controller();
        RobotMqttClient client = client();
        if (controller == null || client == null) return;
        TrackPager track = controller.getDeviceStore().getRobotrackCache();
        if (!track.canLoadMore()) return;
        track.load();
        client.roboTrack(track.getPosition());
    }

    // ----- helpers -----

    @Nullable
    private DeviceController controller() {
        return containerRef == null ? null : containerRef.get();
    }

    @Nullable
    private RobotMqttClient client() {
        DeviceController controller = controller();
        return controller == null ? null : controller.getMqttClient();
    }

    @Nullable
    private MapData mapData() {
        DeviceController controller = controller();
        return controller == null ? null : controller.getDeviceStore().getMapData();
    }

    @Nullable
    private MapViewListener mapListener() {
        return delegate == null ? null : delegate.get();
    }

    @Nullable
    private VacuumOperationListener stateListener() {
        return stateDelegate == null ? null : stateDelegate.get();
    }

    @NonNull
    private Map<String, String> properties() {
        DeviceController controller = controller();
        Map<String, String> properties = controller == null ? null : controller.getDevice().getProperties();
        return properties == null ? Collections.emptyMap() : properties;
    }

    private boolean supports(@NonNull RobotCommand feature) {
        DeviceController controller = controller();
        if (controller == null) return false;
        Integer manufacturerId = controller.getDevice().getManufacturerId();
        Integer modelId = controller.getDevice().getModelId();
        if (manufacturerId == null || modelId == null) return false;
        return DeviceCatalog.Companion.getInstance().supportsFeature(feature, manufacturerId, modelId);
    }

    /** The robot's firmware is at least the given version; no bound (null) holds nothing back. */
    private boolean firmwareAtLeast(@Nullable String minimum) {
        if (minimum == null) return true;
        DeviceController controller = controller();
        String current = controller == null ? null : controller.getDeviceStore().getCurrentFirmwareVersion();
        if (current == null) return false;
        return VersionComparator.INSTANCE.compare(current, minimum) != ComparisonResult.ASCENDING;
    }

    private static boolean covers(@NonNull RegionModel region, @Nullable DockPose pose) {
        if (pose == null || region.getPoints().length == 0) return false;
        float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
        for (MapPoint p : region.getPoints()) {
            left = Math.min(left, p.getX());
            right = Math.max(right, p.getX());
            top = Math.min(top, p.getY());
            bottom = Math.max(bottom, p.getY());
        }
        return pose.getX() >= left && pose.getX() <= right && pose.getY() >= top && pose.getY() <= bottom;
    }

    /** The next report of this kind, on the main thread; fails after the answer timeout. */
    private <T extends DeviceData> Single<T> awaitReport(@NonNull Class<T> type) {
        return reports.ofType(type).firstOrError().timeout(ANSWER_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }
}
