/*
 * Realm-backed record whose fields are reached only through the plain getters and setters below.
 * The device list is the one field without a setter, so callers change it through the list that
 * getDevices returns. The id field is exposed under the name userId.
 */
package app.map;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Stored profile of the signed-in user, one row per user id, with the refresh token of the login
 * and the devices bound to the user. avatar holds the decoded image bytes.
 */
public class UserRealm extends RealmObject {
    /**
     * Primary key, so no two stored rows can share the same id; getUserId and setUserId read and
     * write it.
     */
    @PrimaryKey
    private String id;
    private String refreshToken;
    private String email;
    private String name;
    private String address;
    private String username;
    private String gender;
    private String birthday;
    private String language;
    private String region;
    private byte[] avatar;
    private boolean migrated;
    /**
     * Starts as an empty list, so on a newly built object getDevices gives an empty list rather
     * than null until devices are added.
     */
    private RealmList<DeviceRecord> devices = new RealmList<>();

    public String getUserId() { return id; }
    public String getRefreshToken() { return refreshToken; }
    public String getEmail() { return email; }
    public String getName() { return name; }
    public String getAddress() { return address; }
    public String getUsername() { return username; }
    public String getGender() { return gender; }
    public String getBirthday() { return birthday; }
    public String getLanguage() { return language; }
    public String getRegion() { return region; }
    public byte[] getAvatar() { return avatar; }
    /**
     * Plain boolean, so a new record reads false until setMigrated is called.
     */
    public boolean getMigrated() { return migrated; }
    public RealmList<DeviceRecord> getDevices() { return devices; }

    public void setUserId(String id) { this.id = id; }
    public void setRefreshToken(String refreshToken) { this.refreshToken = refreshToken; }
    public void setEmail(String email) { this.email = email; }
    public void setName(String name) { this.name = name; }
    public void setAddress(String address) { this.address = address; }
    public void setUsername(String username) { this.username = username; }
    public void setGender(String gender) { this.gender = gender; }
    public void setBirthday(String birthday) { this.birthday = birthday; }
    public void setLanguage(String language) { this.language = language; }
    public void setRegion(String region) { this.region = region; }
    public void setAvatar(byte[] avatar) { this.avatar = avatar; }
    public void setMigrated(boolean migrated) { this.migrated = migrated; }
}
