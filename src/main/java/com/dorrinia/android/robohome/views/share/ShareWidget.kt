/*
 * Inflates the share buttons and uses feature flags to pick which button group to show. Each tap
 * is forwarded to a ShareDelegate held by WeakReference. The host must assign delegate after
 * inflation; until then, or once the delegate has been collected, taps do nothing. The three app
 * buttons map to shareToMoments, shareToWeibo and shareToWechat, and the system-share group maps
 * to onShareRequested.
 */
package com.dorrinia.android.robohome.views.share

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import app.binding.ShareWidgetBinding
import app.config.AppConfig
import app.share.ShareDelegate
import java.lang.ref.WeakReference

class ShareWidget(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
    ConstraintLayout(context, attrs, defStyleAttr, defStyleRes) {

    var delegate: WeakReference<ShareDelegate>? = null
    private var zhShareLayout: ConstraintLayout
    private var googleShareLayout: ConstraintLayout


    init {
        val binding = ShareWidgetBinding.inflate(LayoutInflater.from(context), this, true)
        zhShareLayout = binding.zhShareConstraint
        googleShareLayout =  binding.googleShareConstraint

        // Show either the domestic share buttons or the single system share entry
        if (AppConfig.FeatureFlags.getInstance().isCloudBrand || (AppConfig.FeatureFlags.getInstance().isLegacy && AppConfig.FeatureFlags.getInstance().isGoogle)) {
            zhShareLayout.  visibility = GONE
            googleShareLayout.visibility = VISIBLE
        } else {
            zhShareLayout.  visibility = VISIBLE
            googleShareLayout.visibility = GONE
        }

        binding.momentsButton.setOnClickListener { onMomentsClick(this, it) }
        binding.weiboButton.setOnClickListener { onWeiboClick(this, it) }
        binding.wechatButton.setOnClickListener  { onWechatClick(this, it) }
        // The listener sits on the whole group layout, so a tap anywhere inside it starts the
        // system share.
        binding.googleShareConstraint.setOnClickListener { onSaveClick(this, it) }

    }

    /**
     * The two-argument form used when inflating from XML. It passes zero for both the default
     * style attribute and the style resource.
     */
    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0, 0)


    /**
     * The handlers are static and receive the widget explicitly, reading its delegate at tap time
     * rather than at registration.
     */
    companion object {
        private fun onMomentsClick(instance: ShareWidget, v: View) {
            instance.delegate?.get()?.shareToMoments()
        }

        private fun onWechatClick(instance: ShareWidget, v: View) {
            instance.delegate?.get()?.shareToWechat()
        }

        private fun onWeiboClick(instance: ShareWidget, v: View) {
            instance.delegate?.get()?.shareToWeibo()
        }
        private fun onSaveClick(instance: ShareWidget, v: View) {
            instance.delegate?.get()?.onShareRequested()
        }
    }
}
