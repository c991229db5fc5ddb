package io.realm;

import app.map.DeviceComponent;
import app.map.DeviceConfig;
import app.map.DeviceUser;

/**
 * Fields of the stored class app.map.DeviceRecord, one accessor each (the part of Realm's generated
 * proxy interface that the class implements).
 */
public interface DeviceRecordRealm {
    String deviceId();
    String deviceName();
    String model();
    String firmware();
    String serialNumber();
    String address();
    int batteryLevel();
    boolean online();
    DeviceConfig config();
    int version();
    boolean ready();
    String mapId();
    String mapName();
    RealmList<DeviceComponent> components();
    RealmList<DeviceUser> users();
}
