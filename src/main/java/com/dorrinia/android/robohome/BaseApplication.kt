/*
 * Sets up the application at startup: it plants a debug logging tree and then stores the result of
 * LanguageManager.applyLocale(this) as the static globalContext. Callers reach that stored value
 * through instance or getInstance().
 */
package com.dorrinia.android.robohome

import app.alexa.DebugLogTree
import app.config.LanguageManager
import app.logging.Logger
import app.support.SupportApplication

class BaseApplication : SupportApplication() {

    companion object {
        /**
         * This is lateinit, so reading it before onCreate has assigned it throws
         * UninitializedPropertyAccessException.
         */
        lateinit var globalContext: BaseApplication

        /**
         * Without this rename, the property's JVM getter would also be called getInstance and
         * would clash with the function below.
         */
        @get:JvmName("instanceValue")
        val instance: BaseApplication
            get() = globalContext

        fun getInstance(): BaseApplication {
            return globalContext
        }
    }

    override fun onCreate() {
        super.onCreate()

        Logger.plant(DebugLogTree())

        globalContext = LanguageManager.getInstance(this)
            .applyLocale(this)
    }
}
