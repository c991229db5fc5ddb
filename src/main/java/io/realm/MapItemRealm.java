package io.realm;

/**
 * Fields of the stored class app.map.MapItem, one accessor each (the part of Realm's generated
 * proxy interface that the class implements).
 */
public interface MapItemRealm {
    String itemId();
    byte[] imageData();
    String note();
    String label();
    String type();
}
