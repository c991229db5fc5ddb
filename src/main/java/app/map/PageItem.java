/*
 * Holds a title, description and thumbnail bytes for one entry in a Page's item list, readable
 * through getters.
 */
package app.map;

import io.realm.PageItemRealm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.internal.RealmObjectProxy;

public class PageItem extends RealmObject implements PageItemRealm {
    /**
     * All three fields stay null until set, since nothing here initialises them.
     */
    private String title;
    private String description;
    private byte[] thumbnail;

    // getters
    @Override public String title() { return title; }
    @Override public String description() { return description; }
    /**
     * Returns the stored array itself without copying.
     */
    @Override public byte[] thumbnail() { return thumbnail; }
    public PageItem() {
        // attach the Realm context when this is a managed proxy
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        this.setTags(null);
    }

    public void setTags(RealmResults tags) {
    }
}
