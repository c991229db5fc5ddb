package io.realm;

/**
 * Fields of the stored class app.map.DeviceConfig, one accessor each (the part of Realm's generated
 * proxy interface that the class implements).
 */
public interface DeviceConfigRealm {
    String rplidarSn();
    String color();
    String assemblySn();
    String slamwareCoreSn();
    String motherboardSn();
    String mapId1();
    String mapName1();
    String mapId2();
    String mapName2();
    String mapId3();
    String mapName3();
    String mapId4();
    String mapName4();
    String mapId5();
    String mapName5();
    String mapId6();
    String mapName6();
    String googleHomeCurrentUserId();
    String googleHomePreviousUserId();
    String alexaRefreshToken();
    String preferredEndPoint();
    String timeZone();
}
