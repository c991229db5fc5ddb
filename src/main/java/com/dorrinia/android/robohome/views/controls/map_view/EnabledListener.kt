/*
 * Callback that receives the new enabled flag whenever an enabled state changes.
 */
package com.dorrinia.android.robohome.views.controls.map_view

interface EnabledListener {
    fun onEnabledChanged(enabled: Boolean)
}
