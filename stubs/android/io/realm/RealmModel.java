// Stand-in for Realm Java (see Realm.java): the marker interface of stored classes.
package io.realm;

public interface RealmModel {
}
