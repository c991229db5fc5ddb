/*
 * Holds per-device settings as a Realm object: several serial numbers, a color, six numbered map
 * slots each with an id and a name, two linked user ids, a refresh token, a preferred endpoint and
 * a time zone. toMap flattens every field into a string map under snake_case keys, and fromMap
 * reads the same keys back through the setters. The two must therefore use identical key strings
 * for a value to survive a round trip. DeviceRecord.toMoshi embeds the toMap result in its Moshi
 * model.
 */
package app.map;

import io.realm.DeviceConfigRealm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.internal.RealmObjectProxy;

import java.util.HashMap;
import java.util.Map;

public class DeviceConfig extends RealmObject implements DeviceConfigRealm {

    private String rplidarSn;
    private String color;
    private String assemblySn;
    private String slamwareCoreSn;
    private String motherboardSn;
    /**
     * Map slots run from 1 to 6: slot n is held in mapIdn and mapNamen and exported under map_id_n
     * and map_name_n.
     */
    private String mapId1;
    private String mapName1;
    private String mapId2;
    private String mapName2;
    private String mapId3;
    private String mapName3;
    private String mapId4;
    private String mapName4;
    private String mapId5;
    private String mapName5;
    private String mapId6;
    private String mapName6;
    private String googleHomeCurrentUserId;
    private String googleHomePreviousUserId;
    private String alexaRefreshToken;
    private String preferredEndPoint;
    private String timeZone;

    /**
     * Leaves every field null on a new unmanaged instance, since nothing here assigns defaults.
     */
    public DeviceConfig() {
        // attach the Realm context when this is a managed proxy
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        setOwnerObjects(null);
    }

    public void setOwnerObjects(RealmResults ownerObjects) {
    }

    // getters
    @Override public String rplidarSn() { return rplidarSn; }
    @Override public String color() { return color; }
    @Override public String assemblySn() { return assemblySn; }
    @Override public String slamwareCoreSn() { return slamwareCoreSn; }
    @Override public String motherboardSn() { return motherboardSn; }
    @Override public String mapId1() { return mapId1; }
    @Override public String mapName1() { return mapName1; }
    @Override public String mapId2() { return mapId2; }
    @Override public String mapName2() { return mapName2; }
    @Override public String mapId3() { return mapId3; }
    @Override public String mapName3() { return mapName3; }
    @Override public String mapId4() { return mapId4; }
    @Override public String mapName4() { return mapName4; }
    @Override public String mapId5() { return mapId5; }
    @Override public String mapName5() { return mapName5; }
    @Override public String mapId6() { return mapId6; }
    @Override public String mapName6() { return mapName6; }
    @Override public String googleHomeCurrentUserId() { return googleHomeCurrentUserId; }
    @Override public String googleHomePreviousUserId() { return googleHomePreviousUserId; }
    @Override public String alexaRefreshToken() { return alexaRefreshToken; }
    @Override public String preferredEndPoint() { return preferredEndPoint; }
    @Override public String timeZone() { return timeZone; }

    // --- setters ---
    public void setRplidarSn(String rpl) { this.rplidarSn = rpl; }
    public void setAssemblySn(String asm) { this.assemblySn = asm; }
    public void setSlamwareCoreSn(String core) { this.slamwareCoreSn = core; }
    public void setMotherboardSn(String mb) { this.motherboardSn = mb; }
    public void setColor(String colour) { this.color = colour; }
    public void setMapId1(String id) { this.mapId1 = id; }
    public void setMapName1(String name) { this.mapName1 = name; }
    public void setMapId2(String id) { this.mapId2 = id; }
    public void setMapName2(String name) { this.mapName2 = name; }
    public void setMapId3(String id) { this.mapId3 = id; }
    public void setMapName3(String name) { this.mapName3 = name; }
    public void setMapId4(String id) { this.mapId4 = id; }
    public void setMapName4(String name) { this.mapName4 = name; }
    public void setMapId5(String id) { this.mapId5 = id; }
    public void setMapName5(String name) { this.mapName5 = name; }
    public void setMapId6(String id) { this.mapId6 = id; }
    public void setMapName6(String name) { this.mapName6 = name; }
    public void setGoogleHomeCurrentUserId(String id) { this.googleHomeCurrentUserId = id; }
    public void setGoogleHomePreviousUserId(String id) { this.googleHomePreviousUserId = id; }
    public void setAlexaRefreshToken(String t) { this.alexaRefreshToken = t; }
    public void setPreferredEndPoint(String ep) { this.preferredEndPoint = ep; }
    public void setTimeZone(String tz) { this.timeZone = tz; }

    // --- export as key/value map ---
    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<>();
        map.put("rplidar_sn", rplidarSn());
        map.put("color", color());
        map.put("assembly_sn", assemblySn());
        map.put("slamware_core_sn", slamwareCoreSn());
        map.put("motherboard_sn", motherboardSn());
        map.put("map_id_1", mapId1());
        map.put("map_name_1", mapName1());
        map.put("map_id_2", mapId2());
        map.put("map_name_2", mapName2());
        map.put("map_id_3", mapId3());
        map.put("map_name_3", mapName3());
        map.put("map_id_4", mapId4());
        map.put("map_name_4", mapName4());
        map.put("map_id_5", mapId5());
        map.put("map_name_5", mapName5());
        map.put("map_id_6", mapId6());
        map.put("map_name_6", mapName6());
        map.put("google_home_current_user_id", googleHomeCurrentUserId());
        map.put("google_home_previous_user_id", googleHomePreviousUserId());
        // This key string must match the one read in fromMap; changing only one side drops the
        // token on a round trip.
        map.put("alexa_refreash_token", alexaRefreshToken());
        map.put("preferred_end_point", preferredEndPoint());
        map.put("time_zone", timeZone());
        return map;
    }

    // populate from key/value map
    public void fromMap(Map<String, String> data) {
        setRplidarSn(data.get("rplidar_sn"));
        setColor(data.get("color"));
        setAssemblySn(data.get("assembly_sn"));
        setSlamwareCoreSn(data.get("slamware_core_sn"));
        setMotherboardSn(data.get("motherboard_sn"));

        // Slots 1 to 6 are read in pairs using the same key pattern toMap writes, so a map
        // produced by toMap restores every slot.
        setMapId1(data.get("map_id_1"));
        setMapName1(data.get("map_name_1"));
        setMapId2(data.get("map_id_2"));
        setMapName2(data.get("map_name_2"));
        setMapId3(data.get("map_id_3"));
        setMapName3(data.get("map_name_3"));
        setMapId4(data.get("map_id_4"));
        setMapName4(data.get("map_name_4"));
        setMapId5(data.get("map_id_5"));
        setMapName5(data.get("map_name_5"));
        setMapId6(data.get("map_id_6"));
        setMapName6(data.get("map_name_6"));

        // Keys not named in this method are ignored, so extra entries in data have no effect.
        setGoogleHomeCurrentUserId(data.get("google_home_current_user_id"));
        setGoogleHomePreviousUserId(data.get("google_home_previous_user_id"));
        setAlexaRefreshToken(data.get("alexa_refreash_token"));
        setPreferredEndPoint(data.get("preferred_end_point"));
        setTimeZone(data.get("time_zone"));
    }
}
