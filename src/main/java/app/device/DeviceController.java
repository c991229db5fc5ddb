package app.device;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import app.model.DeviceData;
import app.model.DeviceState;
import app.mqtt.MqttCallback;
import app.mqtt.MqttClient;
import app.mqtt.MqttClientImpl;
import app.mqtt.MqttServiceClient;
import app.mqtt.RobotMqttClient;
import app.mqtt.ServiceListener;
import app.region.RealmRegion;
import app.state.UserManager;
import app.version.VersionComparator;
import com.dorrinia.android.common_models.utils.ComparisonResult;
import com.dorrinia.android.common_models.moshi.DeviceMoshi;
import com.dorrinia.android.common_models.moshi.FirmwareMoshi;
import device.poll.DeviceManager;
import device.poll.DeviceMonitor;
import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import protocol.FirmwareInfo;
import protocol.MessageEvent;
import protocol.SmartPressurization;

/**
 * The hub of one device: it owns the device's MQTT session (a RobotMqttClient over either the LAN
 * session of the robot or one of the cloud brokers), turns the robot's reports into the state
 * subject and the report store, sends the commands, and hands every report on to the one listener
 * set with setView. DeviceSessionManager keeps one controller per device id; every screen reaches
 * it through a WeakReference.
 */
public class DeviceController implements ServiceListener, StatusListener, StateListener, DeviceMonitor.Listener {

    private DeviceMoshi device;
    private final CacheData deviceStore = new CacheData();
    private final BehaviorSubject<DeviceState> stateSubject = BehaviorSubject.createDefault(DeviceState.OFFLINE);
    /** Every report, after the store has taken it: for requests that wait for their answer. */
    private final PublishSubject<DeviceData> reports = PublishSubject.create();

    @Nullable
    private RobotMqttClient mqttClient;
    /** The session the current mqttClient publishes through: a LAN MqttClientImpl or a cloud MqttServiceClient. */
    @Nullable
    private MqttClient session;
    @Nullable
    private RetryStrategy retryStrategy;
    @Nullable
    private ReconnectScheduler reconnectScheduler;
    @Nullable
    private WeakReference<DeviceEventListener> view;
    @Nullable
    private DeviceMonitor monitor;
    @Nullable
    private Disposable brokerSubscription;
    private final FirmwareUpdater firmwareUpdater = new FirmwareUpdater();

    /** False while the app is in the background: no reconnects, no heartbeats. */
    private boolean paused = false;
    private boolean sessionActive = true;
    private boolean connected = false;
    private boolean online = false;
    /** Set while the robot is told to install firmware; cleared by onFirmwareUpdateEnded. */
    private boolean updatingFirmware = false;

    public DeviceController(@NonNull DeviceMoshi device) {
        this.device = device;
        // The watchdog keeps the link alive: it says hello while the robot is silent and marks the
        // device offline once it stays silent.
        this.retryStrategy = new ConnectionWatchdog(new WeakReference<StateListener>(this));
    }

    // ----- data -----

    public DeviceMoshi getDevice() {
        return device;
    }

    public CacheData getDeviceStore() {
        return deviceStore;
    }

    public CacheData getCacheData() {
        return deviceStore;
    }

    public BehaviorSubject<DeviceState> getStateSubject() {
        return stateSubject;
    }

    @Nullable
    public RobotMqttClient getMqttClient() {
        return mqttClient;
    }

    @Nullable
    public RetryStrategy getRetryStrategy() {
        return retryStrategy;
    }

    @Nullable
    public ReconnectScheduler getReconnectScheduler() {
        return reconnectScheduler;
    }

    /** A new scheduler also becomes the retry strategy, replacing the heartbeat watchdog until the update ends. */
    public void setReconnectScheduler(@Nullable ReconnectScheduler scheduler) {
        reconnectScheduler = scheduler;
        if (scheduler != null) {
            retryStrategy = scheduler;
        }
    }

    public FirmwareUpdater getFirmwareUpdater() {
        return firmwareUpdater;
    }

    @Nullable
    public WeakReference<DeviceEventListener> getView() {
        return view;
    }

    /** Only one listener at a time: the screen that registered last receives the reports. */
    public void setView(@Nullable WeakReference<DeviceEventListener> view) {
        this.view = view;
    }

    @Nullable
    public WeakReference<DeviceEventListener> getViewRef() {
        return view;
    }

    public void updateDeviceInfo(@NonNull DeviceMoshi device) {
        this.device = device;
    }

    public void updateDeviceModel(@NonNull DeviceMoshi device) {
        updateDeviceInfo(device);
    }

    public void onDeviceUpdated(@NonNull DeviceMoshi device) {
        updateDeviceInfo(device);
    }

    // ----- queries -----

    /** Devices of the second generation live on the new platform (the default cloud instance). */
    public boolean isNewGenDevice() {
        return DeviceCatalog.Companion.getInstance().getGeneration(device.getManufacturerId(), device.getModelId()) == Generation.GEN_TWO;
    }

    /** True when the signed-in account owns the device, rather than having it shared or on trial. */
    public boolean isDefaultDevice() {
        String owner = device.getOwnerId();
        if (owner == null) return false;
        String secondary = UserManager.Instances.getSecondaryUser().getUserId();
        String primary = UserManager.Instances.getPrimaryUser().getUserId();
        return owner.equalsIgnoreCase(secondary == null ? "" : secondary)
                || owner.equalsIgnoreCase(primary == null ? "" : primary);
    }

    @Nullable
    public ModelFamily getConfig() {
        return DeviceCatalog.Companion.getInstance().getProductLine(device.getManufacturerId(), device.getModelId());
    }

    public boolean isCompatibleModel() {
        return getConfig() == ModelFamily.VACUUM;
    }

    /** Commands reach the robot only while the report topic is subscribed. */
    public boolean isRobotConnected() {
        return mqttClient != null && mqttClient.isSubscribed();
    }

    // ----- connection -----

    /**
     * Connects the device's report topic: through the robot's LAN session when discovery found
     * one, otherwise through the cloud broker of the device's region. The state shows CONNECTING
     * until the subscription answers.
     */
    public void connectMqtt() {
        if (paused || isRobotConnected()) return;
        MqttClientImpl local = DeviceSessionManager.Companion.getShared().getSession(deviceUuid());
        if (local != null && local.isConnected()) {
            attachSession(local);
            return;
        }
        if (stateSubject.getValue() == DeviceState.OFFLINE) {
            stateSubject.onNext(DeviceState.CONNECTING);
        }
        final ConnectionMode mode = connectionMode();
        final WeakReference<DeviceController> ref = new WeakReference<>(this);
        if (brokerSubscription != null) brokerSubscription.dispose();
        brokerSubscription = MqttBrokerManager.BrokerRegistry.resolveBroker(mode)
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(broker -> {
                    DeviceController controller = ref.get();
                    if (controller != null) controller.subscribeThrough(brokerClient(mode));
                }, error -> {
                    DeviceController controller = ref.get();
                    if (controller != null && !controller.isRobotConnected()) controller.setOnline(false);
                });
    }

    /** A LAN session to the robot is up (DeviceSessionManager.onConnected): reports now come through it. */
    public void attachSession(@NonNull MqttClientImpl session) {
        if (this.session == session && isRobotConnected()) return;
        subscribeThrough(session);
    }

    private void subscribeThrough(@NonNull MqttClient session) {
        if (mqttClient != null) mqttClient.unsubscribe();
        this.session = session;
        mqttClient = new RobotMqttClient(new WeakReference<>(session), new WeakReference<ServiceListener>(this));
        mqttClient.subscribe(device.getDeviceId());
    }

    /** The broker of the device's region: the one stored by DeviceManager, else the device's preferred_end_point property. */
    ConnectionMode connectionMode() {
        RealmRegion region = DeviceManager.Companion.getInstance().getEndpoints().get(device.getDeviceId());
        String preferred = device.getProperties() == null ? null : device.getProperties().get("preferred_end_point");
        if (region == RealmRegion.FrankfurtRegion.INSTANCE || RealmRegion.FrankfurtRegion.INSTANCE.getLabel().equals(preferred)) {
            return ConnectionMode.FRANKFURT;
        }
        return ConnectionMode.LEGACY;
    }

    private static MqttClient brokerClient(ConnectionMode mode) {
        return mode == ConnectionMode.FRANKFURT
                ? MqttServiceClient.providers.getFrankfurtClient()
                : MqttServiceClient.providers.getLegacyClient();
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
        if (!connected) {
            dropSession();
            setOnline(false);
        }
    }

    /** An active session keeps its heartbeat running; an inactive one lets the link go quiet. */
    public void setSessionActive(boolean active) {
        sessionActive = active;
        if (retryStrategy == null) return;
        if (active && isRobotConnected()) {
            retryStrategy.start();
        } else if (!active) {
            retryStrategy.stop();
        }
    }

    /** Paused while the app is in the background: heartbeats stop; resuming connects again. */
    public void setPaused(boolean paused) {
        this.paused = paused;
        if (paused) {
            cancelHeartbeat();
        } else {
            connectMqtt();
            if (isRobotConnected() && sessionActive && retryStrategy != null) retryStrategy.start();
        }
    }

    /**
     * Offline shows the device as OFFLINE until the robot is heard from again; a connected robot is
     * asked for its status at once. Online leaves a known state as it is.
     */
    public void setOnline(boolean online) {
        this.online = online;
        if (online) {
            if (stateSubject.getValue() == DeviceState.OFFLINE || stateSubject.getValue() == DeviceState.CONNECTING) {
                stateSubject.onNext(DeviceState.ONLINE);
            }
        } else if (isRobotConnected()) {
            mqttClient.hello();
        } else {
            stateSubject.onNext(DeviceState.OFFLINE);
        }
    }

    public boolean isOnline() {
        return online;
    }

    /** Watches a device that is moving to the Frankfurt broker (DeviceManager.pendingIds). */
    public void startNetworkMonitor() {
        if (monitor == null) {
            monitor = new DeviceMonitor(device, new WeakReference<DeviceMonitor.Listener>(this));
        }
        monitor.start();
    }

    public void cancelHeartbeat() {
        if (retryStrategy != null) retryStrategy.stop();
        if (monitor != null) monitor.pause();
    }

    /** The device left the list (or the account signed out): every link and timer ends. */
    public void release() {
        cancelHeartbeat();
        if (monitor != null) {
            monitor.release();
            monitor = null;
        }
        if (brokerSubscription != null) brokerSubscription.dispose();
        dropSession();
        view = null;
    }

    public void finish() {
        release();
    }

    /** Shown while a device-wide request runs (removing or resetting the device): the link is held still. */
    public void showProgress() {
        cancelHeartbeat();
    }

    public void hideProgress() {
        if (!paused && sessionActive && isRobotConnected() && retryStrategy != null) retryStrategy.start();
    }

    private void dropSession() {
        if (mqttClient != null) mqttClient.unsubscribe();
        mqttClient = null;
        session = null;
    }

    private UUID deviceUuid() {
        return UUID.fromString(device.getDeviceId());
    }

    // ----- commands -----

    public void startSweep() {
        if (mqttClient != null) mqttClient.sweep();
    }

    /** STOP with 1 holds the robot where it is. */
    public void pauseSweep() {
        if (mqttClient != null) mqttClient.stop();
    }

    /** SWEEP while paused carries on with the paused task. */
    public void resumeSweep() {
        if (mqttClient != null) mqttClient.sweep();
    }

    public void returnToCharge() {
        if (mqttClient != null) mqttClient.goHome();
    }

    public void moveForward() {
        moveForward(null, null);
    }

    public void moveForward(@Nullable Double angle, @Nullable Double distance) {
        if (mqttClient != null) mqttClient.moveForward(angle, distance);
    }

    public void moveBackward(@Nullable Double angle, @Nullable Double distance) {
        if (mqttClient != null) mqttClient.moveBackward(angle, distance);
    }

    public void turnLeft(boolean showLoading) {
        turnLeft(null, null, showLoading);
    }

    public void turnLeft(@Nullable Double angle, @Nullable Double distance, boolean hasRotation) {
        if (mqttClient != null) mqttClient.turnLeft(angle, distance, hasRotation);
    }

    public void turnRight(boolean showLoading) {
        turnRight(null, null, showLoading);
    }

    public void turnRight(@Nullable Double angle, @Nullable Double distance, boolean hasRotation) {
        if (mqttClient != null) mqttClient.turnRight(angle, distance, hasRotation);
    }

    /** Loads a saved map on the robot; it answers with SET_MAP_RESPONSE and then the new maps. */
    public void switchMap(@NonNull String mapId) {
        if (mqttClient != null) mqttClient.setMap(mapId);
    }

    /** Asks for both whole maps again (explore and sweep). */
    public void refreshMap() {
        if (mqttClient != null) mqttClient.requestEntireMap(true, true);
    }

    /** Asks the robot for its status again (it answers HELLO with its state). */
    public void refreshStatus() {
        if (mqttClient != null) mqttClient.hello();
    }

    /** The schedules changed on the server: the robot fetches them again. */
    public void refresh() {
        if (mqttClient != null) mqttClient.syncScheduleTask();
    }

    public void queryDoNotDisturb() {
        if (mqttClient != null) mqttClient.getDoNotDisturb();
    }

    public void setDoNotDisturb(boolean enabled, @NonNull String startTime, @NonNull String endTime) {
        if (mqttClient != null) mqttClient.setDoNotDisturb(enabled, startTime, endTime);
    }

    public void changeVoice(@NonNull String voiceId) {
        deviceStore.setPendingVoiceId(voiceId);
        if (mqttClient != null) mqttClient.setDeviceVoice(voiceId);
    }

    /** Ends a preview by setting the voice the robot had before it. */
    public void stopVoicePreview() {
        deviceStore.setPendingVoiceId(null);
        String current = deviceStore.getCurrentVoiceId();
        if (current != null && mqttClient != null) mqttClient.setDeviceVoice(current);
    }

    /** The robot plays its find-me sound. */
    public void findMe() {
        if (mqttClient != null) mqttClient.findMe();
    }

    /** Kids mode (the child safety lock); the robot answers with CHILD_SAFETY_LOCK. */
    public void setKidMode(boolean enabled) {
        if (mqttClient != null) mqttClient.setKidMode(enabled);
    }

    public void queryKidMode() {
        if (mqttClient != null) mqttClient.getKidMode();
    }

    /** The robot answers with VOICE_VOLUME. */
    public void setVoiceVolume(int volume) {
        if (mqttClient != null) mqttClient.setVoiceVolume(volume);
    }

    /** A value sets the carpet pressurization, none reads it; the robot answers with SMART_PRESSURIZATION. */
    public void setSmartPressurization(@NonNull SmartPressurization request) {
        if (mqttClient != null) mqttClient.setSmartPressurization(request);
    }

    /** The robot answers with SWEEP_PARTITION_SIZE. */
    public void setSweepPartitionSize(float size) {
        if (mqttClient != null) mqttClient.setSweepPartitionSize(size);
    }

    public void querySweepPartitionSize() {
        if (mqttClient != null) mqttClient.requestSweepPartitionSize();
    }

    /** Smart partition (the dyeing map) on or off; the robot answers with DYEING_MAP. */
    public void setSmartPartitionEnabled(boolean enabled) {
        if (mqttClient != null) mqttClient.setDyeingMapEnabled(enabled);
    }

    public void querySmartPartition() {
        if (mqttClient != null) mqttClient.queryDyeingMapState();
    }

    /** The robot answers with NETWORK_INFO and FIRMWARE_INFO. */
    public void requestDeviceInfo() {
        if (mqttClient == null) return;
        mqttClient.getNetworkInfo();
        mqttClient.requestFirmwareInfo();
    }

    public void onGoogleHomeEnabled() {
        if (mqttClient != null) mqttClient.enableGoogleHome();
    }

    public void onGoogleHomeDisabled() {
        if (mqttClient != null) mqttClient.disableGoogleHome();
    }

    /**
     * Checks for new firmware: the robot's version (FIRMWARE_INFO) and the newest firmware the cloud
     * offers for the device (its flashes) fill the store, and the robot is asked how far an
     * installation has got. Fails when the robot cannot be reached or does not answer in 15 s.
     */
    public Completable getInstallStatus() {
        if (!isRobotConnected()) return Completable.error(new MqttConnectException(ConnectFailure.UNABLE_TO_CONNECT_BROKER));
        final RobotMqttClient client = mqttClient;
        // The wait for the answer is subscribed before the request goes out.
        Completable version = reports.ofType(FirmwareInfo.class).firstOrError().ignoreElement().timeout(15, TimeUnit.SECONDS);
        Completable latest = DeviceHelpersKt.getConnectionType(this).getFirmwares(device.getDeviceId())
                // FirmwareMoshi orders newer firmware first.
                .doOnSuccess(flashes -> deviceStore.setLatestFirmware(flashes.isEmpty() ? null : Collections.min(flashes)))
                .ignoreElement();
        Completable ask = Completable.fromAction(() -> {
            client.requestFirmwareInfo();
            client.requestFirmwareProcess();
            client.requestFirmwareUpgradeSuccess();
        });
        return Completable.mergeArray(version, ask, latest).doOnComplete(() -> {
            FirmwareMoshi newest = deviceStore.getLatestFirmware();
            String current = deviceStore.getCurrentFirmwareVersion();
            deviceStore.setShouldUpdateFirmware(newest != null && current != null
                    && VersionComparator.INSTANCE.compare(current, newest.getFirmware()) == ComparisonResult.ASCENDING);
        });
    }

    /**
     * Sends the newest firmware (deviceStore.latestFirmware) to the robot. The result reaches the
     * view's onConnectResult: FAILED when the robot cannot be reached or there is nothing to install.
     */
    public void startFirmwareUpdate() {
        WeakReference<DeviceController> ref = new WeakReference<>(this);
        FirmwareMoshi firmware = deviceStore.getLatestFirmware();
        if (firmware == null) {
            new FailureReporter(ref).invoke(new IllegalStateException("no firmware"));
            return;
        }
        updatingFirmware = isRobotConnected();
        new ConnectResultHandler(ref, new FirmwareUpdateAction(ref, firmware, this)).invoke(updatingFirmware);
    }

    public void resetUpdateState() {
        deviceStore.setShouldUpdateFirmware(false);
    }

    /** Polls the robot's installation progress once the update command went out. */
    public final class FirmwareUpdater {
        public void startUpdating() {
            if (mqttClient != null) mqttClient.requestFirmwareProcess();
        }
    }

    // ----- reports -----

    @Override
    public void onStateChanged(boolean connected, @Nullable MqttCallback caller) {
        if (caller != mqttClient) return;
        WeakReference<DeviceEventListener> v = view;
        if (connected) {
            // Ask for the status and switch on the live reports.
            mqttClient.hello();
            mqttClient.startMqttUpdate(true, true, true, true, true, true, true, true, true, true, true, true, true, true);
            if (!paused && sessionActive && retryStrategy != null) retryStrategy.start();
        } else {
            online = false;
            stateSubject.onNext(DeviceState.OFFLINE);
        }
        if (v != null && v.get() != null) v.get().onStateChanged(connected);
    }

    @Override
    public void onClientReady(@Nullable DeviceData data) {
        if (data == null) return;
        // Any report proves the robot is there.
        if (retryStrategy != null) retryStrategy.resetRetries();
        online = true;
        DeviceReportsKt.applyReport(this, data);
        reports.onNext(data);
        WeakReference<DeviceEventListener> v = view;
        if (v != null && v.get() != null) v.get().onDataReceived(data);
    }

    void publishState(@NonNull DeviceState state) {
        if (updatingFirmware && state != DeviceState.FIRMWARE_UPDATING) return;
        stateSubject.onNext(state);
    }

    void onFirmwareUpdateEnded(@NonNull TaskResult result) {
        updatingFirmware = false;
        if (retryStrategy != null) retryStrategy.stop();
        reconnectScheduler = null;
        retryStrategy = new ConnectionWatchdog(new WeakReference<StateListener>(this));
        if (isRobotConnected()) {
            retryStrategy.start();
            mqttClient.hello();
        }
        notifyResult(result);
    }

    void notifyResult(@NonNull TaskResult result) {
        WeakReference<DeviceEventListener> v = view;
        String name = device.getDeviceName() == null ? "" : device.getDeviceName();
        if (v != null && v.get() != null) v.get().onConnectResult(result, name);
    }

    void notifyConfigResult(@NonNull ConfigResult result) {
        WeakReference<DeviceEventListener> v = view;
        String name = device.getDeviceName() == null ? "" : device.getDeviceName();
        if (v != null && v.get() != null) v.get().onDeviceResult(result, name);
    }

    /** A robot alert, for the device center's dialog: titled with the device's name. */
    void postEvent(@NonNull MessageEvent event) {
        String name = event.getDeviceName() != null ? event.getDeviceName()
                : device.getDeviceName() == null ? "" : device.getDeviceName();
        String message = event.getMessage() != null ? event.getMessage() : event.getKey().getRawValue();
        deviceStore.getDeviceEventPublishSubject().onNext(new DeviceEvent(name, message));
    }

    /** Hands an event that came another way (a push notification) on as if the robot had sent it. */
    public void post(@NonNull DeviceData data) {
        onClientReady(data);
    }

    boolean isUpdatingFirmware() {
        return updatingFirmware || stateSubject.getValue() == DeviceState.FIRMWARE_UPDATING;
    }

    // ----- heartbeat (ConnectionWatchdog) -----

    @Override
    public void onStarted() {
    }

    /** A watchdog tick outside the cool-down: say hello, or connect again when the topic is gone. */
    @Override
    public void onConnect() {
        if (paused) return;
        if (isRobotConnected()) {
            mqttClient.hello();
        } else {
            connectMqtt();
        }
    }

    /** The robot has been silent for a minute. */
    @Override
    public void onDisconnect() {
        if (stateSubject.getValue() != DeviceState.OFFLINE) {
            online = false;
            stateSubject.onNext(DeviceState.OFFLINE);
        }
    }

    /** Silent for three minutes: the subscription is dropped and made again. */
    @Override
    public void onConnectionLost() {
        dropSession();
        connectMqtt();
    }

    // ----- firmware reboot (ReconnectScheduler) -----

    /** The robot did not come back after installing: the update timed out. */
    @Override
    public void onStart() {
        onFirmwareUpdateEnded(TaskResult.TIMEOUT);
    }

    /** Reboot phase tick: look for the robot again. */
    @Override
    public void onStop() {
        onConnect();
    }

    /** Connect phase tick: look for the robot again. */
    @Override
    public void onError() {
        onConnect();
    }

    // ----- migration monitor (DeviceMonitor) -----

    /** The robot answered on the Frankfurt broker: it moved there, so the controller follows. */
    @Override
    public void onDisconnected() {
        DeviceManager.Companion.getInstance().getPendingIds().remove(device.getDeviceId());
        DeviceManager.Companion.getInstance().getEndpoints().put(device.getDeviceId(), RealmRegion.FrankfurtRegion.INSTANCE);
        if (monitor != null) {
            monitor.release();
            monitor = null;
        }
        dropSession();
        connectMqtt();
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "DeviceController(%s)", device.getDeviceId());
    }
}
