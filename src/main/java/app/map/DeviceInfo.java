/*
 * Stores identity details of one device as a Realm object keyed by a string id, with owner, name,
 * model, firmware, serial and address. A second set of setters and getters forwards to the primary
 * ones.
 */
package app.map;

import io.realm.DeviceInfoRealm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

public class DeviceInfo extends RealmObject implements DeviceInfoRealm {
    @PrimaryKey
    private String id;
    private String ownerId;
    private String deviceName;
    private String model;
    private String firmware;
    private String serial;
    private String address;

    public DeviceInfo() {
        // attach the Realm context when this is a managed proxy
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    // primary key: the unique user key of this install
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    // getters
    @Override public String ownerId() { return ownerId; }
    @Override public String deviceName() { return deviceName; }
    @Override public String model() { return model; }
    @Override public String firmware() { return firmware; }
    @Override public String serial() { return serial; }
    @Override public String address() { return address; }

    // --- setters ---
    public void setSerial(String serial) { this.serial = serial; }
    public void setOwnerId(String ownerId) { this.ownerId = ownerId; }
    public void setModel(String model) { this.model = model; }
    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
    public void setAddress(String address) { this.address = address; }

    // setters delegating to the ones above
    public void setSerialNumber(String s) { setSerial(s); }
    public void setOwner(String o) { setOwnerId(o); }
    public void setModelName(String m) { setModel(m); }
    public void setDeviceNameValue(String n) { setDeviceName(n); }
    public void setAddressValue(String a) { setAddress(a); }

    // getters delegating to the ones above
    public String getModel() { return model(); }
    public String getDeviceName() { return deviceName(); }
}
