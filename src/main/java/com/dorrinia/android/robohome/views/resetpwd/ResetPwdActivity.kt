/*
 * Walks the user through a two-step password reset inside reset_pwd_root: a
 * ResetPwdSendCodeFragment first, then a ResetPwdConfirmPwdFragment once onResetCodeSent reports
 * that the code went out. Going forward hides the send-code fragment and adds the confirm
 * fragment; popFragment reverses this by removing the confirm fragment and showing the send-code
 * one again. The fragment back callback, the title bar BACK action and system back all pop when
 * the confirm fragment is current, and the title bar and system back otherwise finish. A finished
 * reset resets both stored users in UserManager and returns to LoginActivity.
 */
package com.dorrinia.android.robohome.views.resetpwd

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import activity.BaseActivity
import app.binding.ActivityResetPwdBinding
import app.ui.TitleBarListener
import app.ui.TitleBarPart
import com.dorrinia.android.robohome.views.controls.CenterToolbar
import com.dorrinia.android.robohome.views.login.LoginActivity
import com.tesla.android.vacuum.goog.R
import app.state.UserManager
import app.account3.ForgotPasswordModel
import app.account3.ResetPwdConfirmPwdFragment
import app.account3.ResetPwdSendCodeFragment

/**
 * Resets user password.
 */
class ResetPwdActivity : BaseActivity(), TitleBarListener
        , ResetPwdConfirmPwdFragment.ResetPwdInterface
        , ResetPwdSendCodeFragment.ResetPwdSendCodeFragmentInterface {
    private lateinit var toolbar: CenterToolbar
    private lateinit var resetPwdSendCodeFragment: ResetPwdSendCodeFragment
    private var resetPwdFragment: ResetPwdConfirmPwdFragment? = null
    private lateinit var viewModel: ForgotPasswordModel
    // Slides back by removing the confirm fragment and clearing resetPwdFragment, so the next
    // onResetCodeSent creates a new one.
    private fun popFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations( R.anim.fragment_from_left, R.anim.fragment_leave_to_right)
        transaction.remove(fragment)
        resetPwdFragment = null
        transaction.show(resetPwdSendCodeFragment)
        transaction.commit()
    }
    override fun onResetCodeSent() {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.hide(resetPwdSendCodeFragment)
        if (resetPwdFragment == null) {
            resetPwdFragment = ResetPwdConfirmPwdFragment()
        }
        transaction.add(R.id.reset_pwd_root, resetPwdFragment!!)
        transaction.commit()
    }
    // Fragment-side back request: unlike the title bar and system back, it does nothing when the
    // send-code fragment is current.
    override fun onBack() {
        supportFragmentManager.findFragmentById(R.id.reset_pwd_root)?.let { fragment ->
            when(fragment) {
                is ResetPwdConfirmPwdFragment->{
                    popFragment(fragment)
                }
                else->{}
            }
        }
    }
    override fun onTitleBarAction(element: TitleBarPart) {
        when(element) {
            TitleBarPart.BACK->{
                // A null result from findFragmentById is not a ResetPwdConfirmPwdFragment, so it
                // finishes the activity.
                supportFragmentManager.findFragmentById(R.id.reset_pwd_root).let { fragment ->
                    when(fragment) {
                        is ResetPwdConfirmPwdFragment->{
                            popFragment(fragment)
                        }else->finish()
                    }
                }
            } else-> {// do nothing
            }
        }
    }
    override fun onPasswordReset() {
        UserManager.Instances.secondaryUser.reset()
        UserManager.Instances.primaryUser.reset()
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }
    override fun onBackPressed() {
        supportFragmentManager.findFragmentById(R.id.reset_pwd_root).let { fragment ->
            when(fragment) {
                is ResetPwdConfirmPwdFragment-> { popFragment(fragment)
                }
                else-> finish()
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityResetPwdBinding.inflate(layoutInflater)
        setContentView(binding.root)
        toolbar = binding.toolbar
        toolbar.setDelegate(this)
        viewModel = ViewModelProvider(this).get(ForgotPasswordModel::class.java)
        // Both lookups return null on a fresh start because the fragment manager is empty; after
        // recreation they recover the fragments the system re-added.
        resetPwdFragment = supportFragmentManager.fragments.filterIsInstance<ResetPwdConfirmPwdFragment>().firstOrNull()
        val restoredSendCode = supportFragmentManager.fragments.filterIsInstance<ResetPwdSendCodeFragment>().firstOrNull()
        // A new send-code fragment is added only when none was restored, so recreation does not
        // stack a second copy in reset_pwd_root.
        if (restoredSendCode != null) {
            resetPwdSendCodeFragment = restoredSendCode
        } else {
            resetPwdSendCodeFragment = ResetPwdSendCodeFragment()
            val transaction = supportFragmentManager.beginTransaction()
            transaction.add(R.id.reset_pwd_root, resetPwdSendCodeFragment)
            transaction.commit()
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        viewModel.release()
    }
}
