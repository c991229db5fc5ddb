/*
 * Shows a share screen for a device's cleaning result. onCreate copies area, duration and a device
 * id from the launch intent into ShareViewModel, takes a map bitmap handed over through
 * TransientStore, then renders and saves one share image. ShareWidget calls back through
 * ShareDelegate. The WeChat, Moments and Weibo paths send the rendered bitmap through their
 * helpers, while the system path first passes a storage-permission check and then sends the saved
 * Uri through a chooser. prepareShareBitmap must run before any share callback; if rendering
 * yields null, every share action does nothing.
 */
package com.dorrinia.android.robohome.views.share

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import activity.BaseActivity
import activity.TransientStore
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import app.binding.ActivityShareBinding
import app.config.AppConfig
import app.config.LanguageManager
import app.device.DeviceSessionManager
import app.feedback.AppUtils
import app.share.ShareDelegate
import app.share.ShareViewModel
import app.ui.TitleBarListener
import app.ui.TitleBarPart
import com.dorrinia.android.robohome.views.controls.CenterToolbar
import com.tesla.android.vacuum.goog.R
import wechat.WechatShareHelper
import weibo.WeiboShareHelper
import java.lang.ref.WeakReference
import java.util.Locale

class ShareActivity : BaseActivity(), TitleBarListener, ShareDelegate {
    private lateinit var shareWidget: ShareWidget
    private lateinit var shareIv: ImageView
    private lateinit var toolbar: CenterToolbar
    private lateinit var lanteToTv: TextView
    private var wechatShare: WechatShareHelper? = null
    private var weiboShare: WeiboShareHelper? = null
    private lateinit var viewModel: ShareViewModel
    /**
     * Set in prepareShareBitmap and sent by the app-specific share paths, which skip sharing while
     * it is null.
     */
    private var shareBitmap: Bitmap? = null
    /**
     * Uri returned when shareBitmap is saved. Only the system chooser path uses it, and it stays
     * null when no bitmap was rendered.
     */
    private var shareUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityShareBinding.inflate(layoutInflater)
        setContentView(binding.root)

        toolbar = binding.toolbar
        shareIv = binding.mapImage
        lanteToTv = binding.randomWord
        shareWidget = binding.constraintShare

        // The widget holds this activity weakly, so the view does not keep the activity alive. Its
        // buttons reach the activity only through this reference.
        shareWidget.delegate = WeakReference(this)

        toolbar.setDelegate(this)

        // The ViewModel is scoped to this activity, so it survives configuration changes. The
        // delegate is assigned again on every onCreate.
        viewModel = ViewModelProvider(this).get(ShareViewModel::class.java)
        viewModel.setDelegate(this)

        // A missing AREA or DURATION extra leaves that value null, which later makes
        // prepareShareBitmap pass false as isFinished.
        if (intent != null) {
            viewModel.sweepArea = intent?.extras?.getString("AREA")
            viewModel.sweepTime = intent?.extras?.getString("DURATION")
            viewModel.shareTitle = intent.getStringExtra("INTENT.INTENT_DEVICE_ID")
        }
        // The device reference is looked up only when a device id came in; otherwise activityRef
        // is not set here.
        viewModel.shareTitle?.let {
            viewModel.activityRef = DeviceSessionManager.instance.findDeviceRefById(it)
        }

        // The random share text is only shown for the Chinese locale
        if (LanguageManager.getInstance(this).language.locale == Locale.CHINESE) {
            lanteToTv.setText(viewModel.pickLanteToWord())
        }

        wechatShare = WechatShareHelper(this)
        weiboShare = WeiboShareHelper(this)

        // If the stored value is missing or not a Bitmap, the safe cast yields null, so the image
        // view keeps its layout content and mapBitmap is not set here.
        val usedBitmap = TransientStore.take("SHARE_BITMAP") as? Bitmap
        usedBitmap?.let { bitmap ->
            viewModel.mapBitmap = bitmap
            shareIv.setImageBitmap(bitmap)
        }

        // Called last, after area, time and map bitmap are on the ViewModel, so rendering sees all
        // of them.
        prepareShareBitmap()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Request code 10 matches the one passed in requestStoragePermission. Only the first
        // result, for the first permission in the request array, decides whether sharing proceeds.
        when (requestCode) {
            10 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shareImage()
                } else {
                    AppUtils.showAlertDialog(this@ShareActivity, R.string.setting_open_storage_permission)
                }
            }
        }
    }

    /**
     * Shares at once when write access is already granted. Otherwise it asks first, through an
     * OK/Cancel dialog when a rationale should be shown; Cancel does nothing. The answer arrives
     * in onRequestPermissionsResult.
     */
    private fun requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AppUtils.showOkCancelDialog(this, R.string.activity_share_warning_storage_permission,
                    { _, _ -> ActivityCompat.requestPermissions(this@ShareActivity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), 10) },
                    { _, _ ->})
            } else {
                ActivityCompat.requestPermissions(this@ShareActivity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), 10)
            }
        } else {
            shareImage()
        }
    }

    private fun prepareShareBitmap() {
        val isSupportSendMap = AppConfig.FeatureFlags.getInstance().isSupportedModel
        // True only when both extras were present. For example, AREA and DURATION both set gives
        // true, and either one missing gives false.
        val isFinished =
             viewModel.sweepArea != null && viewModel.sweepTime != null

        // Supported models get the large rendering; all others get the standard one.
        shareBitmap =  if (isSupportSendMap){

             viewModel.renderLargeShareBitmap(isFinished)

        } else{

             viewModel.renderShareBitmap(isFinished)
        }

        // The saved image's Uri feeds the system share sheet. With no bitmap, shareUri stays null.
        shareBitmap?.let { shareUri = viewModel.saveImageToGallery(it, "img") }
    }

    /**
     * If no Uri was saved, no chooser is started and the user sees nothing.
     */
    private fun shareImage() {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.type = "image/*"
        shareUri?.let { uri ->
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            startActivity(Intent.createChooser(shareIntent, getString(R.string.activity_share_title)))
        }
    }


    /**
     * Only the back element is handled; other title bar parts are ignored.
     */
    override fun onTitleBarAction(element: TitleBarPart) {
            if (element === TitleBarPart.BACK) {
                onBackPressed()
            }

    }

    /**
     * Reached from the widget's system share entry. It goes through the permission check before
     * the saved file is shared.
     */
    override fun onShareRequested() {
        requestStoragePermission()
    }



    /**
     * When the ViewModel's device flag is on, an alert is shown and nothing is shared. Otherwise
     * the WeChat app must be installed, and the rendered bitmap is sent directly without any
     * storage permission.
     */
    override fun shareToWechat() {
        if (viewModel.isDeviceFlagOn) {
            AppUtils.showAlertDialog(this@ShareActivity, R.string.activity_random_try_warning_no_operate_permission)
            return
        }
        val enabled = AppUtils.isPackageInstalled(this@ShareActivity, "com.tencent.mm")
        if (enabled) {
            shareBitmap?.let { wechatShare?.shareToWechat(it) }
        } else {
            AppUtils.showAlertDialog(this@ShareActivity, R.string.activity_share_wechat_tip)
        }
    }

    /**
     * Same gating and package check as shareToWechat, but it posts to Moments and shows its own
     * tip when the app is missing.
     */
    override fun shareToMoments() {
        if (viewModel.isDeviceFlagOn) {
            AppUtils.showAlertDialog(this@ShareActivity, R.string.activity_random_try_warning_no_operate_permission)
            return
        }
        val enabled = AppUtils.isPackageInstalled(this@ShareActivity, "com.tencent.mm")
        if (enabled) {
            shareBitmap?.let { wechatShare?.shareToMoments(it) }
        } else {
            AppUtils.showAlertDialog(this@ShareActivity, R.string.activity_share_moment_tip)
        }
    }

    /**
     * Same gating, but it checks the Weibo package and passes this activity to the Weibo helper.
     */
    override fun shareToWeibo() {
        if (viewModel.isDeviceFlagOn) {
            AppUtils.showAlertDialog(this@ShareActivity, R.string.activity_random_try_warning_no_operate_permission)
            return
        }
        val enabled = AppUtils.isPackageInstalled(this@ShareActivity, "com.sina.weibo")
        if (enabled) {
            shareBitmap?.let { weiboShare?.share(this, it) }
        } else {
            AppUtils.showAlertDialog(this@ShareActivity, R.string.activity_share_weibo_tip)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    companion object {
    }
}
