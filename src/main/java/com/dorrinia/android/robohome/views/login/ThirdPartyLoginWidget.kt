/*
 * A panel with a Wechat login button, built from its binding and hidden at first. setupWechatLogin
 * creates a WechatShareHelper and makes the panel visible only if the helper reports isAvailable.
 * A click first checks connectivity, then calls login.
 */
package com.dorrinia.android.robohome.views.login

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.tesla.android.vacuum.goog.R
import app.binding.ThirdPartyLoginBinding
import app.feedback.AppUtils
import app.alexa.NetworkStatus
import wechat.WechatLoginApi
import wechat.WechatShareHelper

class ThirdPartyLoginWidget : ConstraintLayout {

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * The two-argument form used for inflation from XML; it passes 0 for both default style
     * values.
     */
    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0, 0)

    /**
     * Inflated with attachToRoot set to true, so the layout's views are added under this widget.
     */
    private val binding = ThirdPartyLoginBinding.inflate(LayoutInflater.from(context), this, true)

    private var wechatApi: WechatLoginApi? = null

    init {
        binding.wechatLoginButton.setOnClickListener {
            startWechatLogin()
        }
        with(binding.root) {
            visibility = View.GONE
        }
    }

    private fun startWechatLogin() {
        if (!NetworkStatus.isOnline()) {
            AppUtils.showToast(context, R.string.warning_no_internet_connection)
            return
        }
        // Before setupWechatLogin runs, wechatApi is null and a click shows the SDK-init failure
        // toast instead.
        wechatApi?.login() ?: run {
            AppUtils.showToast(
                context,
                R.string.fragment_wechat_login_warning_init_wechat_sdk_failed
            )
        }
    }

    fun setupWechatLogin() {
        // The helper is stored even when it is not available. Only the panel's visibility depends
        // on isAvailable.
        wechatApi = WechatShareHelper(context).also {
            if (it.isAvailable())
                binding.root.visibility = View.VISIBLE
        }
    }
}
