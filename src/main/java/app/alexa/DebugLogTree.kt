package app.alexa

import timber.log.Timber

/**
 * Install this tree where log output may appear: every message goes to logcat, tagged with the
 * calling class.
 */
class DebugLogTree : Timber.DebugTree()
