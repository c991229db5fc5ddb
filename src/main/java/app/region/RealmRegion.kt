/*
 * A closed set of two singleton regions, each with a fixed label and realm name for
 * RealmProvider.getRealm.
 */
package app.region

sealed interface RealmRegion {

    val label: String
    val realm: String

    object LegacyRegion: RealmRegion {
        override val label = "legacy"
        override val realm = "robohome.realm"
    }

    object FrankfurtRegion: RealmRegion {
        override val label = "frankfurt"
        override val realm = "frankfurt.realm"
    }
}
