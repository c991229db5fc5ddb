package app.share

/**
 * Receives the share widget's clicks. ShareActivity implements it; ShareWidget holds it weakly.
 */
interface ShareDelegate {
    /** The system share entry: checks the storage permission, then shares through a chooser. */
    fun onShareRequested()

    fun shareToWechat()

    fun shareToMoments()

    fun shareToWeibo()
}
