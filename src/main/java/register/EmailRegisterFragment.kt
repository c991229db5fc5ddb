/*
 * Runs the email sign-up screen: it reads an email, a password and its confirmation, validates
 * them locally, then asks the shared AccountRepository whether the email already has an account.
 * If it does, a follow-up account check either reports that the account already exists or offers
 * to resend an activation email. If it does not, the user is registered and shown a prompt.
 * Navigation and results go through the host activity's IEmailRegisterInterface, which is held
 * weakly. Every Rx subscription joins one CompositeDisposable, which is cleared when the view is
 * destroyed.
 */
package register

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.alexa.ErrorMapper
import app.binding.EmailRegisterFragmentBinding
import app.config.AppConfig
import app.feedback.AppUtils
import app.ui.ProgressDialog
import app.logging.Logger
import com.tesla.android.vacuum.goog.R
import java.lang.ref.WeakReference
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import app.api.ApiErrorCode
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import retrofit2.HttpException as ApiException

/**
 * The host activity must implement IEmailRegisterInterface, and onAttach enforces this. The view
 * model is fetched at activity scope, so other fragments of the same activity see the same
 * instance.
 */
class EmailRegisterFragment : Fragment() {

    private lateinit var editEmail: EditText
    private lateinit var editPassword: EditText
    private lateinit var editConfirmPassword: EditText
    private lateinit var eyeImagePassword: ImageView
    private lateinit var eyeImagePasswordConfirm: ImageView
    private lateinit var checkBox: CheckBox
    private lateinit var buttonSignUp: Button
    /**
     * Built anew on each registration attempt. Every result and error callback dismisses it
     * through a safe call, so a null dialog is simply skipped.
     */
    private var loadingDialog: ProgressDialog? = null
    /**
     * Both visibility flags start false to match the masked fields, and each eye tap flips exactly
     * one of them.
     */
    private var passwordVisible = false
    private var confirmPasswordVisible = false
    private lateinit var viewModel: AccountRepository
    private val compositeDisposable = CompositeDisposable()
    private var pendingRequest: Disposable? = null
    /**
     * Weak so the fragment does not keep the activity alive. Each call goes through get()?., so it
     * quietly does nothing once the host is collected.
     */
    private lateinit var emailRegisterInterface: WeakReference<IEmailRegisterInterface>

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            emailRegisterInterface = WeakReference(activity as IEmailRegisterInterface)
        } catch (e: ClassCastException) {
            // Rethrows the failed cast with a message naming the activity, so a host missing the
            // interface fails at attach time rather than on first use.
            throw ClassCastException(activity.toString() + " must implement EmailRegisterInterface")
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to requireActivity(), not to this fragment, so state in the repository outlives
        // this fragment's view.
        viewModel = ViewModelProvider(requireActivity()).get(AccountRepository::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned root itself.
        val binding = EmailRegisterFragmentBinding.inflate(inflater, container, false)
        editEmail = binding.emailInput
        editPassword = binding.passwordInput
        editConfirmPassword = binding.confirmPasswordInput
        eyeImagePassword = binding.passwordEye
        eyeImagePasswordConfirm = binding.passwordEyeConfirm
        checkBox = binding.agreeCheckBox
        buttonSignUp = binding.registerButton

        // Both eye icons share togglePasswordVisibility, which tells them apart by view id.
        eyeImagePassword.setOnClickListener {
            togglePasswordVisibility(it)
        }
        eyeImagePasswordConfirm.setOnClickListener {
            togglePasswordVisibility(it)
        }
        buttonSignUp.setOnClickListener {
            attemptRegister(it as Button)
        }
        binding.loginLayout.setOnClickListener {
            requestBack()
        }
        binding.userTermText.setOnClickListener {
            openUserTerm()
        }
        binding.privacyPolicyText.setOnClickListener {
            openPrivacyPolicy()
        }
        // If any one of the three config flags is set, the user-terms link and its joining "and"
        // text are hidden, while the privacy-policy link stays.
        if (AppConfig.getInstance().omitsUserTerms
                || AppConfig.getInstance().skipsUserTerms
                || AppConfig.getInstance().hidesUserTerms) {
            binding.userTermText.visibility = View.GONE
            binding.andText.visibility = View.GONE
        }

        // A tap on the background root hides the keyboard, since taps inside the EditTexts are
        // consumed by those fields.
        binding.root.setOnClickListener {
            // hide keyboard when touch view is not child of editText
            AppUtils.hideKeyboard(requireActivity(), it)
        }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear() disposes current subscriptions but leaves the composite usable, so a recreated
        // view can add new ones. dispose() would make later add() calls dispose them at once.
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.clear()
            if (pendingRequest != null) {
                pendingRequest!!.dispose()
            }
        }

    }

    private fun requestBack() {
        emailRegisterInterface.get()?.onRequestBack()
    }

    private fun openPrivacyPolicy() {
        // The key string is passed to the host unchanged. The two links differ only in the key
        // they send.
        emailRegisterInterface.get()?.openWebPage("user_term_activity_type_privacy_policy")
    }

    private fun openUserTerm() {
        emailRegisterInterface.get()?.openWebPage("user_term_activity_type_user_term")
    }

    /**
     * The drawables load only while a context is attached. Without one, the eye background is set
     * to null in either state.
     */
    private fun togglePasswordVisibility(view: View) {
        val context = context
        var openImage: Drawable? = null
        var closeImage: Drawable? = null
        if (context != null) {
            openImage = ContextCompat.getDrawable(context, R.mipmap.activity_register_eye_opened)
            closeImage = ContextCompat.getDrawable(context, R.mipmap.activity_register_eye_closed)
        }
        // An id matching neither eye falls through to the empty branch, so nothing changes.
        when (view.id) {
            R.id.email_password_eye -> {
                passwordVisible = !passwordVisible
                eyeImagePassword.background = if (passwordVisible) openImage else closeImage
                if (passwordVisible) {
                    // HideReturnsTransformationMethod shows the password as plain text, and
                    // PasswordTransformationMethod masks it again.
                    editPassword.transformationMethod = HideReturnsTransformationMethod.getInstance()
                } else {
                    editPassword.transformationMethod = PasswordTransformationMethod.getInstance()
                }
                // Moves the cursor to the end of the text after the transformation is swapped, so
                // typing continues from the end.
                editPassword.setSelection(editPassword.text.length)
            }
            R.id.email_password_eye_confirm -> {
                confirmPasswordVisible = !confirmPasswordVisible
                eyeImagePasswordConfirm.background = if (confirmPasswordVisible) openImage else closeImage
                if (confirmPasswordVisible) {
                    editConfirmPassword.transformationMethod = HideReturnsTransformationMethod.getInstance()
                } else {
                    editConfirmPassword.transformationMethod = PasswordTransformationMethod.getInstance()
                }
                editConfirmPassword.setSelection(editConfirmPassword.text.length)
            }
            else -> {
            }
        }
    }

    /**
     * Checks run in a fixed order and the first failure shows one dialog and returns. For example,
     * an unchecked terms box with an empty email shows only the terms warning.
     */
    private fun attemptRegister(button: Button) {
        if (context == null) {
            return
        }
        AppUtils.hideKeyboard(requireActivity(), button)
        // Store values at the time of the registration attempt.
        val userName = editEmail.text.toString().trim()
        val password = editPassword.text.toString()
        val verifyCode = editConfirmPassword.text.toString()

        if (!checkBox.isChecked) {
            AppUtils.showAlertDialog(requireActivity(), R.string.fragment_register_warning_not_click_term_privacy)
            return
        }

        if (userName.isBlank()) {
            AppUtils.showAlertDialog(requireContext(), R.string.fragment_register_warning_invalid_email)
            return
        }

        // A blank password or blank confirmation reuses the length-limit message rather than a
        // separate one.
        if (password.isBlank() || verifyCode.isBlank()) {
            AppUtils.showAlertDialog(requireContext(), R.string.fragment_reset_pwd_warning_password_length_limit)
            return
        }

        if (password != verifyCode) {
            AppUtils.showAlertDialog(requireActivity(), R.string.fragment_reset_pwd_warning_password_not_match,
                    DialogInterface.OnClickListener { _, _ ->  })
            return
        }

        // check email address is valid
        if (!AppUtils.isValidEmail(userName)) {
            AppUtils.showAlertDialog(requireContext(), R.string.fragment_register_warning_invalid_email)
            return
        }
        // The accepted length is 6 to 20 characters inclusive: 5 is rejected, 6 and 20 pass, 21 is
        // rejected.
        if (TextUtils.isEmpty(password) || password.length < 6 || password.length > 20) {
            AppUtils.showAlertDialog(requireActivity(), R.string.fragment_reset_pwd_warning_password_length_limit)
            return
        }
        loadingDialog = ProgressDialog.Builder(requireContext())
                .setMessage(R.string.warning_loading)
                .create()

        // Defined here but run only from the "email not activated" dialog inside checkEnable. On
        // success the host receives this fragment through onRegisterSuccess. On failure the code
        // only logs and dismisses the dialog.
        val sendEmail = {
            val disposable = viewModel.sendActivationEmail(userName)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ _ ->
                        loadingDialog?.dismiss()
                        emailRegisterInterface.get()?.onRegisterSuccess(this@EmailRegisterFragment)
                    },
                            { _ ->
                                Logger.error("send email failed")
                                loadingDialog?.dismiss()
                            }
                    )
            compositeDisposable.add(disposable)
        }
        // Re-reads the password field when invoked instead of using the captured value, and passes
        // userName as both the first and third argument. Success shows a prompt whose OK button
        // reports onRegisterSuccess to the host.
        val register = {
            val disposable = viewModel.registerUser(userName, editPassword.text.toString(), userName)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ _ ->
                        loadingDialog?.dismiss()
                        AppUtils.showAlertDialog(requireContext(),
                                R.string.fragment_register_email_prompt_tip,
                                DialogInterface.OnClickListener { _, _ ->
                                    emailRegisterInterface.get()
                                            ?.onRegisterSuccess(this@EmailRegisterFragment)
                                })
                    }) { throwable ->
                        loadingDialog?.dismiss()
                        if (throwable is ApiException) {
                            val apiError = ErrorMapper.map(throwable)
                            var errorMsg = apiError?.message
                            // If the mapper yields no error, or one with a null or empty message,
                            // the generic server-error string is shown instead.
                            if (errorMsg == null || errorMsg.length == 0) {
                                errorMsg = resources.getString(R.string.warning_server_error)
                            }
                            AlertDialog.Builder(requireContext())
                                    .setMessage(errorMsg)
                                    .setPositiveButton(android.R.string.ok) { _, _ -> }
                                    .show()
                        } else if (throwable is ConnectException) {
                            // In this error path a ConnectException gets the timeout message, and
                            // any other non-HTTP failure gets the generic network error.
                            AppUtils.showAlertDialog(requireContext(), R.string.warning_network_timeout)
                        } else {
                            AppUtils.showAlertDialog(requireContext(), R.string.warning_network_error,
                                    DialogInterface.OnClickListener { _, _ -> })
                        }
                    }
            compositeDisposable.add(disposable)
        }
        // Runs only when the email already exists. If checkAccount returns true, the "already
        // exists" dialog sends the user back. If it returns false, the "not activated" dialog's
        // button triggers sendEmail.
        val checkEnable = {
            val disposable = viewModel.checkAccount(userName)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ bindNow ->
                        loadingDialog?.dismiss()
                        if (bindNow) {
                            AppUtils.showAlertDialog(requireContext(), R.string.warning_account_already_exist,
                                    DialogInterface.OnClickListener { _, _ ->
                                        emailRegisterInterface.get()?.onRequestBack()
                                    })
                        } else {
                            AppUtils.showAlertDialog(requireContext(), R.string.activity_login_warning_email_not_activated,
                                    DialogInterface.OnClickListener { _, _ -> sendEmail()})
                        }
                    }, { throwable ->
                        loadingDialog?.dismiss()
                        if (throwable is ApiException) {
                            val exception = ErrorMapper.map(throwable)
                            // The two listed codes get the verify-code message. Otherwise a status
                            // of 500 or above gets the server error, so 503 shows server error
                            // while 404 falls to the network error.
                            if (exception?.code === ApiErrorCode.FAILED_TO_SEND_SMS
                                    || exception?.code === ApiErrorCode.VERIFY_SEND_MOST) {
                                AppUtils.showAlertDialog(requireContext(), R.string.warning_verify_code_request_failed)
                            } else if (exception != null && exception.statusCode >= 500) {
                                AppUtils.showAlertDialog(requireContext(), R.string.warning_server_error)
                            } else {
                                AppUtils.showAlertDialog(requireContext(), R.string.warning_network_error)
                            }
                        } else if (throwable is ConnectException) {
                            AppUtils.showAlertDialog(requireContext(), R.string.warning_network_timeout)
                        } else {
                            AppUtils.showAlertDialog(requireContext(), R.string.warning_network_error)
                        }
                    })
            compositeDisposable.add(disposable)
        }
        // an existing account is checked for activation, otherwise a new one is registered
        val subscribe = viewModel.isAccountAvailable(editEmail.text.toString().trim())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ isExist ->
                    onCheckUserResult(checkEnable, register, isExist)
                }) { throwable -> onCheckUserError(throwable) }
        // Only the existence check starts at once. The other requests are chained from its
        // callbacks and each adds its own disposable to the same composite.
        compositeDisposable.add(subscribe)
    }

    /**
     * Handles failures of the existence check only. SocketTimeoutException and ConnectException
     * both show the timeout message, UnknownHostException shows the network error, and anything
     * else shows the internal error.
     */
    private fun onCheckUserError(e: Throwable) {
        loadingDialog?.dismiss()
        if (e is SocketTimeoutException) {
            AppUtils.showAlertDialog(requireContext(), R.string.warning_network_timeout)
        } else if (e is UnknownHostException) {
            AppUtils.showAlertDialog(requireContext(), R.string.warning_network_error)
        } else if (e is ConnectException) {
            AppUtils.showAlertDialog(requireContext(), R.string.warning_network_timeout)
        } else {
            AppUtils.showAlertDialog(requireContext(), R.string.warning_internal_error)
        }
    }

    /**
     * The lambdas are typed () -> Boolean because their last expression is
     * compositeDisposable.add, whose result is ignored here. A true isExist runs checkEnable, and
     * false runs register.
     */
    private fun onCheckUserResult(checkEnable: () -> Boolean, register: () -> Boolean, isExist: Boolean) {
        if (isExist) {
            checkEnable()
        } else {
            register()
        }
    }

    /**
     * Callbacks the host activity supplies: going back to login, finishing after registration or
     * activation mail, and opening a page by key.
     */
    interface IEmailRegisterInterface {
        fun onRequestBack()

        fun onRegisterSuccess(fragment: Fragment)

        fun openWebPage(activityType:String)
    }
}
