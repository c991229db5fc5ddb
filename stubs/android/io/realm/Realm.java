// Stand-in for Realm Java (io.realm:realm-android-library), whose native library does not load on
// the JVM: a working in-memory database, one store per realm file path, with the members this
// project calls. Stores live as long as the process; nothing is written to disk.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.io.File;

public class Realm implements Closeable {
    private static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    private final RealmStore store;
    private RealmStore.Snapshot transaction;

    private Realm(RealmStore store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        applicationContext = app != null ? app : context;
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    static synchronized File defaultDirectory() {
        if (applicationContext == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
        }
        return applicationContext.getFilesDir();
    }

    public static synchronized RealmConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm(RealmStore.open(configuration));
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    public void beginTransaction() {
        if (transaction != null) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        transaction = store.snapshot();
    }

    public void commitTransaction() {
        if (transaction == null) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
        transaction = null;
    }

    public void cancelTransaction() {
        if (transaction == null) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
        store.restore(transaction);
        transaction = null;
    }

    public boolean isInTransaction() {
        return transaction != null;
    }

    /** Stores the object and the objects it links to; fails when its primary key is taken. */
    public <E extends RealmModel> E copyToRealm(E object) {
        checkInTransaction();
        return store.copy(object, false);
    }

    /** Stores the object, or updates the stored one with the same primary key. */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        return store.copy(object, true);
    }

    public void delete(Class<? extends RealmModel> clazz) {
        checkInTransaction();
        store.removeAll(clazz);
    }

    /** Closing inside a write transaction cancels it. */
    @Override
    public void close() {
        if (transaction != null) {
            cancelTransaction();
        }
    }

    private void checkInTransaction() {
        if (transaction == null) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }
}
