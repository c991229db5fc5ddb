/*
 * Decides at start-up whether the user goes to the device center or to the login screen, by
 * running TokenRefresher.autoLogin and routing on its result. onCreate initializes the app, gets
 * the view model and, on Android 12 and later, holds back every frame until navigated becomes
 * true. onStart begins an attempt and onStop clears any pending one, so a result is never handled
 * while the activity is stopped. Both navigation helpers set navigated, start the next activity
 * and finish this one. onDestroy disposes the subscriptions and releases the view model.
 */
package com.dorrinia.android.robohome.views.launch

import activity.BaseActivity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import androidx.lifecycle.ViewModelProvider
import retrofit2.HttpException as ApiException
import app.auth.TokenRefresher
import com.dorrinia.android.robohome.BaseApplication
import com.dorrinia.android.robohome.views.center.DeviceCenterActivity
import com.dorrinia.android.robohome.views.login.LoginActivity
import app.config.AppConfig
import app.config.DefaultAppInitializer
import app.binding.LaunchBinding
import app.api.ApiErrorCode
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import app.logging.Logger
import app.shortcut.ShortcutRegistry
import app.state.UserManager
import app.alexa.AppConfigUtil
import app.alexa.ErrorMapper
import java.lang.ref.WeakReference

/**
 * Launch Activity of RoboHome
 *
 */
class LaunchActivity : BaseActivity() {

    /**
     * Holds the autoLogin subscription. It is cleared in onStop so the next onStart can subscribe
     * again, and disposed for good in onDestroy.
     */
    private val disposables = CompositeDisposable()
    private lateinit var viewModel: TokenRefresher
    /**
     * Only the two navigation helpers set this. The pre-draw listener reads it to decide when the
     * first frame may be drawn.
     */
    private var navigated = false

    private fun goToDeviceCenter() {
        // The flag is set before the next activity starts, so the frames held back by the pre-draw
        // listener are released.
        navigated = true
        startActivity(Intent(this, DeviceCenterActivity::class.java))
        finish()
    }

    /**
     * A null showRelogin is sent as false. True makes LoginActivity show the login-expired toast.
     */
    private fun goToLogin(showRelogin: Boolean?) {
        navigated = true
        startActivity(Intent(this, LoginActivity::class.java).also {
            it.putExtra(
                "com.dorrinia.android.robohome.intent.login_activity.show_relogin_prompt",
                showRelogin ?: false
            )
        })
        finish()
    }

    /**
     * Tries to log in with the stored session.
     * On success, or on an error that is not an authorization failure, the device
     * center activity is started. Otherwise the login activity is started, with a
     * re-login prompt when the server rejected the session.
     *
     */
    private fun autoLogin() {
        // The subscriber holds the activity only weakly. If the activity has been collected by the
        // time a result arrives, get() returns null and no navigation happens.
        val weakThis = WeakReference(this)
        disposables.add(
            viewModel
                .autoLogin()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {
                        Logger.e(it, "auto login fail")
                        when {
                            // A NullPointerException from the attempt goes to login without the
                            // re-login prompt.
                            it is NullPointerException -> {
                                weakThis.get()?.goToLogin(false)
                            }
                            it is ApiException -> {
                                // If ErrorMapper yields null, or any code other than the three
                                // below, the else branch is taken and the user goes to the device
                                // center.
                                val errorCode = ErrorMapper.map(it)?.code
                                when (errorCode) {
                                    // The server rejected the stored session
                                    ApiErrorCode.UNAUTHORIZED,
                                    ApiErrorCode.FORBIDDEN,
                                    ApiErrorCode.INVALID_REFRESH_TOKEN -> {
                                        weakThis.get()?.goToLogin(true)
                                    }
                                    else -> {
                                        weakThis.get()?.goToDeviceCenter()
                                    }
                                }
                            }
                            else -> {
                                // For any other failure, a refresh token still held by
                                // UserManager.secondaryUser is taken as enough to enter the device
                                // center. Without a token, login opens without the prompt.
                                if (UserManager.secondaryUser.refreshToken != null) {
                                    weakThis.get()?.goToDeviceCenter()
                                } else {
                                    weakThis.get()?.goToLogin(false)
                                }
                            }
                        }
                    },
                    onComplete = {
                        Logger.d("auto login success")
                        weakThis.get()?.goToDeviceCenter()
                    }
                )
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LaunchBinding.inflate(layoutInflater).let {
            setContentView(it.root)
            DefaultAppInitializer.initialize()
            viewModel = ViewModelProvider(this).get(TokenRefresher::class.java)
            // Service and error-reporting setup runs here only when isGoogle is set or no
            // agreement is pending.
            if (AppConfig.instance.isGoogle || !AppConfigUtil.instance.isAgreementPending()) {
                DefaultAppInitializer.initializeServices(BaseApplication.instance)
                DefaultAppInitializer.initializeErrorReporting(BaseApplication.instance)
            }
            // Hold back drawing until we have decided to go to the login page or
            // to the device center page.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Returning false from onPreDraw cancels that frame. Once navigated is true, the
                // listener removes itself and returns true, so drawing resumes. Below Android 12
                // nothing is held back.
                val content: View = findViewById(android.R.id.content)!!
                content.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        return if (navigated) {
                            content.viewTreeObserver.removeOnPreDrawListener(this)
                            true
                        } else {
                            false
                        }
                    }
                })
            }

            // The shortcut key comes from the launching intent. Without that extra, nothing is
            // registered.
            intent.getStringExtra("ai.lambot.android.vacuum.shortcuts.intent.extra.key")?.let { key ->
                ShortcutRegistry.register(key)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // dispose is final: anything added afterwards is disposed at once. That is acceptable only
        // because the activity is ending.
        if (!disposables.isDisposed) {
            disposables.dispose()
        }
        viewModel.release()
    }

    override fun onStart() {
        super.onStart()
        // Fullscreen is used only below Android 12, where no pre-draw hold is installed. onStop
        // clears the flag again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // Open full screen view
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
        // Each onStart starts a new attempt. A pending attempt is cancelled in onStop.
        autoLogin()
    }

    override fun onStop() {
        super.onStop()
        // clear, unlike dispose, cancels the running attempt but keeps the container usable for
        // the autoLogin call in the next onStart.
        disposables.clear()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // Clear full screen view to bring back status bar and navigation bar
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }
}
