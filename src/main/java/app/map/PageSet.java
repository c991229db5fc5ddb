/*
 * Groups Page objects under a title as a Realm object, with a page count and the list of pages.
 */
package app.map;

import io.realm.PageSetRealm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

public class PageSet extends RealmObject implements PageSetRealm {
    private String title;
    /**
     * Stored separately from pages rather than derived from pages.size(), so the two can differ.
     */
    private int pageCount;
    private RealmList<Page> pages;

    // getters
    @Override public String title() { return title; }
    @Override public int pageCount() { return pageCount; }
    @Override public RealmList<Page> pages() { return pages; }

    public PageSet() {
        // attach the Realm context when this is a managed proxy
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Fresh instances start with an empty, non-null list.
        this.setPages(new RealmList<Page>());
    }

    public void setPages(RealmList<Page> pages) {
        this.pages = pages;
    }
}
