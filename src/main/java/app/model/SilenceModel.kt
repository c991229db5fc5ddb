package app.model

/**
 * The robot's do-not-disturb setting as the app keeps it (CacheData.dndData): on or off, and the
 * quiet period as "HH:mm" start and end times.
 */
data class SilenceModel(
    val enabled: Boolean,
    val startTime: String,
    val endTime: String,
)
