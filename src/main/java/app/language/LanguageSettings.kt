/*
 * Holds a language choice for a settings screen: the current language is read from LanguageManager
 * when the view model is built, setLanguage changes only this in-memory copy, and saveLanguage
 * writes it back. restartApp relaunches the app's launch activity in a fresh task and then ends
 * the process.
 */
package app.language

import android.content.Intent
import activity.BaseViewModel
import app.config.LanguageCatalog
import app.config.LanguageManager
import app.config.LanguageManager.Language
import com.dorrinia.android.robohome.BaseApplication
import kotlin.system.exitProcess

class LanguageSettings : BaseViewModel() {
    private var language: Language

    init {
        language = LanguageManager.getInstance(BaseApplication.getInstance()).language
    }

    fun restartApp() {
        val mStartActivity = BaseApplication.getInstance().packageManager
            .getLaunchIntentForPackage(
                BaseApplication.getInstance().packageName
            )
        if (mStartActivity != null) {
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            BaseApplication.getInstance().startActivity(mStartActivity)
            // This runs only when a launch intent exists; if the intent is null the process keeps
            // running and nothing restarts.
            exitProcess(0)
        }
    }

    public override fun release() {}
    fun getLanguages(): ArrayList<Language> {
        val languageCatalog = LanguageCatalog()
        return languageCatalog.supportedLanguages()
    }

    fun getLanguage(): Language {
        return language
    }

    fun saveLanguage() {
        LanguageManager.getInstance(BaseApplication.getInstance()).setLanguage(language)
    }

    fun setLanguage(language: Language) {
        this.language = language
    }
}
