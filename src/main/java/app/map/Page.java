/*
 * Models one page as a Realm object with an index, label, thumbnail URL, caption, raw data and a
 * list of PageItem entries; PageSet holds a list of these.
 */
package app.map;

import io.realm.PageRealm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.internal.RealmObjectProxy;

public class Page extends RealmObject implements PageRealm {
    private int index;
    private String label;
    private String thumbUrl;
    private String caption;
    private byte[] data;
    private RealmList<PageItem> items;
    public Page() {
        // attach the Realm context when this is a managed proxy
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Starts with an empty item list so items() is non-null on a fresh instance; a later
        // setItems(null) would make it null again.
        this.setItems(new RealmList<PageItem>());
        this.setSnapshots(null);
    }

    // getters
    @Override public int index() { return index; }
    @Override public String label() { return label; }
    @Override public String thumbUrl() { return thumbUrl; }
    @Override public String caption() { return caption; }
    @Override public byte[] data() { return data; }
    @Override public RealmList<PageItem> items() { return items; }
    public void setSnapshots(RealmResults list) {
    }

    public void setItems(RealmList<PageItem> list) {
        this.items = list;
    }

}
