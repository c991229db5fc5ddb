package app.support

import android.app.Application

/**
 * Base of the app's Application class; BaseApplication adds its start-up on top.
 */
open class SupportApplication : Application()
