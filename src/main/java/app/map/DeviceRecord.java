/*
 * Represents one device as a Realm object keyed by deviceId. It holds basic info, battery level,
 * version, online and ready flags, the current map's id and name, an optional DeviceConfig, and
 * lists of DeviceComponent and DeviceUser children. Many setters have an alias that only forwards
 * to the plain setter. toMoshi assembles a DeviceMoshi from the getters, turning the config into a
 * key/value map and each child into its own Moshi model.
 */
package app.map;

import com.dorrinia.android.common_models.moshi.DeviceMoshi;

import io.realm.DeviceRecordRealm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

import java.util.ArrayList;

public class DeviceRecord extends RealmObject implements DeviceRecordRealm {
    // --- basic info ---
    @PrimaryKey private String deviceId;
    private String deviceName;
    private String model;
    private String firmware;
    private String serialNumber;
    private String address;

    /**
     * The ints and the boolean default to 0 and false until set, and no range is enforced on
     * batteryLevel.
     */
    private int batteryLevel;
    private int version;
    private boolean online;

    // --- configuration ---
    private DeviceConfig config;

    private String mapId;
    private String mapName;

    // --- relationship lists ---
    private RealmList<DeviceComponent> components;
    private RealmList<DeviceUser> users;
    private boolean ready;


    // --- simple getters ---
    @Override public String deviceId() { return deviceId; }
    @Override public String deviceName() { return deviceName; }
    @Override public String model() { return model; }
    @Override public String firmware() { return firmware; }
    @Override public String serialNumber() { return serialNumber; }
    @Override public String address() { return address; }

    @Override public int batteryLevel() { return batteryLevel; }
    @Override public boolean online() { return online; }

    @Override public DeviceConfig config() { return config; }
    @Override public int version() { return version; }

    // --- setters ---
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
    public void setModel(String model) { this.model = model; }
    public void setFirmware(String firmware) { this.firmware = firmware; }
    public void setSerialNumber(String s) { this.serialNumber = s; }
    public void setAddress(String addr) { this.address = addr; }
    public void setConfig(DeviceConfig config) { this.config = config; }
    public void setMapName(String name) { this.mapName = name; }
    public void setMapId(String id) { this.mapId = id; }
    public void setVersion(int version) { this.version = version;}
    public void setBatteryLevel(int level) { this.batteryLevel = level; }
    public void setOnline(boolean online) { this.online = online; }
    public void setReady(boolean r) { ready = r; }
    public boolean isReady() { return ready(); }
    @Override public boolean ready() { return ready; }
    @Override public String mapId() { return mapId; }
    @Override public String mapName() { return mapName; }
    public DeviceConfig getConfig() { return config(); }
    public String getDeviceId() { return deviceId(); }

    // setters delegating to the ones above
    public void setOnlineState(boolean value) { setOnline(value); }
    public void setDeviceIdAlias(String id) { setDeviceId(id); }
    public void setDeviceNameAlias(String name) { setDeviceName(name); }
    public void setModelAlias(String model) { setModel(model); }
    public void setVersionAlias(int ver) { setVersion(ver); }
    public void setFirmwareAlias(String fw) { setFirmware(fw); }
    public void setSerialAlias(String sn) { setSerialNumber(sn); }
    public void setAddressAlias(String addr) { setAddress(addr); }
    public void setReadyState(boolean val) { setReady(val); }
    public void setBatteryAlias(int level) { setBatteryLevel(level); }
    public void setMapIdAlias(String id) { setMapId(id); }
    public void setMapNameAlias(String name) { setMapName(name); }
    public void setConfigAlias(DeviceConfig cfg) { setConfig(cfg); }
    @Override public RealmList<DeviceComponent> components() { return components; }
    @Override public RealmList<DeviceUser> users() { return users; }
    public DeviceRecord() {
        // attach the Realm context when this is a managed proxy
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        this.setAuxiliaryList(null);
        // Ready starts false for each instance built through this constructor.
        this.setReady(false);

    }

    public void setAuxiliaryList(RealmResults al) {
    }

    // map RealmObject -> moshi bean
    public DeviceMoshi toMoshi() {
        DeviceMoshi m = new DeviceMoshi(deviceId(), deviceName(),
                serialNumber(), version(), model(), batteryLevel(), new ArrayList<>(), firmware(), address(), null, online(),null, null,
                new ArrayList<>(), mapName(), mapId(), config() != null ? config().toMap() : null, null, null, null, null);
        // A null list is skipped instead of throwing, and the bean keeps the list it was built
        // with.
        if (components() != null) {
            for (DeviceComponent d : components())
                m.getComponents().add(d.toMoshi());
        }
        if (users() != null) {
            for (DeviceUser u : users())
                m.getDeviceUsers().add(u.toMoshi());
        }
        return m;
    }
}
