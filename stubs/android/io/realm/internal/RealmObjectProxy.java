// Stand-in for Realm Java (see ../Realm.java): the interface of Realm's generated proxy classes.
// This stand-in makes no proxies, so no object implements it.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
