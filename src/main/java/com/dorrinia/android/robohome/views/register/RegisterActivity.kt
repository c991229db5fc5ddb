/*
 * Runs the sign-up screen as a stack of fragments in register_root and routes their callbacks to
 * other screens. onCreate places the first step, a PhoneRegisterFragment when AppConfig reports
 * both domestic and legacy, otherwise an EmailRegisterFragment; after recreation it only picks up
 * the fragments that already exist. onRegisterSuccess moves forward from the email form to
 * ActivateEmailFragment and, when called with any other fragment, moves back to the email form;
 * both back paths reuse it for that backward step. Login callbacks open DeviceCenterActivity and
 * close LoginActivity, while dismissPrompt and onRequestBack return to LoginActivity.
 */
package com.dorrinia.android.robohome.views.register

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import activity.ActivityStack
import activity.BaseActivity
import app.binding.ActivityRegisterBinding
import app.config.AppConfig
import register.AccountRepository
import register.ActivateEmailFragment
import register.EmailRegisterFragment
import register.PhoneRegisterFragment
import app.ui.TitleBarListener
import app.ui.TitleBarPart
import com.dorrinia.android.robohome.views.center.DeviceCenterActivity
import com.dorrinia.android.robohome.views.controls.CenterToolbar
import com.dorrinia.android.robohome.views.login.LoginActivity
import com.dorrinia.android.robohome.views.userTerm.UserTermActivity
import com.tesla.android.vacuum.goog.R
import io.reactivex.disposables.CompositeDisposable

class RegisterActivity: BaseActivity(), TitleBarListener, PhoneRegisterFragment.IPhoneRegisterInterface, EmailRegisterFragment.IEmailRegisterInterface, ActivateEmailFragment.EmailPromptRegisterInterface {

    private lateinit var toolbar: CenterToolbar

    /**
     * References to the fragments this activity has added or restored; each stays null until then
     * and is cleared in onDestroy.
     */
    private var  firstStepFragment : PhoneRegisterFragment? = null
    private var  accountFragment: EmailRegisterFragment? = null
    private var  emailFragment: ActivateEmailFragment? = null

    private lateinit var registerViewModel: AccountRepository
    private val disposables = CompositeDisposable()

    /**
     * Chooses the direction by the caller's type: from EmailRegisterFragment it slides forward,
     * hiding that form and adding an ActivateEmailFragment whose "email" argument is the view
     * model's user email; from any other fragment it slides back, removing the caller and showing
     * accountFragment again if one exists.
     */
    override fun onRegisterSuccess(from: Fragment) {
        val transtion = supportFragmentManager.beginTransaction()
        when (from) {
            is EmailRegisterFragment -> {
                transtion.setCustomAnimations( R.anim.fragment_from_right, R.anim.fragment_leave_to_left)
                transtion.hide(from)
                // An activation fragment is added only when none is tracked, so a repeated success
                // call does not stack a second one.
                if (emailFragment == null) {
                    emailFragment = ActivateEmailFragment().also { newFragment ->
                        val bundle = Bundle()
                        bundle.putString("email", registerViewModel.user.email)
                        newFragment.arguments = bundle
                        transtion.add(R.id.register_root, newFragment)
                    }
                }
            }
            else-> {
                transtion.setCustomAnimations( R.anim.fragment_from_left, R.anim.fragment_leave_to_right)
                transtion.remove(from)
                emailFragment = null
                accountFragment?.let {
                    // 还原 account fragment
                    transtion.show(it)
                }
            }
        }
        transtion.commit()
    }

    override fun onRequestBack() {
        startActivity(Intent(this,  LoginActivity::class.java))
        finish()
    }

    /**
     * Toolbar 的返回操作
     */
    override fun onTitleBarAction(element: TitleBarPart) {
        when(element) {
            TitleBarPart.BACK-> {
                // When the container holds ActivateEmailFragment, back goes to the email form
                // through onRegisterSuccess; any other fragment, or none (null falls to else),
                // closes the activity.
                supportFragmentManager.findFragmentById(R.id.register_root).let {
                    when (it) {
                        is ActivateEmailFragment -> {
                            // 退回到 register emial fragment
                            onRegisterSuccess(it)
                        }
                        else-> finish()
                    }
                }
            }
            else->{
            }
        }
    }

    /**
     * Same route as onPhoneLoginSuccess: opens the device center with the after-sales tip extra,
     * then finishes LoginActivity through ActivityStack and this screen.
     */
    override fun onLoginSuccess() {
        val intent = Intent(this, DeviceCenterActivity::class.java)
        intent.putExtra("AFTER_SALES_PROMPT_TIP", "AFTER_SALES_PROMPT_TIP")
        startActivity(intent)
        ActivityStack.instance.finishActivity(LoginActivity::class.java)
        finish()
    }

    override fun openWebPage(type: String) {
        val intent = Intent(this, UserTermActivity::class.java)
        intent.putExtra("user_term_activity_type", type)
        startActivity(intent)
    }

    override fun onBackPressed() {
        // Mirrors the title bar BACK handling, except that a non-activation fragment falls through
        // to the default back behaviour instead of a direct finish.
        supportFragmentManager.findFragmentById(R.id.register_root).let {
            when(it) {
                is ActivateEmailFragment ->{
                    // 退回到 register emial fragment
                    onRegisterSuccess(it)
                }
                else-> super.onBackPressed()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityRegisterBinding.inflate(layoutInflater)
        setContentView(binding.root)
        toolbar = binding.toolbar
        toolbar.setDelegate(this)
        registerViewModel = ViewModelProvider(this).get(AccountRepository::class.java)
        // After recreation the fragment manager has already re-added the fragments, so only the
        // references are rebuilt; adding new ones here would place duplicates in register_root.
        if (savedInstanceState != null) {
            supportFragmentManager.fragments.forEach {
                when (it) {
                    is PhoneRegisterFragment -> firstStepFragment = it
                    is EmailRegisterFragment -> accountFragment = it
                    is ActivateEmailFragment -> emailFragment = it
                }
            }
        } else if (AppConfig.getInstance().isDomestic() && AppConfig.getInstance().isLegacy) {
            firstStepFragment = PhoneRegisterFragment()
            val transction = supportFragmentManager.beginTransaction()
            transction.add(R.id.register_root, firstStepFragment!!)
            transction.commit()
        } else {
            accountFragment = EmailRegisterFragment()
            val transction = supportFragmentManager.beginTransaction()
            transction.add(R.id.register_root, accountFragment!!)
            transction.commit()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        firstStepFragment = null
        accountFragment = null
        emailFragment = null
        registerViewModel.release()
        if (!disposables.isDisposed) {
            disposables.clear()
        }
    }

    override fun onPhoneLoginSuccess() {
        val intent = Intent(this, DeviceCenterActivity::class.java)
        intent.putExtra("AFTER_SALES_PROMPT_TIP", "AFTER_SALES_PROMPT_TIP")
        startActivity(intent)
        ActivityStack.instance.finishActivity(LoginActivity::class.java)
        finish()
    }

    override fun dismissPrompt() {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    companion object
}
