package guide

/**
 * Holds one guide page URL per language for a single guide step.
 */
data class GuideInfo(
    val enUrl: String,
    val cnUrl: String,
    val deUrl: String,
    val csUrl:String
) {
    fun chinese() = cnUrl

    fun german() = deUrl

    fun czech() = csUrl

    /** Every language without its own page gets the English one. */
    fun other() = enUrl
}
