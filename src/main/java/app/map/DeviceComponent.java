/*
 * Stores one component's part name, version and serial as a Realm object. It converts them to the
 * Moshi model used for JSON, which DeviceRecord.toMoshi builds for each entry in its component
 * list.
 */
package app.map;

import com.dorrinia.android.common_models.moshi.DeviceComponentMoshi;

import io.realm.DeviceComponentRealm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.internal.RealmObjectProxy;

public class DeviceComponent extends RealmObject implements DeviceComponentRealm {
    private String partName;
    private String partVersion;
    private String partSerial;

    public DeviceComponent() {
        // attach the Realm context when this is a managed proxy
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        setOwnerObjects(null);
    }

    public void setOwnerObjects(RealmResults ownerObjects) {
    }

    /**
     * Plain getters read the fields directly, and toMoshi goes through them rather than the
     * fields.
     */
    @Override public String partName() { return partName; }
    @Override public String partVersion() { return partVersion; }
    @Override public String partSerial() { return partSerial; }

    // map to moshi model
    public DeviceComponentMoshi toMoshi() {
        // Passes name, version and serial in that order, and a null field is passed on as null.
        return new DeviceComponentMoshi(partName(), partVersion(), partSerial());
    }
}
