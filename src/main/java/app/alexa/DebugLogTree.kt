package app.alexa

import timber.log.Timber

/**
 * Writes every log call to Logcat, tagged with the calling class (Timber's debug tree).
 */
class DebugLogTree : Timber.DebugTree()
