/*
 * Shows a static contact screen from its binding. Its only behaviour is closing on a toolbar back
 * tap, which works because onCreate sets this activity as the toolbar delegate.
 */
package com.dorrinia.android.robohome.views.account.contact_us

import android.os.Bundle
import activity.BaseActivity
import app.binding.ContactUsActivityBinding
import app.ui.TitleBarListener
import app.ui.TitleBarPart

class ContactUsActivity : BaseActivity(), TitleBarListener {

    override fun onTitleBarAction(element: TitleBarPart) {
        if (element == TitleBarPart.BACK) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ContactUsActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val toolbar = binding.toolbarContactUs
        toolbar.setDelegate(this)

    }
}
