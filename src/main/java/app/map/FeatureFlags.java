/*
 * Holds a timestamp and an enabled flag as a Realm object, exposed through getters only.
 */
package app.map;

import io.realm.FeatureFlagsRealm;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

public class FeatureFlags extends RealmObject implements FeatureFlagsRealm {
    /**
     * Boxed Long and Boolean, so both can be null, and callers must check before unboxing.
     */
    private Long timestamp;
    private Boolean enabled;

    public FeatureFlags() {
        // attach the Realm context when this is a managed proxy
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override public Long timestamp() { return timestamp; }
    @Override public Boolean enabled() { return enabled; }
}
