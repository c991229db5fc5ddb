package io.realm;

/**
 * Fields of the stored class app.map.DeviceUser, one accessor each (the part of Realm's generated
 * proxy interface that the class implements).
 */
public interface DeviceUserRealm {
    String userId();
    String email();
    String displayName();
    String avatarUrl();
    String locale();
    String token();
}
