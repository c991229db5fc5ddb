package io.realm;

import app.map.MapItem;

import java.util.Date;

/**
 * Fields of the stored class app.map.SavedMap, one accessor each (the part of Realm's generated
 * proxy interface that the class implements).
 */
public interface SavedMapRealm {
    String id();
    String name();
    Date createdAt();
    Date updatedAt();
    RealmList<MapItem> items();
    String thumbnailUrl();
}
