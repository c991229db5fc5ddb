/*
 * Shows the about screen. onCreate inflates the binding, registers this activity as the toolbar
 * delegate so that a back tap closes it, and writes a version label. When one of the three brand
 * flags is set, it also shows a technical-support line that reads as email or WeChat depending on
 * the isGoogle flag.
 */
package com.dorrinia.android.robohome.views.about

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.TextView
import activity.BaseActivity
import app.binding.AboutActivityBinding
import app.config.AppConfig
import app.ui.TitleBarListener
import app.ui.TitleBarPart
import com.dorrinia.android.robohome.views.controls.CenterToolbar
import com.tesla.android.vacuum.goog.R

class AboutActivity : BaseActivity(), TitleBarListener {

    private lateinit var toolBar: CenterToolbar

    private lateinit var appVersion: TextView

    private lateinit var textTechnicalSupport: TextView

    /**
     * Only the BACK part is handled, and any other title-bar element is ignored.
     */
    override fun onTitleBarAction(element: TitleBarPart) {
        if (element == TitleBarPart.BACK) {
            finish()
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = AboutActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        toolBar = binding.toolbarAbout
        appVersion = binding.textAppVersion
        textTechnicalSupport = binding.textTechnicalSupport
        // Without this delegate, onTitleBarAction is never called and the back button does
        // nothing.
        toolBar.setDelegate(this)

        // The version number is a literal in the code, appended to the localized label, so it does
        // not follow the installed package version.
        appVersion.text =
            getString(R.string.activity_account_text_version) + ": 3.3.3(10113)"

        // If none of the three brand flags is set, the support view keeps whatever text and
        // visibility the layout gives it.
        if (AppConfig.FeatureFlags.getInstance().isPrimaryBrand || AppConfig.FeatureFlags.getInstance().isSecondaryBrand || AppConfig.FeatureFlags.getInstance().isTertiaryBrand) {
            if (AppConfig.FeatureFlags.getInstance().isGoogle) {
                textTechnicalSupport.text = getString(R.string.activity_account_text_technical_support_email)
            } else {
                textTechnicalSupport.text = getString(R.string.activity_account_text_technical_support_wechat)
            }
            textTechnicalSupport.visibility = View.VISIBLE
        }

    }
}
