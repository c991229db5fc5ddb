/*
 * Runs a phone sign-up screen in two user-driven phases, each a chain of Rx calls on the shared
 * AccountRepository whose results are handled on the main thread. Pressing the send-code button
 * validates the number, checks the account does not already exist, requests an SMS code and then
 * starts a 60-second countdown on the button. Pressing register checks the terms box and the
 * inputs, then verifies the PIN, creates the user, logs in and loads the user, each step starting
 * only from the previous step's success. Every failure ends the chain with an alert, and the host
 * activity is told the final outcome through a weakly held callback.
 */
package register

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.alexa.ErrorMapper
import app.binding.PhoneRegisterFragmentBinding
import app.feedback.AppUtils
import app.state.UserManager
import app.ui.ProgressDialog
import app.logging.Logger
import com.tesla.android.vacuum.goog.R
import io.reactivex.rxkotlin.subscribeBy
import app.api.ApiErrorCode
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import retrofit2.HttpException as ApiException
import java.lang.ref.WeakReference
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLHandshakeException

class PhoneRegisterFragment : Fragment(), TextWatcher {
    /**
     * Fetched from the activity-scoped ViewModelProvider in onCreateView, so the same instance is
     * shared with anything else in that activity; every network method here depends on it and must
     * run after onCreateView.
     */
    private lateinit var registerViewModel: AccountRepository
    /**
     * Kept outside disposables so stopCountdown can end only the timer while other requests
     * continue.
     */
    private var countdownDisposable: Disposable? = null
    /**
     * Set in onAttach; every use goes through get()?. so callbacks are skipped silently once the
     * activity has been collected.
     */
    private lateinit var phoneRegisterInterface: WeakReference<IPhoneRegisterInterface>

    private lateinit var phoneInput: EditText
    private lateinit var codeInput: EditText
    private lateinit var sendCodeButton: Button
    private lateinit var passwordInput: EditText
    private lateinit var passwordEyeView: ImageView
    private lateinit var termsCheckBox: CheckBox
    /**
     * Tracks which eye icon and transformation togglePasswordVisibility last applied; starts
     * hidden to match the closed-eye background set in onCreateView.
     */
    private var passwordVisible: Boolean = false
    /**
     * Built in verifyPinAndProceed and dismissed on every failure of the register chain and on its
     * final success.
     */
    private var loadingDialog: ProgressDialog? = null

    /**
     * Holds every request subscription so onDestroyView can cancel them together; the countdown
     * timer is not in it.
     */
    private val disposables = CompositeDisposable()

    /**
     * First step of the send-code flow: a true result means the number is already registered and
     * stops with an alert, while false moves on to sendSmsCode with the same number.
     */
    private fun checkAccountExists(phoneNum: String) {
        disposables.add(
            registerViewModel.isAccountAvailable(phoneNum)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { result ->
                        if (result) {
                            Logger.i("account exist")
                            AppUtils.showAlertDialog(
                                requireActivity(),
                                R.string.warning_account_already_exist
                            )
                        } else {
                            Logger.i("account not exist")
                            sendSmsCode(phoneNum)
                        }
                    },
                    { throwable ->
                        Logger.i("check account exist error")
                        // Only HTTP errors carry a server code; ErrorMapper may return null, and a
                        // null error fails every comparison below and falls to the generic network
                        // message.
                        if (throwable is ApiException) {
                            val error = ErrorMapper.toApiError(throwable)
                            if (error?.code == ApiErrorCode.SERVER_INTERNAL_ERROR ||
                                error?.code == ApiErrorCode.SERVER_NOT_IMPLEMENTED ||
                                error?.code == ApiErrorCode.SERVER_BAD_GETAWAY
                            ) {
                                AppUtils.showAlertDialog(
                                    requireActivity(),
                                    R.string.warning_server_error
                                )
                            } else {
                                AppUtils.showAlertDialog(
                                    requireActivity(),
                                    R.string.warning_network_error
                                )
                            }
                        } else if (throwable is SSLHandshakeException) {
                            AppUtils.showAlertDialog(
                                requireActivity(),
                                R.string.warning_ssl_handshake
                            )
                        } else if (throwable is ConnectException) {
                            // A refused or unreachable connection is reported as a timeout, unlike
                            // other non-HTTP errors.
                            AppUtils.showAlertDialog(
                                requireContext(),
                                R.string.warning_network_timeout
                            )
                        } else {
                            AppUtils.showAlertDialog(
                                requireActivity(),
                                R.string.warning_network_error
                            )
                        }
                    }
                )
        )
    }

    /**
     * Runs after the PIN is verified; the phone number is passed both as the first and the fourth
     * argument and null as the third, and success continues straight to login without dismissing
     * the dialog.
     */
    private fun createUser(account: String, pwd: String) {
        disposables.add(registerViewModel.registerUser(account, pwd, null, account).observeOn(AndroidSchedulers.mainThread()).subscribeBy(
            { e ->
                Logger.e("create User onFailed")

                loadingDialog?.dismiss()

                // On top of the shared server-code check, two codes are told apart here: an
                // existing account and an invalid PIN.
                if (e is ApiException) {
                    val error = ErrorMapper.toApiError(e)
                    if (error?.code == ApiErrorCode.SERVER_INTERNAL_ERROR ||
                        error?.code == ApiErrorCode.SERVER_NOT_IMPLEMENTED ||
                        error?.code == ApiErrorCode.SERVER_BAD_GETAWAY
                    ) {
                        AppUtils.showAlertDialog(requireActivity(), R.string.warning_server_error)
                    } else if (error?.code == ApiErrorCode.ACCOUNT_ALREADY_EXISTS) {
                        AppUtils.showAlertDialog(
                            requireActivity(),
                            R.string.warning_account_already_exist
                        )
                    } else if (error?.code == ApiErrorCode.INVALID_PIN) {
                        AppUtils.showAlertDialog(
                            requireActivity(),
                            R.string.warning_wrong_verify_code
                        )
                    } else {
                        AppUtils.showAlertDialog(requireActivity(), R.string.warning_network_error)
                    }
                } else if (e is ConnectException) {
                    AppUtils.showAlertDialog(requireContext(), R.string.warning_network_timeout)
                } else {
                    AppUtils.showAlertDialog(requireActivity(), R.string.warning_network_error)
                }
            },
            { user ->
                Logger.i("create User onSuccess")

                // The created user is not used here; login obtains the session itself.
                login()
            }
        ))
    }

    /**
     * Last step of the register chain: success dismisses the dialog and reports
     * onPhoneLoginSuccess, and every failure shows an alert and then asks the host to go back.
     */
    private fun loadUserInfo() {
        disposables.add(registerViewModel.migrateLegacyAccount().observeOn(AndroidSchedulers.mainThread()).subscribeBy(
            { e ->
                Logger.e("getUser onFailed")
                loadingDialog?.dismiss()
                if (e is ApiException) {
                    val error = ErrorMapper.toApiError(e)
                    if (error?.code == ApiErrorCode.SERVER_INTERNAL_ERROR ||
                        error?.code == ApiErrorCode.SERVER_NOT_IMPLEMENTED ||
                        error?.code == ApiErrorCode.SERVER_BAD_GETAWAY
                    ) {
                        AppUtils.showAlertDialog(requireActivity(), R.string.warning_server_error)
                    } else if (error?.code == ApiErrorCode.NOT_FOUND) {
                        // NOT_FOUND is shown as a disabled account, and both the primary and the
                        // secondary user are reset from the dialog's click callback, so that reset
                        // waits for the user's action.
                        AppUtils.showAlertDialog(
                            requireActivity(),
                            R.string.warning_account_disabled,
                            { dialog, which ->
                                UserManager.secondaryUser.reset()
                                UserManager.primaryUser.reset()
                            })
                    } else {
                        AppUtils.showAlertDialog(
                            requireActivity(),
                            R.string.warning_network_error
                        )
                    }
                } else if (e is ConnectException) {
                    AppUtils.showAlertDialog(requireContext(), R.string.warning_network_timeout)
                } else {
                    AppUtils.showAlertDialog(requireActivity(), R.string.warning_network_error)
                }
                // Runs right after the alert is shown, whatever the error type, so the host may
                // navigate away while the dialog is still up.
                phoneRegisterInterface.get()?.onRequestBack()
            },
            { user ->
                Logger.i("getUser onSuccess")
                loadingDialog?.dismiss()
                phoneRegisterInterface.get()?.onPhoneLoginSuccess()
            }
        ))
    }

    /**
     * Flips the flag first and then applies the matching transformation and icon, so every call
     * alternates between shown and hidden.
     */
    private fun togglePasswordVisibility() {
        passwordVisible = !passwordVisible
        if (passwordVisible) {
            passwordInput.transformationMethod = HideReturnsTransformationMethod.getInstance()
            passwordEyeView.setImageBitmap(
                BitmapFactory.decodeResource(
                    resources,
                    R.mipmap.activity_register_eye_opened
                )
            )
            // Puts the cursor back at the end of the text once the transformation has been
            // swapped.
            passwordInput.setSelection(passwordInput.text.length)
        } else {
            passwordInput.transformationMethod = PasswordTransformationMethod.getInstance()
            passwordEyeView.setImageBitmap(
                BitmapFactory.decodeResource(
                    resources,
                    R.mipmap.activity_register_eye_closed
                )
            )
            passwordInput.setSelection(passwordInput.text.length)
        }
    }

    /**
     * The terms box gates the whole register chain; nothing is sent while it is unchecked.
     */
    private fun onRegisterClick() {
        if (termsCheckBox.isChecked) {
            verifyPinAndProceed()
        } else {
            AppUtils.showAlertDialog(
                requireActivity(),
                R.string.fragment_register_warning_not_click_term_privacy
            )
        }
    }

    /**
     * Only the phone format is checked here; the code and password fields are left for
     * verifyPinAndProceed.
     */
    private fun onSendCodeClick(){
        val phone = phoneInput.text.toString()
        if (!AppUtils.isValidPhone(phone)) {
            AppUtils.showAlertDialog(requireActivity(), R.string.warning_invalid_account)
            return
        }
        checkAccountExists(phone)
    }

    /**
     * Reached only after checkAccountExists finds no account; success turns the button into the
     * countdown, and failure restores its label.
     */
    private fun sendSmsCode(phone: String){
        disposables.add(registerViewModel.requestPhoneVerification(phone).observeOn(AndroidSchedulers.mainThread()).subscribeBy(
            { e ->
                Logger.e("send sms onFailed")
                // Re-enables the button and restores its text so another request can be made after
                // an error.
                sendCodeButton.setEnabled(true)
                sendCodeButton.setText(R.string.fragment_register_phone_send_code)
                if (e is ApiException) {
                    val error = ErrorMapper.toApiError(e)
                    if (error?.code == ApiErrorCode.SERVER_INTERNAL_ERROR ||
                        error?.code == ApiErrorCode.SERVER_NOT_IMPLEMENTED ||
                        error?.code == ApiErrorCode.SERVER_BAD_GETAWAY
                    ) {
                        // Every non-server HTTP code here, FAILED_TO_SEND_SMS and VERIFY_SEND_MOST
                        // included, ends with the same request-failed message.
                        AppUtils.showAlertDialog(requireActivity(), R.string.warning_server_error)
                    } else if(error?.code == ApiErrorCode.FAILED_TO_SEND_SMS) {
                        AppUtils.showAlertDialog(requireActivity(), R.string.warning_verify_code_request_failed)
                    } else if(error?.code == ApiErrorCode.VERIFY_SEND_MOST) {
                        AppUtils.showAlertDialog(requireActivity(), R.string.warning_verify_code_request_failed)
                    } else {
                        AppUtils.showAlertDialog(requireActivity(), R.string.warning_verify_code_request_failed)
                    }
                } else if (e is ConnectException) {
                    AppUtils.showAlertDialog(requireContext(), R.string.warning_network_timeout)
                } else {
                    AppUtils.showAlertDialog(requireActivity(), R.string.warning_network_error)
                }
            },
            {
                Logger.i("send sms onSuccess")
                sendCodeButton.setText(R.string.fragment_register_phone_verify_code_request_send)
                startCountdown()
            }
        ))
    }

    /**
     * Blocks taps with isClickable rather than enabled state, so the text watcher's setEnabled
     * calls do not end the lockout.
     */
    private fun startCountdown(){
        sendCodeButton.isClickable = false
        val countdownSeconds = 60L

        sendCodeButton.text = countdownSeconds.toString()

        // interval emits 0, 1, 2 and so on, one per second, starting one second after
        // subscription; for example, the tick with elapsedSeconds 0 shows 60, the one with 59
        // shows 1, and the one with 60 shows 0 and stops.
        countdownDisposable = Observable.interval(1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { elapsedSeconds ->
                val remainingSeconds = countdownSeconds - elapsedSeconds
                sendCodeButton.text = remainingSeconds.toString()

                // Uses <= so a zero or negative value stops the timer and cannot keep counting
                // down.
                if (remainingSeconds <= 0) {
                    stopCountdown()
                }
            }
    }


    /**
     * Disposes the timer before restoring the label, so no further tick can overwrite the restored
     * text.
     */
    private fun stopCountdown() {
        countdownDisposable?.dispose()
        sendCodeButton.setText(R.string.fragment_register_phone_send_code)
        sendCodeButton.isClickable = true
    }

    /**
     * Runs after createUser succeeds; the returned tokens are not used here, and loadUserInfo is
     * called next.
     */
    private fun login() {
        disposables.add(registerViewModel.oauthLogin().observeOn(AndroidSchedulers.mainThread()).subscribeBy(
            { e ->
                Logger.e("login onFailed")
                loadingDialog?.dismiss()
                // Timeout and connect errors both show the timeout message, an unknown host shows
                // the network message, and any other non-HTTP error falls to the internal-error
                // message.
                when (e) {
                    is ApiException -> {
                        val error = ErrorMapper.toApiError(e)
                        if (error?.code == ApiErrorCode.SERVER_INTERNAL_ERROR ||
                            error?.code == ApiErrorCode.SERVER_NOT_IMPLEMENTED ||
                            error?.code == ApiErrorCode.SERVER_BAD_GETAWAY
                        ) {
                            AppUtils.showAlertDialog(
                                requireActivity(),
                                R.string.warning_server_error
                            )
                        } else {
                            AppUtils.showAlertDialog(requireActivity(), R.string.warning_network_error)
                        }
                    }
                    is SocketTimeoutException -> AppUtils.showAlertDialog(
                        requireActivity(),
                        R.string.warning_network_timeout
                    )
                    is UnknownHostException -> AppUtils.showAlertDialog(
                        requireContext(),
                        R.string.warning_network_error
                    )
                    is ConnectException -> AppUtils.showAlertDialog(
                        requireContext(),
                        R.string.warning_network_timeout
                    )
                    else -> AppUtils.showAlertDialog(requireActivity(), R.string.warning_internal_error)
                }
            },
            { tokens ->
                Logger.i("login onSuccess")
                loadUserInfo()
            }
        ))
    }

    /**
     * Entry point of the register chain: checks run in order and the first failing one shows its
     * alert and returns, so only one message appears per tap.
     */
    private fun verifyPinAndProceed() {
        val verificationCode = codeInput.text.toString()
        val phone = phoneInput.text.toString()
        val password = passwordInput.text.toString()

        if (!AppUtils.isValidPhone(phone)) {
            AppUtils.showAlertDialog(requireActivity(), R.string.warning_invalid_account)
            return
        }
        // TextUtils.isEmpty treats both null and "" as empty.
        if (TextUtils.isEmpty(verificationCode)) {
            AppUtils.showAlertDialog(
                requireActivity(),
                R.string.fragment_reset_pwd_warning_fill_verify_code
            )
            return
        }

        // Accepts 6 to 20 characters inclusive; for example, 5 and 21 are rejected, while 6 and 20
        // pass.
        if (TextUtils.isEmpty(password) || password.length < 6 || password.length > 20) {
            AppUtils.showAlertDialog(
                requireActivity(),
                R.string.fragment_reset_pwd_warning_password_length_limit
            )
            return
        }

        // context is null while the fragment is detached, and requireContext would throw then; in
        // that case loadingDialog keeps its previous value, and the chain still starts.
        if (null != context) {
            loadingDialog = ProgressDialog.Builder(requireContext())
                .setMessage(R.string.warning_loading)
                .create()
        }
        // The phone and password read above are captured here, so later edits to the fields do not
        // affect createUser.
        disposables.add(registerViewModel.verifyPhone(phone, verificationCode)
                .observeOn(AndroidSchedulers.mainThread()).subscribeBy(
            { e ->
                Logger.e("check pin onFailed")
                loadingDialog?.dismiss()
                if (e is ApiException) {
                    val error = ErrorMapper.toApiError(e)
                    if (error?.code == ApiErrorCode.SERVER_INTERNAL_ERROR ||
                        error?.code == ApiErrorCode.SERVER_NOT_IMPLEMENTED ||
                        error?.code == ApiErrorCode.SERVER_BAD_GETAWAY
                    ) {
                        AppUtils.showAlertDialog(requireActivity(), R.string.warning_server_error)
                    } else if(error?.code == ApiErrorCode.INVALID_PIN) {
                        // INVALID_PIN is the only code given its own message at this step.
                        AppUtils.showAlertDialog(requireActivity(), R.string.warning_wrong_verify_code)
                    } else {
                        AppUtils.showAlertDialog(requireActivity(), R.string.warning_network_error)
                    }
                } else if (e is ConnectException) {
                    AppUtils.showAlertDialog(requireContext(), R.string.warning_network_timeout)
                } else {
                    AppUtils.showAlertDialog(requireActivity(), R.string.warning_network_error)
                }

            },
            {
                Logger.i("check pin onSuccess")
                // Passes the verified phone number as the account name.
                createUser(phone, password)
            }
        ))
    }

    /**
     * Binds the host callback early so it is ready before any click handler can fire.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // Any host that does not implement the interface fails at attach time with a
            // ClassCastException naming the activity.
            phoneRegisterInterface = WeakReference<IPhoneRegisterInterface>(activity as IPhoneRegisterInterface)
        } catch (e: ClassCastException) {
            throw ClassCastException(
                activity.toString() + " must implement PhoneRegisterInterface"
            )
        }
    }

    /**
     * Wires the views and listeners and resolves the repository before returning the root, so
     * every lateinit view field is set before a listener can run.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = PhoneRegisterFragmentBinding.inflate(inflater, container, false)
        phoneInput = binding.phoneInput
        sendCodeButton = binding.getCodeButton
        codeInput = binding.codeInput
        passwordInput = binding.passwordInput
        passwordEyeView = binding.passwordEye
        termsCheckBox = binding.agreeCheckBox
        binding.userTermText.setOnClickListener { openUserTerms() }
        binding.privacyText.setOnClickListener { openPrivacyPolicy() }
        binding.registerButton.setOnClickListener { onRegisterClick() }
        binding.loginLayout.setOnClickListener { closeRegister() }
        sendCodeButton.setOnClickListener { onSendCodeClick() }
        // Tapping the background hides the soft keyboard for the tapped view.
        binding.contentLayout.setOnClickListener { view ->
            hideKeyboard(view)
        }
        registerViewModel =
            ViewModelProvider(requireActivity()).get(AccountRepository::class.java)

        sendCodeButton.isClickable = true
        // Sets the closed-eye image as the background, while the toggle later sets the image
        // bitmap; the two images are stacked on the same view.
        passwordEyeView.setBackgroundResource(R.mipmap.activity_register_eye_closed)
        passwordEyeView.setOnClickListener { v: View? ->
            togglePasswordVisibility()
        }
        // The fragment is its own TextWatcher, so typing in the phone field drives the enabled
        // state of the send-code button.
        phoneInput.addTextChangedListener(this)
        return binding.root
    }

    /**
     * Clears the subscriptions so callbacks cannot touch views after the view is destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        // dispose all disposables
        if (!disposables.isDisposed) {
            // clear disposes the contained subscriptions but leaves the composite usable, so a
            // recreated view can add new requests.
            disposables.clear()
        }

        // The timer is not in the composite and has to be disposed separately.
        countdownDisposable?.dispose()
    }

    /**
     * Any non-empty text enables the send-code button, and clearing the field disables it; the
     * phone format itself is checked only on click.
     */
    override fun afterTextChanged(s: Editable?) {
        Logger.i(s.toString())
        sendCodeButton.setEnabled(s.toString().length > 0)
    }

    /**
     * Logs only; the enabled state is decided in afterTextChanged.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        Logger.i(s.toString())
    }

    /**
     * Logs only, like beforeTextChanged.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        Logger.i(s.toString())
    }

    /**
     * Leaves the screen through the host, which is also how the login link is handled.
     */
    private fun closeRegister() {
        phoneRegisterInterface.get()?.onRequestBack()
    }

    private fun openPrivacyPolicy() {
        // Passes a type key rather than a URL; the host maps it to the page.
        phoneRegisterInterface.get()?.openWebPage("user_term_activity_type_privacy_policy")
    }

    private fun hideKeyboard(view: View) {
        // Needs the activity, so it must only run while the fragment is attached, which the click
        // listeners guarantee.
        AppUtils.hideKeyboard(requireActivity(), view)
    }

    private fun openUserTerms() {
        // Same route as openPrivacyPolicy, with the user-terms key.
        phoneRegisterInterface.get()?.openWebPage("user_term_activity_type_user_term")
    }

    /**
     * Contract the host activity must fulfil. onPhoneLoginSuccess is called only after register,
     * authorize and getUser have all succeeded.
     */
    interface IPhoneRegisterInterface {
        /**
         * Called when the login link is tapped and after any failure in loadUserInfo.
         */
        fun onRequestBack()
        /**
         * Receives one of the two type keys used by openUserTerms and openPrivacyPolicy, not an
         * actual address.
         */
        fun openWebPage(url: String)
        fun onPhoneLoginSuccess()
    }
}
