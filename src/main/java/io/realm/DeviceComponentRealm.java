package io.realm;

/**
 * Fields of the stored class app.map.DeviceComponent, one accessor each (the part of Realm's generated
 * proxy interface that the class implements).
 */
public interface DeviceComponentRealm {
    String partName();
    String partVersion();
    String partSerial();
}
