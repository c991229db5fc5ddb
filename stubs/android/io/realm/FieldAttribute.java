// Stand-in for Realm Java (see Realm.java): attributes of a field added by a migration.
package io.realm;

public enum FieldAttribute {
    PRIMARY_KEY,
    REQUIRED
}
