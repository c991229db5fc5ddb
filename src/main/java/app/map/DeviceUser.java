/*
 * Stores one user linked to a device, with id, email, display name, token, avatar URL and locale.
 * It converts them to the Moshi model that DeviceRecord.toMoshi collects for each entry in its
 * users list.
 */
package app.map;

import com.dorrinia.android.common_models.moshi.DeviceUserMoshi;

import io.realm.DeviceUserRealm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.internal.RealmObjectProxy;

public class DeviceUser extends RealmObject implements DeviceUserRealm {
    private String id;
    private String email;
    private String displayName;
    private String token;
    private String avatarUrl;
    private String locale;

    public DeviceUser() {
        // attach the Realm context when this is a managed proxy
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        setOwnerObjects(null);
    }

    public void setOwnerObjects(RealmResults ownerObjects) {
    }

    /**
     * The stored field is id, but the interface exposes it as userId.
     */
    @Override public String userId() { return id; }
    @Override public String email() { return email; }
    @Override public String displayName() { return displayName; }
    @Override public String avatarUrl() { return avatarUrl; }
    @Override public String locale() { return locale; }
    @Override public String token() { return token; }

    // convert to moshi model
    public DeviceUserMoshi toMoshi() {
        // Argument order is id, email, display name, avatar URL, locale, token, and the last
        // argument is always the constant false, whatever this object holds.
        return new DeviceUserMoshi(userId(), email(),
                displayName(), avatarUrl(), locale(), token(), false);
    }
}
