/*
 * Stores the Application passed to initialize and starts Realm with it; application stays null
 * until initialize runs.
 */
package app

import android.app.Application
import io.realm.Realm

object AppContext {
    var application: Application? = null
        private set

    fun initialize(context: Application) {
        application = context
        Realm.init(context)
    }
}
