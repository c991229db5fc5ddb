// Stand-in for Realm Java (see Realm.java): base class of stored classes. An object is managed
// once a Realm has stored it; deleteFromRealm removes it and the links to it.
package io.realm;

public abstract class RealmObject implements RealmModel {
    transient RealmStore store;

    public final void deleteFromRealm() {
        if (store == null) {
            throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        }
        store.remove(this);
    }
}
