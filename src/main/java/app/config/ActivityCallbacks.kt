/*
 * Callbacks an activity exposes for intents, refreshing, dismissing and visibility changes.
 */
package app.config

import android.content.Intent

interface ActivityCallbacks {
    fun handleIntent(intent: Intent?)
    fun refresh()
    fun dismiss()
    fun setVisible(visible: Boolean)
}
