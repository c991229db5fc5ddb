package guide

/**
 * Holds one guide page URL per language for a single guide step.
 */
data class GuideInfo(
    val enUrl: String,
    val cnUrl: String,
    val deUrl: String,
    val csUrl:String
)
