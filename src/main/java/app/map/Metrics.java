package app.map;

import io.realm.MetricsRealm;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

/**
 * Both fields are primitive ints, so level() and count() never return null and read 0 when unset.
 */
public class Metrics extends RealmObject implements MetricsRealm {
    private int level;
    private int count;

    public Metrics() {
        // attach the Realm context when this is a managed proxy
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    // getters
    @Override public int level() { return level; }
    @Override public int count() { return count; }
}
