package io.realm;

/**
 * Fields of the stored class app.map.FeatureFlags, one accessor each (the part of Realm's generated
 * proxy interface that the class implements).
 */
public interface FeatureFlagsRealm {
    Long timestamp();
    Boolean enabled();
}
