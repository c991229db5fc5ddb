package io.realm;

import app.map.PageItem;

/**
 * Fields of the stored class app.map.Page, one accessor each (the part of Realm's generated
 * proxy interface that the class implements).
 */
public interface PageRealm {
    int index();
    String label();
    String thumbUrl();
    String caption();
    byte[] data();
    RealmList<PageItem> items();
}
