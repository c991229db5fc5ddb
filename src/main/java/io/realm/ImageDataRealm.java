package io.realm;

/**
 * Fields of the stored class app.map.ImageData, one accessor each (the part of Realm's generated
 * proxy interface that the class implements).
 */
public interface ImageDataRealm {
    byte[] thumbnail();
    byte[] fullImage();
}
