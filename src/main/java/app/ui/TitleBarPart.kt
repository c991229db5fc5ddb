package app.ui

/**
 * Identifies an item in the title bar
 */
enum class TitleBarPart {
    /**
     * One of these values is passed to TitleBarListener to say which title bar widget was acted
     * on.
     */
    BACK, LEFT_TEXT, LEFT_BUTTON, RIGHT_TEXT, RIGHT_BUTTON_ONE, RIGHT_BUTTON_TWO
}
