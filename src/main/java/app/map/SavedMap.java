/*
 * Stores a saved map as a Realm object with an id, name, thumbnail URL, creation and update dates,
 * and a list of MapItem entries, all exposed through getters.
 */
package app.map;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.SavedMapRealm;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

public class SavedMap extends RealmObject implements SavedMapRealm {
    private String id;
    private String name;
    private String thumbnailUrl;
    private Date createdAt;
    private Date updatedAt;
    /**
     * Not initialised in the constructor, unlike Page.items, so items() can return null on a new
     * unmanaged instance.
     */
    private RealmList<MapItem> items;

    public SavedMap() {
        // attach the Realm context when this is a managed proxy
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    // getters
    @Override public String id() { return id; }
    @Override public String name() { return name; }
    @Override public Date createdAt() { return createdAt; }
    @Override public Date updatedAt() { return updatedAt; }
    @Override public RealmList<MapItem> items() { return items; }
    @Override public String thumbnailUrl() { return thumbnailUrl; }
}
