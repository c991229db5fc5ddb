package app.cloud

/**
 * Told how far a download has come, in percent.
 */
interface ProgressCallback {
    fun onProgress(progress: Int)
}
