/*
 * Runs the login screen. It reads an account and password, checks them on the device, asks the
 * activity-scoped AccountRepository whether the account exists, and only then submits the login,
 * turning each failure into an alert or a host callback. Navigation and results go to the host
 * activity through ILoginInterface, which is held weakly and set in onAttach. Every RxJava
 * subscription goes into one CompositeDisposable that is disposed in onDestroy. When the agreement
 * is pending, creating the view first chains a terms dialog into a privacy dialog. Declining
 * either one exits the process, and accepting both sets up third-party login.
 */
package app.account2

import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.alexa.AppConfigUtil
import app.alexa.ErrorMapper
import app.api.ApiErrorCode
import app.binding.FragmentLoginBinding
import app.config.DefaultAppInitializer
import app.config.AppConfig
import app.feedback.AppUtils
import retrofit2.HttpException as ApiException
import app.state.UserManager
import app.ui.ProgressDialog
import app.ui.ScrollableAlertBuilder
import com.dorrinia.android.robohome.BaseApplication
import com.dorrinia.android.robohome.views.login.ThirdPartyLoginWidget
import com.tesla.android.vacuum.goog.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.lang.ref.WeakReference
import java.net.ConnectException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * Login screen: account and password login plus third-party login.
 */
class LoginFragment : Fragment(), View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Implemented by the host activity, and each method has one caller here: the reset and
     * register buttons, a successful login, the button on the email-not-activated alert, and an
     * UnknownHostException from the existence check.
     */
    interface ILoginInterface {
        fun onResetPassword()
        fun resendActivation(theFragment: Fragment)
        fun onLoginSuccess()
        fun onRegister()
        fun onNetworkUnavailable()
    }

    /**
     * Scoped to the activity through ViewModelProvider(requireActivity()) in onCreate, so every
     * fragment of that activity shares it; it is set before onCreateView, so the click handlers
     * can use it.
     */
    private lateinit var viewModel: AccountRepository
    /**
     * Collects the subscriptions from attemptLogin, login and sendVerificationCode; once disposed
     * in onDestroy, any disposable added later is disposed at once by RxJava.
     */
    private val disposables = CompositeDisposable()
    /**
     * Replaced on each login attempt after any dialog still showing is dismissed; the existence,
     * login and resend callbacks all dismiss it.
     */
    private var loadingDialog: ProgressDialog? = null

    // UI components
    private lateinit var editUsername: EditText
    private lateinit var editPassword: EditText
    private lateinit var buttonLogin: Button
    private lateinit var buttonResetPassword: Button
    private lateinit var buttonRegister: Button
    private lateinit var imagePasswordEye: ImageView
    private lateinit var thirdPartyLoginWidget: ThirdPartyLoginWidget

    /**
     * Starts false, so the first tap on the eye icon switches the field to visible text.
     */
    private var passwordVisible = false
    /**
     * Weak, so the fragment does not keep the activity alive; every use goes through get()?. and
     * skips the callback without error once the reference is cleared.
     */
    private lateinit var loginInterface: WeakReference<ILoginInterface>

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host that does not implement ILoginInterface makes this cast throw, so the problem
            // shows up at attach time instead of at the first callback.
            loginInterface = WeakReference(activity as ILoginInterface)
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement EmailRegisterInterface")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Get ViewModel
        viewModel = ViewModelProvider(requireActivity()).get(AccountRepository::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        val binding = FragmentLoginBinding.inflate(inflater, container, false)

        // Setup UI components
        editUsername = binding.usernameEdit
        editPassword = binding.passwordEdit
        buttonLogin = binding.loginButton
        buttonResetPassword = binding.resetPasswordButton
        buttonRegister = binding.registerButton
        imagePasswordEye = binding.passwordEyeImage
        thirdPartyLoginWidget = binding.thirdPartyLoginWidget

        // Set listeners
        editUsername.onFocusChangeListener = this
        editPassword.onFocusChangeListener = this
        buttonLogin.setOnClickListener(this)
        buttonResetPassword.setOnClickListener(this)
        buttonRegister.setOnClickListener(this)
        imagePasswordEye.setOnClickListener(this)

        // Initialize data
        val accountName = UserManager.secondaryUser.account
        // Prefills the field only when UserManager.secondaryUser has an account; otherwise the
        // field keeps its inflated content.
        if (accountName != null) {
            editUsername.setText(accountName)
        }

        // Setup third party widgets
        if (!AppConfig.getInstance().isGoogle && AppConfigUtil.AreaUnitConfigHolder.getInstance().isAgreementPending()) {
            // Runs only when isGoogle is false and the agreement is pending; in that case
            // third-party login setup waits until the privacy dialog is accepted.
            showUserTerm()
        } else {
            thirdPartyLoginWidget.setupWechatLogin()
        }

        // Hides the widget whatever setup ran above, for cloud-brand builds or when isLegacy and
        // isGoogle are both set.
        if (AppConfig.getInstance().isCloudBrand || (AppConfig.getInstance().isLegacy && AppConfig.getInstance().isGoogle)) {
            thirdPartyLoginWidget.visibility = View.GONE
        }

        return binding.root
    }

    /**
     * Disposing here cancels pending existence checks, logins and resends, so their callbacks do
     * not run after the fragment is destroyed; the isDisposed check makes a repeated call do
     * nothing.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (!disposables.isDisposed) {
            disposables.dispose()
        }
    }

    override fun onClick(v: View?) {
        if (v == null) return
        // Ids that match none of the four branches are ignored.
        when (v.id) {
            R.id.button_login -> {
                attemptLogin()
            }
            R.id.button_register -> {
                onRegisterClick()
            }
            R.id.button_reset_password -> {
                onResetPasswordClick()
            }
            R.id.image_password_eye -> {
                onPasswordIconClick()
            }
        }
    }

    /**
     * The focus flag b is ignored; both fields are read directly, so moving focus from username to
     * password keeps the keyboard open, and it closes only when focus leaves both.
     */
    override fun onFocusChange(view: View?, b: Boolean) {
        // Hide the keyboard only when neither edit field has focus
        if (view != null && (view.id == R.id.edit_username || view.id == R.id.edit_password)) {
            if (!editUsername.isFocused && !editPassword.isFocused) {
                AppUtils.hideKeyboard(requireContext(), view)
            }
        }
    }

    private fun onPasswordIconClick() {
        passwordVisible = !passwordVisible
        // The variation flags need TYPE_CLASS_TEXT to take effect; setting inputType also moves
        // the cursor, which the setSelection call below undoes.
        editPassword.inputType = if (passwordVisible) {
            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or InputType.TYPE_CLASS_TEXT
        } else {
            InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
        }

        val iconId = if (passwordVisible) {
            R.mipmap.activity_register_eye_opened
        } else {
            R.mipmap.activity_register_eye_closed
        }
        imagePasswordEye.setImageResource(iconId)
        // Puts the cursor back after the last character, e.g. at position 8 for an 8-character
        // password.
        editPassword.setSelection(editPassword.text.length)
    }

    private fun onResetPasswordClick() {
        AppUtils.hideKeyboard(requireContext(), buttonResetPassword)
        loginInterface.get()?.onResetPassword()
    }

    private fun onRegisterClick() {
        AppUtils.hideKeyboard(requireContext(), buttonRegister)
        loginInterface.get()?.onRegister()
    }

    /**
     * Hides the keyboard, rejects blank or badly formed input with an alert, opens a fresh
     * progress dialog, and then starts the existence check that leads to login.
     */
    private fun attemptLogin() {
        AppUtils.hideKeyboard(requireContext(), buttonLogin)
        val username = editUsername.text.toString()
        val pwd = editPassword.text.toString()

        // isBlank treats whitespace-only input such as "   " as empty, but values that pass are
        // sent exactly as typed, without trimming.
        if (username.isBlank() || pwd.isBlank()) {
            AppUtils.showAlertDialog(requireContext(), R.string.activity_login_warning_fill_in_account_password)
            return
        }

        // Input passes if it is a valid email or a valid phone number; something like "abc" fails
        // both checks and stops here.
        if (!AppUtils.isValidEmail(username) && !AppUtils.isValidPhone(username)) {
            AppUtils.showAlertDialog(requireContext(), R.string.warning_invalid_account)
            return
        }

        // Display progress dialog
        if (loadingDialog != null && loadingDialog!!.isShowing()) {
            loadingDialog!!.dismiss()
            loadingDialog = null
        }
        loadingDialog = ProgressDialog.Builder(requireContext()).create()

        // Convert LoginFragment to WeakReference for safe access in lambdas
        val weakSelf = WeakReference(this)

        // Check that the account exists before logging in
        val loginDisposable = viewModel.checkUsernameExists(username)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { exists ->
                    if (exists) {
                        // User exists, proceed with login
                        weakSelf.get()?.login(username, pwd)
                    } else {
                        // User doesn't exist
                        loadingDialog?.dismiss()
                        AppUtils.showAlertDialog(requireContext(), R.string.warning_account_not_exist)
                    }
                },
                { throwable ->
                    loadingDialog?.dismiss()

                    // Both not-found codes mean a missing account; otherwise a statusCode of 500
                    // or more (for example 503) means a server error, and anything lower or
                    // unmapped (for example 401) shows the network error.
                    if (throwable is ApiException) {
                        val error = ErrorMapper.toApiError(throwable)
                        if (error?.code === ApiErrorCode.NOT_FOUND || error?.code === ApiErrorCode.ACCOUNT_NOT_EXISTS) {
                            AppUtils.showAlertDialog(requireContext(), R.string.warning_account_not_exist)
                        } else if (error != null && error.statusCode >= 500) {
                            AppUtils.showAlertDialog(requireContext(), R.string.warning_server_error)
                        } else {
                            AppUtils.showAlertDialog(requireContext(), R.string.warning_network_error)
                        }
                    } else if (throwable is SocketTimeoutException) {
                        // Branch order matters: ConnectException is a SocketException, so the
                        // socket branch leaves it out and it reaches the timeout message;
                        // UnknownHostException goes to the host callback instead of an alert.
                        AppUtils.showAlertDialog(requireContext(), R.string.warning_network_timeout)
                    } else if (throwable is UnknownHostException) {
                        // Network unavailable
                        loginInterface.get()?.onNetworkUnavailable()
                    } else if ((throwable is SocketException && throwable !is ConnectException)
                        || throwable is SSLException
                        || throwable is ProtocolException
                    ) {
                        AppUtils.showAlertDialog(requireContext(), R.string.warning_network_error)
                    } else if (throwable is ConnectException) {
                        AppUtils.showAlertDialog(requireContext(), R.string.warning_network_timeout)
                    } else {
                        // Any other throwable, such as a parsing failure, ends up here.
                        AppUtils.showAlertDialog(requireContext(), R.string.warning_internal_error)
                    }
                }
            )

        disposables.add(loginDisposable)
    }

    /**
     * Called only after the existence check confirms the account, and the progress dialog from
     * attemptLogin is still open until one of these callbacks dismisses it.
     */
    private fun login(username: String, password: String) {
        // Convert LoginFragment to WeakReference for safe access in lambdas
        val weakSelf = WeakReference(this)

        // Make API call
        val loginDisposable = viewModel.login(username, password)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // Login successful
                    weakSelf.get()?.loadingDialog?.dismiss()
                    weakSelf.get()?.loginInterface?.get()?.onLoginSuccess()
                },
                { throwable ->
                    weakSelf.get()?.loadingDialog?.dismiss()

                    if (throwable is ApiException) {
                        val error = ErrorMapper.toApiError(throwable)
                        // Maps the API error code to a message; a null error or an unlisted code
                        // falls through to the status-code check in else.
                        when (error?.code) {
                            ApiErrorCode.ACCOUNT_NOT_EXISTS -> {
                                AppUtils.showAlertDialog(requireContext(), R.string.warning_account_not_exist)
                            }
                            ApiErrorCode.ACCOUNT_DISABLED -> {
                                // Phone accounts just get the disabled alert; email accounts get
                                // the not-activated alert, whose button calls resendActivation,
                                // and a new activation email is requested right away without
                                // waiting for the button.
                                if (AppUtils.isValidPhone(username)) {
                                    AppUtils.showAlertDialog(requireContext(), R.string.warning_account_disabled)
                                } else {
                                    AppUtils.showAlertDialog(requireContext(), R.string.activity_login_warning_email_not_activated) { _, _ -> loginInterface.get()?.resendActivation(this) }
                                    // Also send verification code
                                    sendVerificationCode(username)
                                }
                            }
                            // All four codes show the same invalid-credentials message.
                            ApiErrorCode.UNAUTHORIZED,
                            ApiErrorCode.INVALID_PASSWORD,
                            ApiErrorCode.INVALID_REFRESH_TOKEN,
                            ApiErrorCode.BAD_REQUEST -> {
                                AppUtils.showAlertDialog(requireContext(), R.string.activity_login_warning_invalid_account_password)
                            }
                            else -> {
                                // For example 502 shows the server error, while 404 or a null
                                // error shows the network error.
                                if (error != null && error.statusCode >= 500) {
                                    AppUtils.showAlertDialog(requireContext(), R.string.warning_server_error)
                                } else {
                                    AppUtils.showAlertDialog(requireContext(), R.string.warning_network_error)
                                }
                            }
                        }
                    } else if (throwable is SocketTimeoutException) {
                        AppUtils.showAlertDialog(requireContext(), R.string.warning_network_timeout)
                    } else if ((throwable is SocketException && throwable !is ConnectException)
                        || throwable is SSLException
                        || throwable is ProtocolException
                        || throwable is UnknownHostException
                    ) {
                        // Unlike the existence check, an UnknownHostException here joins the
                        // generic network-error branch and does not call onNetworkUnavailable.
                        AppUtils.showAlertDialog(requireContext(), R.string.warning_network_error)
                    } else if (throwable is ConnectException) {
                        AppUtils.showAlertDialog(requireContext(), R.string.warning_network_timeout)
                    } else {
                        AppUtils.showAlertDialog(requireContext(), R.string.warning_internal_error)
                    }
                }
            )

        disposables.add(loginDisposable)
    }

    /**
     * Started only from the disabled-email branch of login; success shows nothing and only
     * dismisses the dialog again.
     */
    private fun sendVerificationCode(username: String) {
        // Convert LoginFragment to WeakReference for safe access in lambdas
        val weakSelf = WeakReference(this)

        // Make API call
        val resendDisposable = viewModel.sendActivationEmail(username)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // Success - dismiss loading dialog
                    weakSelf.get()?.loadingDialog?.dismiss()
                },
                { throwable ->
                    weakSelf.get()?.loadingDialog?.dismiss()

                    // Every API error shows the network message whatever its code; timeouts and
                    // refused connections show the timeout message, and everything else shows the
                    // internal error.
                    if (throwable is ApiException) {
                        AppUtils.showAlertDialog(requireContext(), R.string.warning_network_error)
                    } else if (throwable is SocketTimeoutException) {
                        AppUtils.showAlertDialog(requireContext(), R.string.warning_network_timeout)
                    } else if (throwable is ConnectException) {
                        AppUtils.showAlertDialog(requireContext(), R.string.warning_network_timeout)
                    } else {
                        AppUtils.showAlertDialog(requireContext(), R.string.warning_internal_error)
                    }
                }
            )

        disposables.add(resendDisposable)
    }

    /**
     * First of two chained dialogs: agreeing opens the privacy dialog, and declining ends the
     * process.
     */
    private fun showUserTerm() {
        ScrollableAlertBuilder(requireContext())
            .setMessageHtml(R.string.user_term)
            .setPositiveButton(R.string.fragment_invitation_messages_button_agree) { _, _ ->
                showPrivacyPolicy()
            }
            .setNegativeButton(R.string.fragment_invitation_messages_button_decline) { _, _ ->
                exitApp()
            }
            .show()
    }

    /**
     * Declared Nothing so callers are typed as never returning; the throw satisfies the compiler
     * because System.exit is typed as returning normally.
     */
    private fun exitApp(): Nothing {
        System.exit(0)
        throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.")
    }

    /**
     * Agreeing clears the pending flag, so later views skip both dialogs, then starts services and
     * error reporting for the app, and finally sets up the third-party login that onCreateView
     * skipped.
     */
    private fun showPrivacyPolicy() {
        ScrollableAlertBuilder(requireContext())
            .setMessageHtml(R.string.privacy_policy)
            .setPositiveButton(R.string.fragment_invitation_messages_button_agree) { _, _ ->
                // Action to perform when the "Agree" button is clicked
                AppConfigUtil.AreaUnitConfigHolder.getInstance().clearAgreementPending()
                DefaultAppInitializer.initializeServices(BaseApplication.getInstance())
                DefaultAppInitializer.initializeErrorReporting(BaseApplication.getInstance())
                thirdPartyLoginWidget.setupWechatLogin()
            }
            .setNegativeButton(R.string.fragment_invitation_messages_button_decline) { _, _ ->
                // Action to perform when the "Decline" button is clicked
                exitApp()
            }
            .show()
    }
}
