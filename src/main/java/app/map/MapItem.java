/*
 * Describes one item that SavedMap lists, with an id, raw image bytes, a note, a label and a type
 * string, all read through getters.
 */
package app.map;

import io.realm.MapItemRealm;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

public class MapItem extends RealmObject implements MapItemRealm {

    private String itemId;
    /**
     * Byte arrays and strings may be null, and imageData() returns the field without copying it.
     */
    private byte[] imageData;
    private String note;
    private String label;
    private String type;

    public MapItem() {
        // attach the Realm context when this is a managed proxy
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    // getters
    @Override public String itemId() { return itemId; }
    @Override public byte[] imageData() { return imageData; }
    @Override public String note() { return note; }
    @Override public String label() { return label; }
    @Override public String type() { return type; }
}
