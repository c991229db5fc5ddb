/*
 * Shows a static offline-settings layout whose toolbar reports back to this activity.
 */
package com.dorrinia.android.robohome.views.settings

import android.os.Bundle
import activity.BaseActivity
import app.binding.ActivitySettingOfflineBinding
import app.ui.TitleBarListener
import app.ui.TitleBarPart

class SettingOfflineActivity : BaseActivity(), TitleBarListener {

    /**
     * Only the BACK part closes the screen; every other title bar part is ignored.
     */
    override fun onTitleBarAction(element: TitleBarPart) {
        when(element) {
            TitleBarPart.BACK->{
                finish()
            }
            else->{}
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = ActivitySettingOfflineBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setDelegate(this)

    }
}
