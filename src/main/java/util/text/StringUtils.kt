package util.text

/**
 * Text checks shared by the screens.
 */
object StringUtils {

    /** True for null, empty text and text made only of whitespace. */
    fun isBlank(text: CharSequence?): Boolean = text == null || text.isBlank()
}
