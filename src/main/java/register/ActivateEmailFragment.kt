/*
 * Activates an account with an emailed verification code, and runs a 60-second countdown on the
 * resend button. Arguments fill in the activity-scoped AccountRepository and the email. The
 * activate button calls checkAccount. If that emits false, the code goes to activateAccount. On
 * success a confirmation dialog appears, and confirming it starts oauthLogin and then
 * migrateLegacyAccount before the host is told onLoginSuccess. The resend button calls
 * sendActivationEmail and restarts the countdown once the user confirms the alert. Every
 * subscription, including the countdown, is added to one CompositeDisposable, which onDestroyView
 * clears so that no callback reaches a destroyed view.
 */
package register

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.alexa.ErrorMapper
import app.binding.FragmentActivateEmailBinding
import app.feedback.AppUtils
import app.state.UserManager
import app.ui.ProgressDialog
import app.logging.Logger
import com.tesla.android.vacuum.goog.R
import app.api.ApiErrorCode
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import retrofit2.HttpException
import java.lang.ref.WeakReference
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

class ActivateEmailFragment : Fragment() {
    /**
     * The repository is scoped to the activity, so user.account, user.password and user.userId
     * written or read here are shared with anything else using the same activity's
     * ViewModelProvider.
     */
    private lateinit var viewModel: AccountRepository

    /**
     * Set only from the "email" argument. While it is null, resend does nothing and activate shows
     * the invalid-account alert.
     */
    private var email: String? = null
    private lateinit var btnResend: Button
    private lateinit var btnActivate: Button
    private lateinit var editEmail: EditText
    /**
     * Holds only the latest progress dialog. Each request dismisses the previous one before
     * creating its own, and the callbacks close over their local dialog, so they dismiss that one
     * even after this field has moved on.
     */
    private var loadingDialog: ProgressDialog? = null
    /**
     * Uses clear() rather than dispose() in onDestroyView, so the composite can still accept
     * subscriptions if the view is created again.
     */
    private val disposables = CompositeDisposable()
    /**
     * Kept apart from the composite so the countdown can be cancelled or restarted without
     * touching pending requests.
     */
    private var countdownDisposable: Disposable? = null
    /**
     * get() returns null once the host is gone, and every call goes through ?., so callbacks are
     * then skipped silently.
     */
    private lateinit var emailPromptRegisterInterface: WeakReference<EmailPromptRegisterInterface>

    /**
     * The host activity must implement this, otherwise onAttach throws.
     */
    interface EmailPromptRegisterInterface {
        fun onLoginSuccess()
        fun dismissPrompt()
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)

        val parent = this.activity

        try {
            // The cast is on the activity, not on the context parameter. A host that does not
            // implement the interface gets a ClassCastException naming it.
            emailPromptRegisterInterface =
                WeakReference(parent as EmailPromptRegisterInterface)
        } catch (e: ClassCastException) {
            throw ClassCastException("$parent must implement EmailPromptRegisterInterface")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created with requireActivity() rather than this, so the instance outlives this fragment
        // and is shared with the activity.
        viewModel = ViewModelProvider(requireActivity())[AccountRepository::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = FragmentActivateEmailBinding.inflate(inflater, container, false)

        // Each argument is optional. A missing key leaves the repository's existing value
        // unchanged.
        val arguments = arguments
        if (arguments != null) {
            arguments.getString("username")?.let {
                viewModel.user.account = it
            }

            arguments.getString("password")?.let {
                viewModel.user.password = it
            }

            arguments.getString("email")?.let {
                email = it
                // The countdown starts only when an email argument is present, and each new view
                // restarts it from zero.
                startCountdown()
            }
        }

        btnResend = binding.fragmentActivateEmailResendBtn
        btnActivate = binding.fragmentActivateEmailBtn
        editEmail = binding.fragmentActivateEmailEdit

        binding.fragmentActivateEmailResendBtn.setOnClickListener {
            onResendClicked(it)
        }
        binding.fragmentActivateEmailBtn.setOnClickListener {
            onActivateClicked(it)
        }
        // Tapping anywhere on the root background hides the soft keyboard.
        binding.root.setOnClickListener {
            onEmailFieldClicked(it)
        }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The countdown is disposed before the composite is cleared. The composite also holds it,
        // along with all pending requests, whose callbacks touch views and requireContext.
        disposeCountdown()
        disposables.clear()
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    private fun onActivateClicked(it: View) {
        activateAccountFromForm()
    }

    private fun onResendClicked(it: View) {
        sendVerificationCode()
    }

    private fun onEmailFieldClicked(it: View) {
        AppUtils.hideKeyboard(requireActivity(), it)
    }

    /**
     * Completion and error both restore the plain label and re-enable resend, so a failed timer
     * never leaves the button locked.
     */
    private fun onCountdownComplete() {
        btnResend.text = resources.getString(R.string.fragment_register_email_prompt_resend)
        btnResend.isEnabled = true
        disposeCountdown()
    }

    private fun onCountdownError(it: Throwable) {
        btnResend.text = resources.getString(R.string.fragment_register_email_prompt_resend)
        btnResend.isEnabled = true
        disposeCountdown()
    }

    /**
     * interval emits 0 after one second, so the label reads 60 at tick 0 and 0 at tick 60. Tick 61
     * fails takeWhile and completes the sequence about 62 seconds after the start.
     */
    private fun onCountdownTick(it: Long) {
        val countdownString = "${resources.getString(R.string.fragment_register_email_prompt_resend)}(${60 - it})"
        btnResend.text = countdownString
        btnResend.isEnabled = false
    }

    /**
     * Only disposes, the field is kept. Calling this again on an already disposed countdown has no
     * effect.
     */
    private fun disposeCountdown() {
        countdownDisposable?.dispose()
    }

    private fun activateAccountFromForm() {
        // Guards against a click arriving after the fragment has been detached, when
        // requireActivity would throw.
        if (activity == null) {
            return
        }

        if (email == null) {
            AppUtils.showAlertDialog(requireActivity(), R.string.warning_invalid_account) { _, _ -> }
            return
        }

        checkoutAccount()
    }

    private fun checkoutAccount() {
        val verifyCode = editEmail.text.toString()
        // A code that is empty or contains only whitespace, such as "  ", shows the fill-in alert
        // instead of sending a request.
        if (verifyCode.isNotEmpty() && !verifyCode.isBlank()) {
            loadingDialog?.dismiss()
            val loadingDialog = ProgressDialog.Builder(requireContext()).create()
            this.loadingDialog = loadingDialog

            // The only caller has already checked email for null.
            val subject = viewModel.checkAccount(email!!)
                .observeOn(AndroidSchedulers.mainThread())

            disposables.add(
                subject.subscribe(
                    {
                        // Thanks to observeOn, both callbacks run on the main thread and can touch
                        // views and show dialogs.
                        this.checkoutResult(verifyCode, loadingDialog, it)
                    },
                    {
                        this.onCheckoutFailed(loadingDialog, it)
                    })
            )
        } else {
            AppUtils.showAlertDialog(
                requireActivity(),
                R.string.fragment_reset_pwd_warning_fill_verify_code
            ) { dialog, which -> }
        }
    }

    private fun checkoutResult(
        verifyCode: String,
        loadingDialog: ProgressDialog,
        data: Boolean
    ) {
        // True ends the flow here: the prompt is dismissed and the countdown stopped. False
        // submits the typed code, but only if an account name is known; otherwise the dialog is
        // closed and nothing else happens.
        if (data) {
            emailPromptRegisterInterface.get()?.dismissPrompt()
            disposeCountdown()
        } else {
            val username = viewModel.user.account ?: run {
                loadingDialog.dismiss()
                return
            }
            // enableUser dismisses this same dialog through the field and opens its own. The
            // dismiss below then closes the checkout dialog again, which is harmless.
            enableUser(username, verifyCode)
        }
        loadingDialog.dismiss()
    }

    private fun onCheckoutFailed(
        loadingDialog: ProgressDialog,
        it: Throwable
    ) {
        loadingDialog.dismiss()
        Logger.error("checkoutAccountEnable failed")
        // HTTP errors are mapped through ErrorMapper. The two send-failure codes get the
        // verify-request alert, a status of 500 or more the server alert, and anything else,
        // including a null mapping, the network alert.
        when (it) {
            is HttpException -> {
                val error = ErrorMapper.toApiError(it)
                when {
                    error?.code == ApiErrorCode.FAILED_TO_SEND_SMS || error?.code == ApiErrorCode.VERIFY_SEND_MOST -> {
                        AppUtils.showAlertDialog(
                            requireContext(),
                            R.string.warning_verify_code_request_failed
                        )
                    }

                    error!=null && error.statusCode >= 500 -> {
                        AppUtils.showAlertDialog(requireContext(), R.string.warning_server_error)
                    }

                    else -> {
                        AppUtils.showAlertDialog(requireContext(), R.string.warning_network_error)
                    }
                }
            }

            is ConnectException -> {
                AppUtils.showAlertDialog(requireContext(), R.string.warning_network_timeout)
            }

            else -> {
                AppUtils.showAlertDialog(requireContext(), R.string.warning_network_error)
            }
        }
    }

    private fun sendVerificationCode() {
        if (activity == null) {
            return
        }

        // Unlike activate, a missing email here returns without any alert, and no progress dialog
        // is shown for this request.
        if (this.email == null) {
            return
        }

        val subject = viewModel.sendActivationEmail(this.email!!)
            .observeOn(AndroidSchedulers.mainThread())
        disposables.add(
            subject.subscribe(
                {
                    this.onSendCodeSucceeded()
                },
                {
                    this.onSendCodeFailed(it)
                })
        )
    }

    private fun onSendCodeSucceeded() {
        // The countdown restarts only when the user dismisses this alert, not when the request
        // succeeds.
        AppUtils.showAlertDialog(requireContext(),
            R.string.fragment_register_email_warning_new_activation_email_sent
        ) { dialog, which ->
            startCountdown()
        }
    }

    private fun onSendCodeFailed(it: Throwable) {
        // Maps errors exactly as onCheckoutFailed does, but there is no loading dialog to close.
        when (it) {
            is HttpException -> {
                val error = ErrorMapper.toApiError(it)
                when {
                    error?.code == ApiErrorCode.FAILED_TO_SEND_SMS || error?.code == ApiErrorCode.VERIFY_SEND_MOST -> {
                        AppUtils.showAlertDialog(
                            requireContext(),
                            R.string.warning_verify_code_request_failed
                        )
                    }

                    error!=null && error.statusCode >= 500 -> {
                        AppUtils.showAlertDialog(requireContext(), R.string.warning_server_error)
                    }

                    else -> {
                        AppUtils.showAlertDialog(requireContext(), R.string.warning_network_error)
                    }
                }
            }

            is ConnectException -> {
                AppUtils.showAlertDialog(requireContext(), R.string.warning_network_timeout)
            }

            else -> {
                AppUtils.showAlertDialog(requireContext(), R.string.warning_network_error)
            }
        }
    }

    private fun startCountdown() {
        // Disposing first keeps two timers from writing the label at the same time when resend
        // succeeds while a countdown is still running.
        countdownDisposable?.dispose()
        countdownDisposable =
            Observable.interval(1, TimeUnit.SECONDS)
                .takeWhile {
                    isWithinCountdown(it)
                }
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                    {
                        this.onCountdownTick(it)
                    },
                    {
                        this.onCountdownError(it)
                    },
                    {
                        this.onCountdownComplete()
                    }
                )
        // Also added to the composite so that onDestroyView stops it even if disposeCountdown were
        // skipped.
        disposables.add(countdownDisposable!!)
    }

    /**
     * The bound is inclusive, so 61 ticks (0 to 60) pass before completion.
     */
    private fun isWithinCountdown(it: Long) = it <= 60

    /**
     * The last step after login. Success stops the countdown and hands control to the host through
     * onLoginSuccess.
     */
    private fun fetchUser() {
        val subject = viewModel.migrateLegacyAccount()
            .observeOn(AndroidSchedulers.mainThread())
        disposables.add(
            subject.subscribe(
                {
                    Logger.info("getUser onSuccess")
                    disposeCountdown()
                    emailPromptRegisterInterface.get()?.onLoginSuccess()
                },
                {
                    Logger.error("getUser onFailed")
                    when (it) {
                        is HttpException -> {
                            val error = ErrorMapper.toApiError(it)
                            when (error?.code) {
                                // These server-side codes share the server alert. Any other code,
                                // or a null mapping, falls through to the network alert.
                                ApiErrorCode.SERVER_INTERNAL_ERROR, ApiErrorCode.SERVER_NOT_IMPLEMENTED, ApiErrorCode.SERVER_BAD_GETAWAY -> AppUtils.showAlertDialog(
                                    requireActivity(),
                                    R.string.warning_server_error
                                )

                                ApiErrorCode.NOT_FOUND -> {
                                    AppUtils.showAlertDialog(
                                        requireActivity(),
                                        R.string.warning_account_disabled
                                    ) { _, _ ->
                                        UserManager.secondaryUser.reset()
                                        UserManager.primaryUser.reset()
                                    }
                                }

                                else -> AppUtils.showAlertDialog(
                                    requireActivity(),
                                    R.string.warning_network_error
                                )
                            }
                        }

                        is ConnectException -> {
                            AppUtils.showAlertDialog(requireContext(), R.string.warning_network_timeout)
                        }

                        else -> {
                            AppUtils.showAlertDialog(requireActivity(), R.string.warning_network_error)
                        }
                    }

                    // Runs after every failure branch, so the prompt is dismissed while the error
                    // alert is still showing.
                    emailPromptRegisterInterface.get()?.dismissPrompt()
                    disposeCountdown()
                }
            )
        )
    }

    /**
     * Starts once the activation success alert is confirmed, and chains into fetchUser on success.
     * On failure only an alert is shown: the prompt stays open and the countdown keeps running.
     */
    private fun login() {
        val subject = viewModel.oauthLogin()
            .observeOn(AndroidSchedulers.mainThread())
        disposables.add(
            subject.subscribe(
                {
                    Logger.info("login onSuccess")
                    fetchUser()
                },
                {
                    Logger.error("login onFailed")
                    when (it) {
                        is HttpException -> {
                            val error = ErrorMapper.toApiError(it)
                            when (error?.code) {
                                ApiErrorCode.SERVER_INTERNAL_ERROR, ApiErrorCode.SERVER_NOT_IMPLEMENTED, ApiErrorCode.SERVER_BAD_GETAWAY -> AppUtils.showAlertDialog(
                                    requireActivity(),
                                    R.string.warning_server_error
                                )

                                else -> AppUtils.showAlertDialog(
                                    requireActivity(),
                                    R.string.warning_network_error
                                )
                            }
                        }

                        is SocketTimeoutException -> {
                            AppUtils.showAlertDialog(requireActivity(), R.string.warning_network_timeout)
                        }

                        is UnknownHostException -> {
                            AppUtils.showAlertDialog(requireContext(), R.string.warning_network_error)
                        }

                        is ConnectException -> {
                            AppUtils.showAlertDialog(requireContext(), R.string.warning_network_timeout)
                        }

                        else -> {
                            AppUtils.showAlertDialog(
                                requireActivity(),
                                R.string.warning_internal_error
                            )
                        }
                    }
                }
            )
        )
    }

    private fun enableUser(username: String, verifyCode: String) {
        loadingDialog?.dismiss()
        val loadingDialog = ProgressDialog.Builder(requireContext()).create()
        this.loadingDialog = loadingDialog

        // A null userId throws NullPointerException here, after the new progress dialog has been
        // created but before any request is made.
        val subject = viewModel.activateAccount(viewModel.user.userId!!, verifyCode)
            .observeOn(AndroidSchedulers.mainThread())
        disposables.add(
            subject
                .subscribe(
                    {
                        showActivateSuccess(loadingDialog)
                    },
                    {
                        loadingDialog.dismiss()
                        Logger.error("enable user failed")
                        when (it) {
                            is HttpException -> {
                                val error = ErrorMapper.toApiError(it)
                                when {
                                    // BAD_REQUEST is the only code read as a wrong verification
                                    // code. A status of 500 or more gives the server alert, and
                                    // everything else, including a null mapping, gives the network
                                    // alert.
                                    error?.code == ApiErrorCode.BAD_REQUEST -> {
                                        AppUtils.showAlertDialog(
                                            requireContext(),
                                            R.string.warning_wrong_verify_code
                                        )
                                    }

                                    error!=null && (error.statusCode >= 500) -> {
                                        AppUtils.showAlertDialog(
                                            requireContext(),
                                            R.string.warning_server_error
                                        )
                                    }

                                    else -> {
                                        AppUtils.showAlertDialog(
                                            requireContext(),
                                            R.string.warning_network_error
                                        )
                                    }
                                }
                            }

                            is ConnectException -> {
                                AppUtils.showAlertDialog(
                                    requireContext(),
                                    R.string.warning_network_timeout
                                )
                            }

                            else -> {
                                AppUtils.showAlertDialog(
                                    requireContext(),
                                    R.string.warning_network_error
                                )
                            }
                        }
                    }
                )
        )
    }

    private fun showActivateSuccess(loadingDialog: ProgressDialog) {
        // The progress dialog closes right away, but login only starts when the user confirms this
        // alert.
        AppUtils.showAlertDialog(
            requireContext(),
            R.string.fragment_activate_success_tip
        ) { a, b ->
            onActivateSuccessConfirmed(a, b)
        }

        loadingDialog.dismiss()
    }

    /**
     * The dialog and button arguments are not used. Any confirmation of the success alert leads to
     * login.
     */
    private fun onActivateSuccessConfirmed(dialog: DialogInterface, which: Int) {
        login()
    }
}
