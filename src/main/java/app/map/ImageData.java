/*
 * Keeps a thumbnail and a full image as raw byte arrays in a Realm object, exposed through getters
 * only.
 */
package app.map;

import io.realm.ImageDataRealm;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

public class ImageData extends RealmObject implements ImageDataRealm {
    private byte[] thumbnail;
    private byte[] fullImage;

    public ImageData() {
        // attach the Realm context when this is a managed proxy
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    // getters
    @Override public byte[] thumbnail() { return thumbnail; }
    @Override public byte[] fullImage() { return fullImage; }
}
