package com.dorrinia.android.robohome

import app.alexa.DebugLogTree
import app.config.LanguageManager
import app.logging.Logger
import app.support.SupportApplication

class BaseApplication : SupportApplication() {

    companion object {
        private lateinit var globalContext: BaseApplication

        /**
         * Throws UninitializedPropertyAccessException if called before onCreate has assigned
         * globalContext.
         */
        fun getInstance(): BaseApplication {
            return globalContext
        }
    }

    override fun onCreate() {
        super.onCreate()

        Logger.plant(DebugLogTree())

        globalContext = LanguageManager.Builder.applyLocale(this)
            .applyLocale(this)
    }
}
