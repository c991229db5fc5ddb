package io.realm;

/**
 * Fields of the stored class app.map.PageItem, one accessor each (the part of Realm's generated
 * proxy interface that the class implements).
 */
public interface PageItemRealm {
    String title();
    String description();
    byte[] thumbnail();
}
