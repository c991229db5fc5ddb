package app.map;

import io.realm.HeartbeatRealm;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

/**
 * Holds a single boxed value; lastSeen() returns null when never set, so check before using it as
 * a number.
 */
public class HeartbeatRecord extends RealmObject implements HeartbeatRealm {
    private Long lastSeen;

    public HeartbeatRecord() {
        // attach the Realm context when this is a managed proxy
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    // getters
    @Override public Long lastSeen() { return lastSeen; }
}
