/*
 * Base for the app's screens: it applies the language manager's context wrapping and reports every
 * lifecycle step to ActivityStack.instance. onCreate/onDestroy add and remove the activity from
 * the stack's list, and onStart/onStop drive its foreground counter, each after the superclass
 * call. The warning methods show dialogs through AppUtils. The revoked-access and trial-expired
 * dialogs are skipped on the login, register, reset-password and launch screens, and when
 * confirmed they close every screen except DeviceCenterActivity. When the login-expired dialog is
 * confirmed, it clears user state and connections and restarts at LoginActivity.
 */
package activity

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.app.BaseContextWrappingDelegate
import app.config.LanguageManager
import app.device.DeviceSessionManager
import app.device.MqttBrokerManager
import app.feedback.AppUtils
import app.shortcut.ShortcutManager
import app.state.UserManager
import com.dorrinia.android.robohome.views.center.DeviceCenterActivity
import com.dorrinia.android.robohome.views.launch.LaunchActivity
import com.dorrinia.android.robohome.views.login.LoginActivity
import com.dorrinia.android.robohome.views.register.RegisterActivity
import com.dorrinia.android.robohome.views.resetpwd.ResetPwdActivity
import com.tesla.android.vacuum.goog.R
import push.PushManagerImpl

abstract class BaseActivity : AppCompatActivity() {

    override fun createConfigurationContext(overrideConfig: Configuration): Context {
        val ctx = super.createConfigurationContext(overrideConfig)
        // Every configuration context this activity creates goes through LanguageManager's
        // wrapContext, so resources loaded from it follow the language it applies.
        return LanguageManager.getInstance(ctx).wrapContext(ctx)
    }

    private var delegate: AppCompatDelegate? = null

    /**
     * Wraps the default delegate once and returns that same object on every later call, so the
     * activity keeps a single delegate.
     */
    override fun getDelegate(): AppCompatDelegate {
        if (delegate != null) {
            return delegate!!
        }
        delegate = BaseContextWrappingDelegate(super.getDelegate())
        return delegate!!
    }

    private fun onRevokedConfirmed(
        di: DialogInterface,
        i: Int
    ) {
        finishDeviceCenter()
    }

    fun finishDeviceCenter() {
        val activityStack = ActivityStack.instance
        // If no DeviceCenterActivity is in the stack, nothing is finished; otherwise the first one
        // found survives, and the calling screen is finished as well.
        val findActivity = activityStack.findActivity(DeviceCenterActivity::class)
        if (findActivity != null) {
            activityStack.finishOthers(findActivity)
        }
    }

    fun showDeviceOwnerRevokedWarning() {
        // The empty branch shows no dialog on these pre-login screens.
        when (this) {
            is LoginActivity, is RegisterActivity, is ResetPwdActivity, is LaunchActivity -> {
            }
            else -> {
                AppUtils.showAlertDialog(this,
                    R.string.warning_device_owner_revoked_access_permission,
                    this::onRevokedConfirmed)
            }
        }
    }

    private fun onTrialExpiredConfirmed(
        di: DialogInterface,
        i: Int
    ) {
        finishDeviceCenter()
    }

    fun showTrialExpiredWarning() {
        when (this) {
            is LoginActivity, is RegisterActivity, is ResetPwdActivity, is LaunchActivity -> {
            }
            else -> {
                AppUtils.showAlertDialog(this,
                    R.string.activity_random_try_warning_trial_expired,
                    this::onTrialExpiredConfirmed)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityStack.instance.pushActivity(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityStack.instance.removeActivity(this)
    }

    override fun onStart() {
        super.onStart()
        ActivityStack.instance.onActivityStarted(this)
    }

    override fun onStop() {
        super.onStop()
        ActivityStack.instance.onActivityStopped(this)
    }

    fun showNetworkError() {
        AppUtils.showWarning(this, R.string.warning_network_error)
    }

    fun showNetworkTimeout() {
        AppUtils.showWarning(this, R.string.warning_network_timeout)
    }

    private fun onLoginExpiredConfirmed(
        di: DialogInterface,
        i: Int
    ) {
        // Clears shortcuts, push registration, both users and all connections, then keeps only
        // this activity in the stack. Unlike ActivityStack.logout, it also unregisters push and
        // starts LoginActivity without the relogin-prompt extra.
        ShortcutManager.removeAllShortcuts()

        PushManagerImpl.unregister()

        UserManager.Instances.apply {
            UserManager.secondaryUser.reset()
            UserManager.primaryUser.reset()
        }

        DeviceSessionManager.instance.disconnectAll()
        MqttBrokerManager.disconnectAll()

        ActivityStack.instance.finishOthers(this)

        startActivity(Intent(this, LoginActivity::class.java))
        // Finishes only after LoginActivity has been started, so the task is not left empty.
        this.finish()
    }

    fun showLoginExpiredWarning() {
        AppUtils.showAlertDialog(this,
            R.string.warning_login_expired,
            this::onLoginExpiredConfirmed)
    }

    companion object
}
