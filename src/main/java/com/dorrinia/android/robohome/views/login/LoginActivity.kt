/*
 * Hosts the login screen: a LoginFragment in R.id.login_root, which is swapped with an
 * ActivateEmailFragment when activation must be resent. Callbacks from the fragments lead to the
 * device center, registration or password reset. On creation it shows a login-expired toast when
 * the starting intent asks for it, and it reuses a restored LoginFragment after recreation. On
 * resume, when isDomestic is set and an update check is due, a hidden UpdateInstaller is created.
 * The ReadyListener callback onReady then handles the storage permission, and request code 20
 * links the permission result back so the installer is dismissed once access is granted.
 */
package com.dorrinia.android.robohome.views.login

import app.account2.LoginFragment
import app.account2.AccountRepository as LoginViewModel
import activity.BaseActivity
import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.dorrinia.android.robohome.views.center.DeviceCenterActivity
import com.dorrinia.android.robohome.views.register.RegisterActivity
import com.dorrinia.android.robohome.views.resetpwd.ResetPwdActivity
import com.tesla.android.vacuum.goog.R
import app.config.ActivityCallbacks
import app.config.AppConfig
import app.config.ReadyListener
import app.config.UpdateInstaller
import app.binding.LoginBinding
import app.feedback.AppUtils
import register.ActivateEmailFragment
import java.lang.ref.WeakReference

class LoginActivity : BaseActivity(),
    ReadyListener,
    ActivateEmailFragment.EmailPromptRegisterInterface, LoginFragment.ILoginInterface {

    /**
     * An AccountRepository used as the view model. It supplies pendingEmail and currentUser as
     * arguments for the activation fragment.
     */
    private lateinit var viewModel: LoginViewModel

    /**
     * Created on the first switch to activation and reused after that. It is set back to null each
     * time the activation fragment is removed.
     */
    private var verifyFragment: ActivateEmailFragment? = null

    /**
     * Set in onCreate, either to the restored instance or to a new one. It is shown again when the
     * activation fragment leaves.
     */
    private var loginFragment: LoginFragment? = null

    /**
     * Stays null until onResume creates an UpdateInstaller. Every use is null-safe, so the update
     * calls do nothing when no check was due.
     */
    private var updateController: ActivityCallbacks? = null

    companion object {

    }

    override fun onReady() {
        val permissions = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        // Only WRITE_EXTERNAL_STORAGE is checked. When it is already granted, the update
        // controller is dismissed at once.
        val code = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (code != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, a dialog comes first: OK requests the permission
            // and Cancel only shows a toast. Otherwise the permission is requested directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AppUtils.showOkCancelDialog(
                    this,
                    R.string.activity_share_warning_storage_permission,
                    { _, _ ->
                        ActivityCompat.requestPermissions(this, permissions, 20)
                    },
                    { _, _ ->
                        AppUtils.showToast(this, R.string.setting_open_storage_permission)
                    }
                )
            } else {
                ActivityCompat.requestPermissions(this, permissions, 20)
            }
        } else {
            updateController?.dismiss()
        }
    }

    /**
     * Switch from LoginFragment to ActivateEmailFragment and vice versa.
     */
    override fun resendActivation(from: Fragment) {
        // The type of from decides the direction. A LoginFragment is hidden and the activation
        // fragment is added over it. Any other fragment is removed, and the login fragment is
        // shown again.
        val transaction = supportFragmentManager.beginTransaction()
        if (from is LoginFragment) {
            transaction.setCustomAnimations(
                R.anim.fragment_from_right,
                R.anim.fragment_leave_to_left
            )
            transaction.hide(from)
            // The arguments are replaced on every switch, filled with the pending email and the
            // current user's account and password.
            val fromFragment = verifyFragment ?: ActivateEmailFragment().also {
                verifyFragment = it
            }
            fromFragment.arguments = Bundle().also {
                it.putString(
                    "email",
                    viewModel.pendingEmail
                )
                it.putString(
                    "username",
                    viewModel.currentUser.account
                )
                it.putString(
                    "password",
                    viewModel.currentUser.password
                )
            }
            // Added rather than replaced, so the hidden login fragment stays in the manager with
            // its state.
            transaction.add(R.id.login_root, fromFragment)
        } else {
            transaction.setCustomAnimations(
                R.anim.fragment_from_left,
                R.anim.fragment_leave_to_right
            )
            // Falls back to the passed fragment when verifyFragment is not set, as after recreation.
            transaction.remove(verifyFragment ?: from)
            // Clearing it makes the next switch create a new ActivateEmailFragment.
            verifyFragment = null
            loginFragment?.let {
                transaction.show(it)
            }
        }
        transaction.commit()
    }

    override fun onLoginSuccess() {
        startActivity(Intent(this, DeviceCenterActivity::class.java))
        finish()
    }

    override fun onBackPressed() {
        // findFragmentById returns the most recently added fragment in the container. Back while
        // activation is on top therefore returns to login instead of leaving the activity.
        when (val fragment = supportFragmentManager.findFragmentById(R.id.login_root)) {
            is ActivateEmailFragment -> resendActivation(fragment)
            else -> {
                super.onBackPressed()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LoginBinding.inflate(layoutInflater).let {
            setContentView(it.root)
            viewModel = ViewModelProvider(this).get(LoginViewModel::class.java)
            // LaunchActivity sets this extra to true when the server rejected the stored session.
            if (intent.getBooleanExtra(
                    "com.dorrinia.android.robohome.intent.login_activity.show_relogin_prompt",
                    false
                )
            ) {
                AppUtils.showToast(this, R.string.activity_login_warning_login_expired)
            }

            // After recreation the fragment manager has already restored the LoginFragment, so it
            // is looked up rather than added a second time. On a fresh start savedInstanceState is
            // null and a new fragment is added.
            val restored = savedInstanceState?.let {
                supportFragmentManager.fragments.filterIsInstance<LoginFragment>().firstOrNull()
            }
            val loginFragment = (restored ?: LoginFragment()).also { this.loginFragment = it }
            if (restored == null) {
                supportFragmentManager.beginTransaction().let { transaction ->
                    transaction.add(R.id.login_root, loginFragment)
                    transaction.commit()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        updateController?.refresh()
        viewModel.release()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            val action = intent.action
            // Only the package-installed action is passed to the update controller; any other
            // intent is ignored.
            if (action == "com.dorrinia.slamware.client.package_installed_action") {
                updateController?.handleIntent(intent)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Code 20 matches the request made in onReady. Empty grantResults, which happens when the
        // request is interrupted, counts as a denial and shows the toast.
        if (requestCode == 20) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                updateController?.dismiss()
            } else {
                AppUtils.showToast(this, R.string.setting_open_storage_permission)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume where the check is due, so a new hidden installer replaces any
        // earlier one.
        if (AppConfig.instance.isDomestic() &&
            UpdateInstaller.isUpdateCheckDue(this)
        ) {
            updateController = UpdateInstaller(this, WeakReference(this)).also {
                it.setVisible(false)
            }
        }
    }

    /**
     * Acts only while the activation fragment is on top, and then switches back to login.
     */
    override fun dismissPrompt() {
        (supportFragmentManager.findFragmentById(R.id.login_root) as? ActivateEmailFragment)?.let { fragment ->
            resendActivation(fragment)
        }
    }

    override fun onResetPassword() {
        startActivity(Intent(this, ResetPwdActivity::class.java))
    }

    override fun onRegister() {
        startActivity(Intent(this, RegisterActivity::class.java))
    }

    override fun onNetworkUnavailable() {
        showNetworkError()
    }
}
