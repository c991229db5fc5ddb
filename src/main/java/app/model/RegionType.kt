package app.model

/**
 * Kind of a region drawn on the map. The values are the ones MapRegionMoshi carries as "type".
 */
enum class RegionType(val value: Int) {
    SWEEP(0),
    FORBIDDEN(1),
    MOP_FORBIDDEN(2);

    companion object {
        /**
         * Unknown values give null.
         */
        fun fromValue(value: Int): RegionType? = values().firstOrNull { it.value == value }
    }
}
