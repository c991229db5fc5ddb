package app.ui

/**
 * Receives title bar actions. The part may be null, so implementations must handle null.
 */
interface TitleBarListener {

    /**
     * The listener will be notified if some action was performed on the custom title bar
     *
     * @param part the widget on which the action was performed
     */
    fun onTitleBarAction(part: TitleBarPart?)
}
