package app.ui

/**
 * Receives title bar actions.
 */
interface TitleBarListener {

    /**
     * The listener will be notified if some action was performed on the custom title bar
     *
     * @param part the widget on which the action was performed
     */
    fun onTitleBarAction(part: TitleBarPart)
}
