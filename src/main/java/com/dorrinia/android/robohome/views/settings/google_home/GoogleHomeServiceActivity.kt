/*
 * Shows a settings screen with one switch that turns the Google Home service on or off, through a
 * GoogleHomePresenter, for the device named in the launch intent. onCreate hands the device to the
 * presenter and shows its current state on the switch. Each user toggle sends a request and shows
 * a progress dialog; on error it flips the switch back and picks a warning from the error type.
 * onDestroy releases the presenter and disposes the collected subscriptions.
 */
package com.dorrinia.android.robohome.views.settings.google_home

import android.os.Bundle
import android.widget.CompoundButton
import android.widget.Switch
import activity.BaseActivity
import app.alexa.ErrorMapper
import app.api.ApiErrorCode
import app.binding.GoogleHomeServiceBinding
import app.device.DeviceSessionManager
import app.feedback.AppUtils
import retrofit2.HttpException as ApiException
import googlehome.GoogleHomePresenter
import app.ui.ProgressDialog
import app.ui.TitleBarListener
import app.ui.TitleBarPart
import com.dorrinia.android.robohome.views.controls.CenterToolbar
import com.tesla.android.vacuum.goog.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import java.lang.ref.WeakReference
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class GoogleHomeServiceActivity : BaseActivity(),
    CompoundButton.OnCheckedChangeListener,
    TitleBarListener {
    private lateinit var toolbar: CenterToolbar
    private lateinit var googleHomeSwitch: Switch
    private var loadingDialog: ProgressDialog? = null

    /**
     * Holds the device and the enabled state; the switch is seeded from it and compared with it on
     * every change.
     */
    private val viewModel = GoogleHomePresenter()
    private val disposables = CompositeDisposable()

    override fun onTitleBarAction(element: TitleBarPart) {
        if (element == TitleBarPart.BACK) {
            finish()
        }
    }

    override fun onCheckedChanged(button: CompoundButton?, checked: Boolean) {
        // When an error reverts the switch, this method runs again. If the presenter still reports
        // the old state, this guard returns and no second request is sent.
        if (checked == viewModel.isGoogleHomeEnabled)
            return

        loadingDialog?.dismiss()
        val dialog = ProgressDialog.Builder(this).create()
        loadingDialog = dialog
        // The error callback reaches the switch through a weak reference and skips it if that
        // reference has been cleared.
        val googleHomeSwitch = WeakReference(googleHomeSwitch)

        // onComplete only dismisses the dialog. The error path also resets the switch to the
        // opposite of checked before it picks a message.
        val subscription = viewModel.setGoogleHomeEnabled(checked).observeOn(AndroidSchedulers.mainThread()).subscribeBy(onError = { error ->
            dialog.dismiss()
            googleHomeSwitch.get()?.setChecked(!checked)

            if (error is ApiException) {
                val mappedError = ErrorMapper.map(error)
                // Server-side codes map to the server warning and the three login codes to the
                // login-expired warning. A null mapping or any other code falls through to the
                // status check.
                when (mappedError?.code) {
                    ApiErrorCode.SERVER_INTERNAL_ERROR,
                    ApiErrorCode.SERVER_NOT_IMPLEMENTED,
                    ApiErrorCode.SERVER_BAD_GETAWAY ->
                        AppUtils.showWarning(this@GoogleHomeServiceActivity, R.string.warning_server_error)
                    ApiErrorCode.INVALID_USER_ID,
                    ApiErrorCode.INVALID_REFRESH_TOKEN,
                    ApiErrorCode.NO_LOGIN_INFO ->
                        showLoginExpiredWarning()
                    else -> {
                        // A missing status counts as 0, so 503 shows the server warning, while 404
                        // or no status shows the network error.
                        if ((mappedError?.statusCode ?: 0) >= 500)
                            AppUtils.showWarning(this@GoogleHomeServiceActivity, R.string.warning_server_error)
                        else
                            showNetworkError()
                    }
                }
            } else if (error is SocketTimeoutException) {
                // Timeouts and unknown hosts get network messages; any other exception type gets
                // the internal error warning.
                showNetworkTimeout()
            } else if (error is UnknownHostException) {
                showNetworkError()
            } else {
                AppUtils.showWarning(this@GoogleHomeServiceActivity, R.string.warning_internal_error)
            }
        }, onComplete = {
            dialog.dismiss()
        })

        disposables.add(subscription)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = GoogleHomeServiceBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Get the target device.
        intent.getStringExtra("INTENT.INTENT_DEVICE_ID")?.let {
            DeviceSessionManager.getInstance().findDeviceRefById(it)?.let { device ->
                viewModel.setDevice(device)
            }
        }

        toolbar = binding.toolbar
        toolbar.setDelegate(this)

        googleHomeSwitch = binding.googleHomeSwitch
        // The initial state is set before the listener is attached, so it does not trigger
        // onCheckedChanged.
        googleHomeSwitch.setChecked(viewModel.isGoogleHomeEnabled);
        googleHomeSwitch.setOnCheckedChangeListener(this)
    }

    /**
     * Releases the presenter and disposes subscriptions, so a pending request no longer reaches
     * the dialog or the switch.
     */
    override fun onDestroy() {
        super.onDestroy()

        viewModel.release()
        disposables.dispose()
    }
}
