// Stand-in for Realm Java (see Realm.java): the in-memory content of one realm file. Stored
// objects are the Java objects themselves, so a change made through a setter is stored at once;
// a cancelled transaction puts back every field and row as they were when it began.
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Keeps one store per realm path in a static map for the life of the process, with each class's
 * rows held as the stored Java objects; nothing here checks threads, where Realm rejects an
 * instance used from a thread other than its own.
 */
final class RealmStore {
    private static final Map<String, RealmStore> STORES = new HashMap<>();

    private final Map<Class<?>, List<RealmModel>> tables = new LinkedHashMap<>();
    private final byte[] encryptionKey;
    private final RealmSchema schema = new RealmSchema();
    private long schemaVersion;

    private RealmStore(RealmConfiguration configuration) {
        encryptionKey = configuration.getEncryptionKey();
        schemaVersion = configuration.getSchemaVersion();
    }

    /** The store of the configuration's file; a newer schema version runs the migration. */
    static synchronized RealmStore open(RealmConfiguration configuration) {
        RealmStore store = STORES.get(configuration.getPath());
        if (store == null) {
            store = new RealmStore(configuration);
            STORES.put(configuration.getPath(), store);
        }
        if (!Arrays.equals(store.encryptionKey, configuration.getEncryptionKey())) {
            throw new IllegalArgumentException("Wrong key used to decrypt Realm: " + configuration.getPath());
        }
        long version = configuration.getSchemaVersion();
        if (version < store.schemaVersion) {
            throw new IllegalArgumentException("Provided schema version " + version + " is less than last set version " + store.schemaVersion + ".");
        }
        if (version > store.schemaVersion) {
            // This throws IllegalStateException, where Realm throws RealmMigrationNeededException.
            if (configuration.getMigration() == null) {
                throw new IllegalStateException("Migration is required due to schema version change, but no migration was provided.");
            }
            // The migration's schema lists only classes earlier migrations created, not the model
            // classes, unlike Realm's, which lists every stored class.
            configuration.getMigration().migrate(new DynamicRealm(store.schema), store.schemaVersion, version);
            store.schemaVersion = version;
        }
        return store;
    }

    synchronized List<RealmModel> rows(Class<?> clazz) {
        return new ArrayList<>(table(clazz));
    }

    private List<RealmModel> table(Class<?> clazz) {
        List<RealmModel> rows = tables.get(clazz);
        if (rows == null) {
            rows = new ArrayList<>();
            tables.put(clazz, rows);
        }
        return rows;
    }

    synchronized <E extends RealmModel> E copy(E object, boolean update) {
        return copy(object, update, new IdentityHashMap<>());
    }

    /**
     * Stores the object and, through its fields and lists, the objects it links to. An unmanaged
     * object with the primary key of a stored one updates the stored one, which is returned.
     */
    @SuppressWarnings("unchecked")
    private <E extends RealmModel> E copy(E object, boolean update, IdentityHashMap<Object, Object> done) {
        // A null object gives null here, while Realm's copyToRealm throws
        // IllegalArgumentException.
        if (object == null) {
            return null;
        }
        if (done.containsKey(object)) {
            return (E) done.get(object);
        }
        List<RealmModel> rows = table(object.getClass());
        E target = object;
        if (!containsSame(rows, object)) {
            Field key = primaryKey(object.getClass());
            // With no @PrimaryKey field the object is just appended even in update mode, whereas
            // Realm's copyToRealmOrUpdate throws IllegalArgumentException for a class without a
            // primary key.
            if (key != null) {
                for (RealmModel row : rows) {
                    if (Objects.equals(get(key, row), get(key, object))) {
                        if (!update) {
                            throw new IllegalArgumentException("Primary key value already exists: " + get(key, object));
                        }
                        target = (E) row;
                    }
                }
            }
            // The argument itself becomes the row and is returned, unlike Realm, which stores a
            // copy, returns that managed copy and leaves the argument unmanaged.
            if (target == object) {
                rows.add(object);
            }
        }
        done.put(object, target);
        for (Field field : fields(object.getClass())) {
            Object value = get(field, object);
            if (value instanceof RealmModel) {
                value = copy((RealmModel) value, update, done);
            } else if (value instanceof RealmList) {
                RealmList<Object> list = (RealmList<Object>) value;
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i) instanceof RealmModel) {
                        list.set(i, copy((RealmModel) list.get(i), update, done));
                    }
                }
            } else if (value == null && field.getType() == RealmList.class) {
                value = new RealmList<>();
            }
            set(field, target, value);
        }
        if (target instanceof RealmObject) {
            ((RealmObject) target).store = this;
        }
        return target;
    }

    /** Removes the object, and its place in every stored field and list that links to it. */
    synchronized void remove(RealmModel object) {
        List<RealmModel> rows = table(object.getClass());
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) == object) {
                rows.remove(i);
                break;
            }
        }
        unlink(object);
        if (object instanceof RealmObject) {
            ((RealmObject) object).store = null;
        }
    }

    synchronized void removeAll(Class<?> clazz) {
        for (RealmModel row : new ArrayList<>(table(clazz))) {
            remove(row);
        }
    }

    private void unlink(RealmModel object) {
        for (List<RealmModel> rows : tables.values()) {
            for (RealmModel row : rows) {
                for (Field field : fields(row.getClass())) {
                    Object value = get(field, row);
                    if (value == object) {
                        set(field, row, null);
                    } else if (value instanceof RealmList) {
                        ((RealmList<?>) value).removeIf(item -> item == object);
                    }
                }
            }
        }
    }

    /** What a cancelled transaction puts back: the rows, their field values, their lists' content. */
    static final class Snapshot {
        final Map<Class<?>, List<RealmModel>> tables = new LinkedHashMap<>();
        final IdentityHashMap<RealmModel, Object[]> values = new IdentityHashMap<>();
        final IdentityHashMap<RealmList<?>, List<?>> lists = new IdentityHashMap<>();
    }

    synchronized Snapshot snapshot() {
        Snapshot snapshot = new Snapshot();
        for (Map.Entry<Class<?>, List<RealmModel>> entry : tables.entrySet()) {
            snapshot.tables.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            for (RealmModel row : entry.getValue()) {
                List<Field> fields = fields(row.getClass());
                Object[] values = new Object[fields.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = get(fields.get(i), row);
                    if (values[i] instanceof RealmList) {
                        snapshot.lists.put((RealmList<?>) values[i], new ArrayList<>((RealmList<?>) values[i]));
                    }
                }
                snapshot.values.put(row, values);
            }
        }
        return snapshot;
    }

    @SuppressWarnings("unchecked")
    synchronized void restore(Snapshot snapshot) {
        for (List<RealmModel> rows : tables.values()) {
            for (RealmModel row : rows) {
                if (!snapshot.values.containsKey(row) && row instanceof RealmObject) {
                    ((RealmObject) row).store = null;
                }
            }
        }
        tables.clear();
        tables.putAll(snapshot.tables);
        for (Map.Entry<RealmModel, Object[]> entry : snapshot.values.entrySet()) {
            List<Field> fields = fields(entry.getKey().getClass());
            for (int i = 0; i < fields.size(); i++) {
                set(fields.get(i), entry.getKey(), entry.getValue()[i]);
            }
            if (entry.getKey() instanceof RealmObject) {
                ((RealmObject) entry.getKey()).store = this;
            }
        }
        for (Map.Entry<RealmList<?>, List<?>> entry : snapshot.lists.entrySet()) {
            RealmList<Object> list = (RealmList<Object>) entry.getKey();
            list.clear();
            list.addAll(entry.getValue());
        }
    }

    private static boolean containsSame(List<RealmModel> rows, Object object) {
        for (RealmModel row : rows) {
            if (row == object) {
                return true;
            }
        }
        return false;
    }

    /** The stored fields of a class: its own and its superclasses', up to RealmObject. */
    static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
