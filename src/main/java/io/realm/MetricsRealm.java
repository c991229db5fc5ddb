package io.realm;

/**
 * Fields of the stored class app.map.Metrics, one accessor each (the part of Realm's generated
 * proxy interface that the class implements).
 */
public interface MetricsRealm {
    int level();
    int count();
}
