package io.realm;

import app.map.Page;

/**
 * Fields of the stored class app.map.PageSet, one accessor each (the part of Realm's generated
 * proxy interface that the class implements).
 */
public interface PageSetRealm {
    String title();
    int pageCount();
    RealmList<Page> pages();
}
