/*
 * Shows how much life is left on a device's filter, brush bar and side brush, and lets the user
 * reset a counter or open a shop page to buy a part. onCreate binds the views, reads the device id
 * from the intent and asks DeviceSupplyPresenter for the supply list, which showConsumables turns
 * into hours, progress bars, texts and warning icons. Reset buttons ask for confirmation, call
 * fetchStatus and then reload the list. Buy buttons open a bottom sheet whose two choices build a
 * link from the clicked button's id and the shop apps that are installed. Every Rx subscription
 * goes into one shared container, which onDestroy disposes.
 */
package com.dorrinia.android.robohome.views.settings.consumable

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import activity.BaseActivity
import app.alexa.ErrorMapper
import app.binding.ActivityConsumableItemsBinding
import app.config.AppConfig
import app.device.DeviceSessionManager
import app.feedback.AppUtils
import app.state.UserManager
import app.supply.DeviceSupplyPresenter
import app.supply.ShopPlatform
import app.ui.TitleBarListener
import app.ui.TitleBarPart
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.dorrinia.android.common_models.moshi.SupplyMoshi
import com.dorrinia.android.robohome.views.controls.CenterToolbar
import com.tesla.android.vacuum.goog.R
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import app.logging.Logger
import app.api.ApiErrorCode
import retrofit2.HttpException as ApiException

class ConsumableItemActivity : BaseActivity(), TitleBarListener {

    companion object {
    }

    private lateinit var toolbar: CenterToolbar

    /**
     * Gets the bitmap returned by the presenter's loadDeviceBitmap, which onCreate requests after
     * any device lookup.
     */
    private lateinit var imageDevice: ImageView

    private lateinit var progressFilter: ProgressBar
    private lateinit var textTimeFilter: TextView

    private lateinit var progressBrushBar: ProgressBar
    private lateinit var textTimeBrushBar: TextView

    private lateinit var progressSideBrush: ProgressBar
    private lateinit var textTimeSideBrush: TextView

    /**
     * Warning icons are shown when a part has 30 or fewer whole hours left, which is a different
     * scale from the percentage bands in updateProgressBar.
     */
    private lateinit var sideBrushWarning: ImageView
    private lateinit var brushBarWarning: ImageView
    private lateinit var filterWarning: ImageView

    private lateinit var buyFilter: Button
    private lateinit var buyBrush: Button
    private lateinit var buySideBrush: Button

    /**
     * Holds the device reference, the device and the last supply list between calls, so the reset
     * handlers can read what showConsumables stored.
     */
    private lateinit var viewModel: DeviceSupplyPresenter
    /**
     * Shared by the load and reset requests, so a single dispose in onDestroy stops any callback
     * that is still pending from reaching the views.
     */
    private val disposables = io.reactivex.disposables.CompositeDisposable()

    /**
     * Only the back element is handled; any other title bar element is ignored.
     */
    override fun onTitleBarAction(element: TitleBarPart) {
        if (element == TitleBarPart.BACK) {
            finish()
        }
    }

    /**
     * The id passed in is a buy button's view id. If the platform's app is installed, an app URL
     * is used; otherwise a web URL is used. An id that matches no buy button gives a null URL,
     * which is still passed to openUrl.
     */
    private fun openJdLink(id:Int) {
        ShopPlatform.JD.run {
            val url = if (AppUtils.isPackageInstalled(this@ConsumableItemActivity, config.packageName)) {
                when (id) {
                    R.id.button_buy_brush_bar -> config.appBrushBarUrl
                    R.id.button_buy_filter -> config.appFilterUrl
                    R.id.button_buy_side_brush -> config.appSideBrushUrl
                    else -> null
                }
            } else {
                when (id) {
                    R.id.button_buy_brush_bar -> config.webBrushBarUrl
                    R.id.button_buy_filter -> config.webFilterUrl
                    R.id.button_buy_side_brush -> config.webSideBrushUrl
                    else -> null
                }
            }

            openUrl(url, this@ConsumableItemActivity)
        }
    }

    /**
     * Tries the primary platform's app first, then the fallback platform's app, and falls back to
     * the primary platform's web page when neither app is installed. Each level uses the same
     * button id mapping as openJdLink.
     */
    private fun openTmallOrTaobaoLink(id:Int) {
        // tmall first
        ShopPlatform.TMALL.run {
            val url = if (AppUtils.isPackageInstalled(this@ConsumableItemActivity, config.packageName)) {
                when (id) {
                    R.id.button_buy_brush_bar -> config.appBrushBarUrl
                    R.id.button_buy_filter -> config.appFilterUrl
                    R.id.button_buy_side_brush -> config.appSideBrushUrl
                    else -> null
                }
            } else {
                // to taobao
                ShopPlatform.TAOBAO.run {
                    // Inside this nested run, config belongs to the fallback platform, so the web
                    // URLs below name the primary platform explicitly.
                    if (AppUtils.isPackageInstalled(this@ConsumableItemActivity, config.packageName)) {
                        when (id) {
                            R.id.button_buy_brush_bar -> config.appBrushBarUrl
                            R.id.button_buy_filter -> config.appFilterUrl
                            R.id.button_buy_side_brush -> config.appSideBrushUrl
                            else -> null
                        }
                    } else {
                        // neither app installed: tmall web page
                        when (id) {
                            R.id.button_buy_brush_bar -> ShopPlatform.TMALL.config.webBrushBarUrl
                            R.id.button_buy_filter -> ShopPlatform.TMALL.config.webFilterUrl
                            R.id.button_buy_side_brush -> ShopPlatform.TMALL.config.webSideBrushUrl
                            else -> null
                        }
                    }
                }
            }

            openUrl(url, this@ConsumableItemActivity)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = ActivityConsumableItemsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        toolbar = binding.toolbar
        imageDevice = binding.deviceImage

        progressFilter = binding.filterProgress
        textTimeFilter = binding.filterTimeText

        progressBrushBar = binding.brushBarProgress
        textTimeBrushBar = binding.brushBarTimeText

        progressSideBrush = binding.sideBrushProgress
        textTimeSideBrush = binding.sideBrushTimeText

        sideBrushWarning = binding.sideBrushWarningImage
        brushBarWarning = binding.brushBarWarningImage
        filterWarning = binding.filterWarningImage

        buyFilter = binding.buttonBuyFilter
        buyBrush = binding.buttonBuyBrushBar
        buySideBrush = binding.buttonBuySideBrush

        // This runs before the email check below. When both conditions hold, the buttons end up
        // INVISIBLE, which keeps their layout space, and not GONE.
        if (AppConfig.lazyInstance.isConsumableBuyHidden) {
            buyFilter.visibility = View.GONE
            buyBrush.visibility = View.GONE
            buySideBrush.visibility = View.GONE
        }


        // Title bar events are routed to onTitleBarAction.
        toolbar.setDelegate(this)

        // All three reset buttons share one handler, which uses the clicked view's id to tell
        // which supply to reset.
        binding.resetFilterButton.setOnClickListener { this.onConsumableResetClick(it) }
        binding.resetBrushBarButton.setOnClickListener { this.onConsumableResetClick(it) }
        binding.resetSideBrushButton.setOnClickListener { this.onConsumableResetClick(it) }

        // All three buy buttons share one handler. The clicked button's id is carried through to
        // the link chosen in the dialog.
        binding.buttonBuyFilter.setOnClickListener { this.showBuyDialog(it) }
        binding.buttonBuyBrushBar.setOnClickListener { this.showBuyDialog(it) }
        binding.buttonBuySideBrush.setOnClickListener { this.showBuyDialog(it) }
        if (!UserManager.secondaryUser.hasValidEmail()) {
            binding.buttonBuyBrushBar.visibility = View.INVISIBLE
            binding.buttonBuyFilter.visibility = View.INVISIBLE
            binding.buttonBuySideBrush.visibility = View.INVISIBLE
        }

        // The presenter is scoped to this activity through ViewModelProvider, so the activity does
        // not create or own a separate instance.
        viewModel = ViewModelProvider(this).get(DeviceSupplyPresenter::class.java)

        // Without this extra, no device is looked up and no supplies are fetched, so the screen
        // keeps its layout defaults.
        if (intent.hasExtra("INTENT.INTENT_DEVICE_ID")) {
            intent.getStringExtra("INTENT.INTENT_DEVICE_ID")?.let { deviceId ->
                viewModel.deviceRef = DeviceSessionManager.instance.findDeviceRefById(deviceId)
                // The device is cached on the presenter because the reset handlers and error
                // handlers read it later.
                viewModel.device = viewModel.deviceRef?.get()?.getDevice()
                loadConsumables(deviceId)

            }
        }

        // Runs whether or not a device was found above.
        imageDevice.setImageBitmap(viewModel.loadDeviceBitmap(this))

    }

    /**
     * Pending subscriptions are disposed before the presenter is released, so no result arrives on
     * a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (!disposables.isDisposed) {
            disposables.dispose()
        }
        viewModel.release()
    }

    /**
     * The result is observed on the main thread because both callbacks touch views and show
     * dialogs. This is also the reload path after a successful reset.
     */
    private fun loadConsumables(deviceId: String) {
        disposables.add(viewModel.fetchSupplies(deviceId)
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(
                { showConsumables(it) }, ::onConsumablesError
            )
        )
    }

    /**
     * Expects the list in a fixed order: index 0 is the filter, 1 the brush bar and 2 the side
     * brush. The reset handlers rely on the same order. The list is stored first so those handlers
     * can read category ids.
     */
    private fun showConsumables(supplies: List<SupplyMoshi>) {

        viewModel.supplies = supplies

        // An empty list shows a no-data dialog that closes the screen when its button is pressed,
        // and nothing below runs.
        if (supplies.isEmpty()) {
            AppUtils.showAlertDialog(this@ConsumableItemActivity,
                R.string.activity_consumable_status_warning_no_data
            ) { _, _ -> finish() }
            return
        }

        // 3600000 ms per hour, whole hours by integer division
        // 第一个是滤网
        val totalFilterTime = supplies[0].supply.duration / 3600000L
        // Integer division has already dropped any partial hour before ceil runs. For example,
        // 3,599,999 ms of use counts as 0 hours.
        val usedFilterTime = kotlin.math.ceil((supplies[0].supply.usageTime / 3600000L).toDouble())
        var remainingFilterTime = totalFilterTime - usedFilterTime

        // 第二个是主刷
        val totalBrushBarTime = supplies[1].supply.duration / 3600000L
        val usedBrushBarTime = kotlin.math.ceil((supplies[1].supply.usageTime / 3600000L).toDouble())
        var remainingBrushBarTime = totalBrushBarTime - usedBrushBarTime

        // 第三个是侧刷
        val totalSideBrushTime = supplies[2].supply.duration / 3600000L
        val usedSideBrushTime = kotlin.math.ceil((supplies[2].supply.usageTime / 3600000L).toDouble())
        var remainingSideBrushTime = totalSideBrushTime - usedSideBrushTime

        // Usage can exceed the rated duration. For example, a 500 h filter used for 520 h gives
        // -20, which is clamped to 0 here so the bar and the text show it as used up.
        if (remainingFilterTime < 0) {
            remainingFilterTime = 0.0
        }
        if (remainingBrushBarTime < 0) {
            remainingBrushBarTime = 0.0
        }
        if (remainingSideBrushTime < 0) {
            remainingSideBrushTime = 0.0
        }

        val totalHour1 = supplies[0].supply.duration / 3600000L
        val totalHour2 = supplies[1].supply.duration / 3600000L
        val totalHour3 = supplies[2].supply.duration / 3600000L
        // Example: a duration of 1,800,000,000 ms gives 500 h, and a usage of 1,620,000,000 ms
        // gives 450 h, so 50 h remain. Then 100*50/500 = 10, the bar is set to 10 and it takes the
        // low drawable.
        updateProgressBar(progressFilter, (100 * remainingFilterTime / totalHour1).toInt())
        // Only an exact percentage of 0.0, which after clamping means no hours left, switches the
        // text to the advice string. Otherwise the remaining hours fill the format string.
        if (100 * remainingFilterTime / totalHour1 == 0.0) {
            textTimeFilter.text = resources.getString(R.string.activity_consumable_status_text_advice)
        } else {
            textTimeFilter.text = resources.getString(R.string.activity_consumable_status_text_time_remaining).format(remainingFilterTime.toInt())
        }

        updateProgressBar(progressBrushBar, (100 * remainingBrushBarTime / totalHour2).toInt())
        if (100 * remainingBrushBarTime / totalHour2 == 0.0) {
            textTimeBrushBar.text = resources.getString(R.string.activity_consumable_status_text_advice)
        } else {
            textTimeBrushBar.text = resources.getString(R.string.activity_consumable_status_text_time_remaining).format(remainingBrushBarTime.toInt())
        }

        updateProgressBar(progressSideBrush, (100 * remainingSideBrushTime / totalHour3).toInt())
        if (100 * remainingSideBrushTime / totalHour3 == 0.0) {
            textTimeSideBrush.text = resources.getString(R.string.activity_consumable_status_text_advice)
        } else {
            textTimeSideBrush.text = resources.getString(R.string.activity_consumable_status_text_time_remaining).format(remainingSideBrushTime.toInt())
        }

        // The threshold is in hours, not percent. In the 50 h of 500 example, the bar is in its
        // low band but this icon stays hidden because 50 > 30.
        if (remainingFilterTime <= 30) {
            filterWarning.visibility = View.VISIBLE
        } else {
            filterWarning.visibility = View.GONE
        }

        if (remainingBrushBarTime <= 30) {
            brushBarWarning.visibility = View.VISIBLE
        } else {
            brushBarWarning.visibility = View.GONE
        }

        if (remainingSideBrushTime <= 30) {
            sideBrushWarning.visibility = View.VISIBLE
        } else {
            sideBrushWarning.visibility = View.GONE
        }
    }

    /**
     * Errors during the initial load. Server faults and network faults only show a message and
     * leave the screen open. Auth failures go to the login-expired warning. Forbidden and
     * unrecognised API codes show a dialog whose button leaves the screen.
     */
    private fun onConsumablesError(e: Throwable) {
        Logger.error("get consumables failed")

        if (e is ApiException) {
            val errorCode = ErrorMapper.toApiError(e)?.code
            when (errorCode) {
                ApiErrorCode.SERVER_INTERNAL_ERROR,
                ApiErrorCode.SERVER_NOT_IMPLEMENTED,
                ApiErrorCode.SERVER_BAD_GETAWAY -> AppUtils.showAlertDialog(
                    this@ConsumableItemActivity,
                    R.string.warning_server_error
                )
                ApiErrorCode.INVALID_USER_ID,
                ApiErrorCode.INVALID_REFRESH_TOKEN,
                ApiErrorCode.NO_LOGIN_INFO -> showLoginExpiredWarning()
                // The trial-expired message is chosen only when the presenter reports online and
                // the device's isExpired is true. In every other case the revoked-access message
                // is shown. Both dialogs call finishDeviceCenter when their button is pressed.
                ApiErrorCode.FORBIDDEN -> {
                    AppUtils.showAlertDialog(
                        this@ConsumableItemActivity,
                        if (viewModel.isOnline)
                            if (viewModel.device!!.isExpired == true) {
                                R.string.activity_random_try_warning_trial_expired
                            } else {
                                R.string.warning_device_owner_revoked_access_permission
                            }
                        else {
                            R.string.warning_device_owner_revoked_access_permission
                        }
                    ) { _, _ -> finishDeviceCenter() }
                }
                else -> AppUtils.showAlertDialog(
                    this@ConsumableItemActivity,
                    R.string.activity_consumable_status_warning_no_data
                ) { _, _ -> finish() }
            }
        } else if (e is SocketTimeoutException) {
            // Timeouts and refused connections share the timeout message, while an unresolved host
            // gets the general network message.
            AppUtils.showAlertDialog(this@ConsumableItemActivity, R.string.warning_network_timeout)
        } else if (e is UnknownHostException) {
            AppUtils.showAlertDialog(this@ConsumableItemActivity, R.string.warning_network_error)
        } else if (e is ConnectException) {
            AppUtils.showAlertDialog(this@ConsumableItemActivity, R.string.warning_network_timeout)
        } else {
            AppUtils.showAlertDialog(this@ConsumableItemActivity, R.string.warning_internal_error)
        }
    }

    /**
     * Sends a generic VIEW intent, so the system picks whichever installed app or browser handles
     * the URL. Any exception is only printed, and the user sees nothing.
     */
    private fun openUrl(url: String?, context: Activity) {
        try {
            val intent = Intent()
            intent.action = "android.intent.action.VIEW"
            val contentUrl = Uri.parse(url)
            intent.data = contentUrl
            context.startActivity(intent)
        } catch (e:Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The dialog layout is inflated without a parent because it becomes the sheet's content. The
     * dialog is dismissed before the link opens, so it is not left showing behind the launched
     * app.
     */
    private fun showBuyDialog(view: View) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_pop_up_buy_consumble, null)

        val dialog = BottomSheetDialog(this)
        dialog.setCancelable(true)
        dialog.setContentView(dialogView)

        val textBuyJd = dialogView.findViewById<TextView>(R.id.text_buy_jd)!!
        val textBuyTmall = dialogView.findViewById<TextView>(R.id.text_buy_tmall)!!

        textBuyJd.setOnClickListener {
            dialog.dismiss()
            // view is the buy button that opened the sheet, not the tapped text, so its id selects
            // which part's URL to use.
            openJdLink(view.id)
        }

        textBuyTmall.setOnClickListener {
            dialog.dismiss()
            openTmallOrTaobaoLink(view.id)
        }

        dialog.show()
    }

    /**
     * Trial devices get a no-permission dialog and cannot reset. The handler returns silently when
     * there is no device id yet, or when supplies have not loaded, so a tap before the first load
     * does nothing.
     */
    private fun onConsumableResetClick(view: View) {
        if (viewModel.device?.isTrial == true) {
            AppUtils.showAlertDialog(
                this@ConsumableItemActivity,
                R.string.activity_random_try_warning_no_operate_permission
            )
            return
        }

        val warningMessageRaw = resources.getString(R.string.activity_consumable_status_warning_confirm_reset)
        val deviceId = viewModel.device?.deviceId ?: return
        when (view.id) {
            R.id.button_reset_filter -> {
                val message = warningMessageRaw.format(resources.getString(R.string.activity_consumable_status_text_filter))
                // The index must match the order used in showConsumables. Here 0 is the filter.
                val categoryId = viewModel.supplies?.get(0)?.category?.categoryId ?: return

                // The confirmation message takes the localised part name. Only the positive button
                // starts the reset; the negative button just closes the dialog.
                AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok) { dialog, which ->
                    resetConsumable(deviceId, categoryId)
                }.setNegativeButton(android.R.string.cancel) { dialog, which -> run {} }.show()
            }

            R.id.button_reset_brush_bar -> {
                val message = warningMessageRaw.format(resources.getString(R.string.activity_consumable_status_text_brush_bar))
                val categoryId = viewModel.supplies?.get(1)?.category?.categoryId ?: return

                AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok) { dialog, which ->
                    resetConsumable(deviceId, categoryId)
                }.setNegativeButton(android.R.string.cancel) { dialog, which -> run {} }.show()
            }

            R.id.button_reset_side_brush -> {
                val message = warningMessageRaw.format(resources.getString(R.string.activity_consumable_status_text_side_brush))
                val categoryId = viewModel.supplies?.get(2)?.category?.categoryId ?: return

                AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok) { dialog, which ->
                    resetConsumable(deviceId, categoryId)
                }.setNegativeButton(android.R.string.cancel) { dialog, which -> run {} }.show()
            }
        }
    }

    /**
     * After fetchStatus succeeds for this device and category, the whole supply list is fetched
     * again, so all three bars show the reset value.
     */
    private fun resetConsumable(deviceId: String, categoryId: Int) {
        disposables.add(viewModel.fetchStatus(deviceId, categoryId)
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(
                { loadConsumables(deviceId) }, ::onResetError
            )
        )
    }

    /**
     * Errors during a reset. This differs from onConsumablesError: unrecognised API codes show the
     * network error message and keep the screen open, because the already loaded values are still
     * valid.
     */
    private fun onResetError(e: Throwable) {
        Logger.error("reset consumable failed")

        if (e is ApiException) {
            val errorCode = ErrorMapper.toApiError(e)?.code
            when (errorCode) {
                ApiErrorCode.SERVER_INTERNAL_ERROR,
                ApiErrorCode.SERVER_NOT_IMPLEMENTED,
                ApiErrorCode.SERVER_BAD_GETAWAY -> AppUtils.showAlertDialog(
                    this@ConsumableItemActivity,
                    R.string.warning_server_error
                )
                // the error is mapped a second time here
                else -> when (ErrorMapper.toApiError(e)?.code) {
                    ApiErrorCode.INVALID_USER_ID,
                    ApiErrorCode.INVALID_REFRESH_TOKEN,
                    ApiErrorCode.NO_LOGIN_INFO -> showLoginExpiredWarning()
                    // Uses the same trial-expired or revoked-access choice as the load path, and
                    // leaves through finishDeviceCenter.
                    ApiErrorCode.FORBIDDEN -> AppUtils.showAlertDialog(
                        this@ConsumableItemActivity,
                        if (viewModel.isOnline)
                            if (viewModel.device!!.isExpired == true) {
                                R.string.activity_random_try_warning_trial_expired
                            } else {
                                R.string.warning_device_owner_revoked_access_permission
                            }
                        else {
                            R.string.warning_device_owner_revoked_access_permission
                        }
                    ) { _, _ -> finishDeviceCenter() }
                    else -> AppUtils.showAlertDialog(
                        this@ConsumableItemActivity,
                        R.string.warning_network_error
                    )
                }
            }
        } else if (e is SocketTimeoutException) {
            AppUtils.showAlertDialog(this@ConsumableItemActivity, R.string.warning_network_timeout)
        } else if (e is UnknownHostException) {
            AppUtils.showAlertDialog(this@ConsumableItemActivity, R.string.warning_network_error)
        } else if (e is ConnectException) {
            AppUtils.showAlertDialog(this@ConsumableItemActivity, R.string.warning_network_timeout)
        } else {
            AppUtils.showAlertDialog(this@ConsumableItemActivity, R.string.warning_internal_error)
        }
    }

    /**
     * Clamps the value to 0..100 and picks a drawable by band: 0–30 low, 31–80 medium, 81–100
     * full. For example, 80 gets medium and 81 gets full. A negative value shows 0 with low, and a
     * value above 100 shows 100 with full.
     */
    private fun updateProgressBar(progressBar: ProgressBar, newProgress: Int) {
        if (newProgress < 0) {
            progressBar.progress = 0
            // The drawable is replaced on every update, so the colour always matches the latest
            // value even when the bar is reused after a reload.
            progressBar.progressDrawable = progressBar.context.resources.getDrawable(R.drawable.progress_consumable_low, null)
            return
        }

        if (newProgress > 100) {
            progressBar.progress = 100
            progressBar.progressDrawable = progressBar.context.resources.getDrawable(R.drawable.progress_consumable_full, null)
            return
        }

        progressBar.progress = newProgress
        if (newProgress in 0..30) {
            progressBar.progressDrawable = progressBar.context.resources.getDrawable(R.drawable.progress_consumable_low, null)
        } else if (newProgress in 31..80) {
            progressBar.progressDrawable = progressBar.context.resources.getDrawable(R.drawable.progress_consumable_medium, null)
        } else {
            progressBar.progressDrawable = progressBar.context.resources.getDrawable(R.drawable.progress_consumable_full, null)
        }
    }
}
