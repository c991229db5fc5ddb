package app.config

import app.config.LanguageManager.Language
import java.util.Locale

/**
 * The language used before the user picks one: the phone's, when the app offers it.
 */
class DefaultLanguageResolver {
    fun resolve(): Language = Language.Parser.fromCode(Locale.getDefault().language)
}
