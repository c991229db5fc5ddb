package app.share

/**
 * The share screen as its share widget and view model reach it: one call per share button.
 */
interface ShareDelegate {
    /** The system share entry: save the image and offer it to other apps. */
    fun onShareRequested()

    fun shareToWechat()

    fun shareToMoments()

    fun shareToWeibo()
}
