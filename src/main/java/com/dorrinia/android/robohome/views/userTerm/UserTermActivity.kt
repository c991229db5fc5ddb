package com.dorrinia.android.robohome.views.userTerm

import android.os.Bundle
import activity.BaseActivity
import app.binding.UserTermActivityBinding
import app.ui.TitleBarListener
import app.ui.TitleBarPart
import com.tesla.android.vacuum.goog.R

/**
 * Shows the user terms or the privacy policy, chosen by the extra user_term_activity_type
 * ("user_term_activity_type_user_term" or "user_term_activity_type_privacy_policy"). The text is
 * the app's own HTML string, the same one the login screen's consent dialogs show.
 */
class UserTermActivity : BaseActivity(), TitleBarListener {

    override fun onTitleBarAction(element: TitleBarPart) {
        if (element == TitleBarPart.BACK) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = UserTermActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setDelegate(this)
        binding.toolbar.setBackButtonVisibility(true)

        // Any other or missing type shows the user terms.
        val privacyPolicy = intent.getStringExtra("user_term_activity_type") == "user_term_activity_type_privacy_policy"
        binding.toolbar.setTitle(if (privacyPolicy) R.string.activity_account_item_privacy_policy else R.string.activity_account_item_user_term)
        val page = getString(if (privacyPolicy) R.string.privacy_policy else R.string.user_term)
        binding.webView.loadDataWithBaseURL(null, page, "text/html", "UTF-8", null)
    }
}
