package io.realm;

/**
 * Fields of the stored class app.map.ScanOptions, one accessor each (the part of Realm's generated
 * proxy interface that the class implements).
 */
public interface ScanOptionsRealm {
    Long ttl();
    Boolean enabled();
}
