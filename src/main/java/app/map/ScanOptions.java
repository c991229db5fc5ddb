/*
 * Holds a ttl and an enabled flag as a Realm object, exposed through getters only.
 */
package app.map;

import io.realm.RealmObject;
import io.realm.ScanOptionsRealm;
import io.realm.internal.RealmObjectProxy;

public class ScanOptions extends RealmObject implements ScanOptionsRealm {
    /**
     * Boxed types, so either can be null and must be checked before unboxing.
     */
    private Long ttl;
    private Boolean enabled;

    public ScanOptions() {
        // attach the Realm context when this is a managed proxy
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override public Long ttl() { return ttl; }
    @Override public Boolean enabled() { return enabled; }
}
