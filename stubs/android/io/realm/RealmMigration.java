// Stand-in for Realm Java (see Realm.java): moves a stored realm to a newer schema version.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
