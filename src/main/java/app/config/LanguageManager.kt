/*
 * Keeps the app's chosen UI language in a process-wide singleton and applies it to contexts and to
 * the application's resources. The choice is read once from the CURRENT_LANGUAGE preferences when
 * the instance is built, with DefaultLanguageResolver used when nothing is stored. setLanguage
 * persists a new choice and updates the in-memory value. The locale reaches resources only when
 * wrapContext or applyLocale is called, so those must be called again after a change.
 */
package app.config

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import com.dorrinia.android.robohome.BaseApplication
import java.util.Locale

class LanguageManager private constructor(context: Context) {

    private var currentLang: Language

    init {
        val prefs = context.getSharedPreferences("CURRENT_LANGUAGE", Context.MODE_PRIVATE)
        val savedLang = prefs.getString("CURRENT_LANGUAGE", null)

        // A stored code goes through fromCode, so an unrecognised value such as pt becomes
        // ENGLISH.
        currentLang = if (savedLang != null) {
            Language.Parser.fromCode(savedLang)
        } else {
            DefaultLanguageResolver().resolve()
        }
    }

    fun wrapContext(context: Context): Context {
        val config: Configuration = context.resources.configuration
        // The check is strictly greater than N, so API 24 itself takes the legacy branch, which
        // mutates the existing resources and returns the same context instead of a new one.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            config.setLocale(currentLang.locale)
            return context.createConfigurationContext(config)
        } else {
            config.locale = currentLang.locale
            context.resources.updateConfiguration(config, context.resources.displayMetrics)
        }
        return context
    }

    /**
     * Unlike wrapContext, both branches update the application's own resources in place and return
     * the same object.
     */
    fun applyLocale(application: BaseApplication): BaseApplication {
        val config: Configuration = application.resources.configuration
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            config.setLocale(currentLang.locale)
            application.resources.updateConfiguration(config, application.resources.displayMetrics)
        } else {
            config.locale = currentLang.locale
            application.resources.updateConfiguration(config, application.resources.displayMetrics)
        }
        return application
    }

    val language: Language get() {
        return currentLang
    }

    fun setLanguage(language: Language) {
        val sharedPreferences = BaseApplication.getInstance().getSharedPreferences(
            "CURRENT_LANGUAGE",
            Context.MODE_PRIVATE
        )
        val editor = sharedPreferences.edit()
        // Stores the lowercase language code, e.g. de for GERMAN, which is the form fromCode maps
        // back on the next start.
        editor.putString("CURRENT_LANGUAGE", language.locale.language)
        editor.apply()
        Locale.setDefault(language.locale)
        currentLang = language
    }

    enum class Language(val locale: Locale) {
        CHINESE(Locale("zh")),
        ENGLISH(Locale("en")),
        CZECH(Locale("cs")),
        FRENCH(Locale("fr")),
        /**
         * Locale lowercases the language, so locale.language is de here.
         */
        GERMAN(Locale("DE")),
        ITALIAN(Locale("it")),
        JAPANESE(Locale("ja")),
        KOREAN(Locale("ko")),
        SPANISH(Locale("es")),
        POLISH(Locale("pl")),
        GREEK(Locale("el")),
        CROATIAN(Locale("hr")),
        HUNGARIAN(Locale("hu")),
        ROMANIAN(Locale("ro")),
        SLOVAK(Locale("sk")),
        SLOVENIAN(Locale("sl")),
        THAI(Locale("th"));

        companion object Parser {
            /**
             * Matches whole codes only, so en-US or an unknown code falls back to ENGLISH.
             */
            fun fromCode(lang: String): Language {
                return when (lang) {
                    CHINESE.locale.language -> CHINESE
                    ENGLISH.locale.language -> ENGLISH
                    CZECH.locale.language -> CZECH
                    FRENCH.locale.language -> FRENCH
                    GERMAN.locale.language -> GERMAN
                    ITALIAN.locale.language -> ITALIAN
                    JAPANESE.locale.language -> JAPANESE
                    KOREAN.locale.language -> KOREAN
                    SPANISH.locale.language -> SPANISH
                    POLISH.locale.language -> POLISH
                    GREEK.locale.language -> GREEK
                    CROATIAN.locale.language -> CROATIAN
                    HUNGARIAN.locale.language -> HUNGARIAN
                    ROMANIAN.locale.language -> ROMANIAN
                    SLOVAK.locale.language -> SLOVAK
                    SLOVENIAN.locale.language -> SLOVENIAN
                    THAI.locale.language -> THAI
                    else -> ENGLISH
                }
            }
        }
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: LanguageManager? = null

        private fun createInstance(context: Context): LanguageManager {
            val inst = LanguageManager(context)
            instance = inst
            return inst
        }

        /**
         * The context is used only when the first instance is created; later calls return that
         * instance and ignore their argument.
         */
        fun getInstance(context: Context): LanguageManager {
            return instance ?: synchronized(this) {
                instance ?: createInstance(context)
            }
        }
    }
}
