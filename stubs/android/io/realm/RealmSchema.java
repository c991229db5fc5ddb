// Stand-in for Realm Java (see Realm.java): the class names of a realm's schema. Stored objects
// keep their Java fields, so the schema only records what migrations declare.
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

public class RealmSchema {
    private final Map<String, RealmObjectSchema> classes = new LinkedHashMap<>();

    RealmSchema() {
    }

    public RealmObjectSchema create(String className) {
        if (classes.containsKey(className)) {
            throw new IllegalArgumentException("Class already exists: " + className);
        }
        RealmObjectSchema schema = new RealmObjectSchema(className);
        classes.put(className, schema);
        return schema;
    }

    /** Null when the realm has no class of that name. */
    public RealmObjectSchema get(String className) {
        return classes.get(className);
    }
}
