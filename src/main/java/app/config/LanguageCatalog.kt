package app.config

import app.config.LanguageManager.Language

/**
 * The languages the app offers.
 */
class LanguageCatalog {
    fun supportedLanguages(): ArrayList<Language> = ArrayList(Language.values().toList())
}
