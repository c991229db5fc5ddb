package io.realm;

/**
 * Fields of the stored class app.map.DeviceInfo, one accessor each (the part of Realm's generated
 * proxy interface that the class implements).
 */
public interface DeviceInfoRealm {
    String ownerId();
    String deviceName();
    String model();
    String firmware();
    String serial();
    String address();
}
