/*
 * Runs the "forgot password" request for a typed account. A tap is checked for network access and
 * account format, then the view model is asked whether the account exists, and then either an
 * email or an SMS code is requested. On success the button shows a 60-second countdown and the
 * host activity is told through its callback interface. The loading dialog, the composite of
 * subscriptions and the countdown handle are shared by these steps. onAttach must set the callback
 * and onCreate must fetch the view model before onCreateView or any click uses them.
 */
package app.account3

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.alexa.ErrorMapper
import app.alexa.NetworkStatus
import app.api.ApiErrorCode
import retrofit2.HttpException as ApiException
import app.binding.NetworkHolder
import app.feedback.AppUtils.isValidAccount
import app.feedback.AppUtils.showAlertDialog
import app.state.UserManager
import app.ui.ProgressDialog
import app.logging.Logger
import com.tesla.android.vacuum.goog.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import java.lang.ref.WeakReference
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.ResponseBody

/**
 * Fragment for sending a password reset code.
 */
class ResetPwdSendCodeFragment : Fragment() {
    /**
     * Assigned in onCreateView; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var accountInput: EditText
    private lateinit var getCodeButton: Button

    /**
     * Holds every network and countdown subscription of the current view, so that onDestroyView
     * can cancel them all at once.
     */
    private val disposables = CompositeDisposable()
    /**
     * Kept separately so a new countdown can cancel only the previous one; the same disposable is
     * also added to disposables.
     */
    private var countdownSubscription: Disposable? = null
    /**
     * Created per request in showLoadingAndCheckAccount and dismissed on every success or error
     * path that ends the request.
     */
    private var loadingDialog: ProgressDialog? = null
    private lateinit var viewModel: ForgotPasswordModel

    /**
     * The host is held weakly, so get() may return null; callers use ?. and then skip the
     * notification.
     */
    private lateinit var resetPwdInterfaceRef: WeakReference<ResetPwdSendCodeFragmentInterface>

    /**
     * The host activity must implement this; onAttach enforces it.
     */
    interface ResetPwdSendCodeFragmentInterface {
        fun onResetCodeSent()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The cast uses the activity rather than the context argument, so the activity is the
            // object that must implement the interface.
            resetPwdInterfaceRef =
                WeakReference(activity as ResetPwdSendCodeFragmentInterface)
        } catch (e: ClassCastException) {
            // Rethrown with a message naming the activity, so a missing implementation fails at
            // attach time instead of on the first successful send.
            throw ClassCastException(
                activity.toString() + " must implement ResetPwdSendCodeFragmentInterface"
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so the same ForgotPasswordModel instance, including its account
        // field, is shared with anything else that asks that activity's provider.
        viewModel = ViewModelProvider(requireActivity()).get(ForgotPasswordModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val binding = NetworkHolder.inflate(inflater, container, false)
        accountInput = binding.editAccount
        getCodeButton = binding.buttonGetCode
        val userManager = UserManager.Instances

        // Prefill order: language is used if non-empty, and region only when language is empty;
        // the chosen value goes both into the input and into viewModel.account.
        if (!TextUtils.isEmpty(userManager.secondaryUser.language)) {
            accountInput.setText(userManager.secondaryUser.language)
            // Puts the cursor after the prefilled text.
            accountInput.setSelection(accountInput.text.length)
            viewModel.account = userManager.secondaryUser.language.toString()
        } else if (!TextUtils.isEmpty(userManager.secondaryUser.region)) {
            accountInput.setText(userManager.secondaryUser.region)
            accountInput.setSelection(accountInput.text.length)
            viewModel.account = userManager.secondaryUser.region.toString()
        }
        getCodeButton.setOnClickListener { onGetCodeClicked() }
        return binding.root
    }

    private fun showLoadingAndCheckAccount(account: String) {
        // A dialog still showing from an earlier tap is dismissed before its reference is
        // replaced, so it is not left on screen with no way to close it.
        loadingDialog?.takeIf { it.isShowing }?.let {
            it.dismiss()
            loadingDialog = null
        }
        loadingDialog = ProgressDialog.Builder(requireContext()).create()
        checkAccountExists(account)
    }

    private fun sendVerificationEmail(email: String) {
        // Results are moved to the main thread because both handlers touch dialogs and the button.
        disposables.add(
            viewModel.requestPasswordReset(email)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { onEmailSent(it) },
                    { onEmailSendError(it) }
                )
        )
    }

    private fun onEmailSent(response: ResponseBody) {
        Logger.info("send email success")
        loadingDialog?.dismiss()
        // The countdown starts before the host is notified.
        startCountdown()
        resetPwdInterfaceRef.get()?.onResetCodeSent()
    }

    private fun onEmailSendError(t: Throwable) {
        Logger.info("send email failed" + t.message)
        loadingDialog?.dismiss()

        // Each error is mapped to one message. For an HTTP error, the code from ErrorMapper
        // decides the message, and a null code falls into else, giving the network-error message.
        // Of the I/O errors, a SocketTimeoutException or a ConnectException gives the timeout
        // message, an UnknownHostException gives the network-error message, and anything else
        // gives the internal-error message.
        when (t) {
            is ApiException -> {
                when (ErrorMapper.toApiError(t)?.code) {
                    ApiErrorCode.SERVER_INTERNAL_ERROR,
                    ApiErrorCode.SERVER_NOT_IMPLEMENTED,
                    ApiErrorCode.SERVER_BAD_GETAWAY ->
                        showAlertDialog(requireContext(), R.string.warning_server_error)

                    ApiErrorCode.VERIFY_SEND_MOST ->
                        showAlertDialog(
                            requireContext(), R.string.warning_verify_code_request_failed
                        )

                    ApiErrorCode.INVALID_FAILED_OR_ARGUMENT ->
                        showAlertDialog(requireContext(), R.string.warning_invalid_account)

                    else ->
                        showAlertDialog(requireContext(), R.string.warning_network_error)
                }
            }

            is SocketTimeoutException -> showAlertDialog(
                requireContext(), R.string.warning_network_timeout
            )

            is UnknownHostException -> showAlertDialog(
                requireContext(), R.string.warning_network_error
            )

            is ConnectException -> showAlertDialog(
                requireContext(), R.string.warning_network_timeout
            )

            else -> showAlertDialog(requireContext(), R.string.warning_internal_error)
        }
    }

    private fun sendSmsCode(phoneNumber: String) {
        // Same error mapping and success steps as the email path, written inline with subscribeBy.
        disposables.add(
            viewModel.sendSmsCode(phoneNumber)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = { t ->
                        Logger.info("send sms failed" + t.message)
                        loadingDialog?.dismiss()

                        when (t) {
                            is ApiException -> {
                                when (ErrorMapper.toApiError(t)?.code) {
                                    ApiErrorCode.SERVER_INTERNAL_ERROR,
                                    ApiErrorCode.SERVER_NOT_IMPLEMENTED,
                                    ApiErrorCode.SERVER_BAD_GETAWAY ->
                                        showAlertDialog(
                                            requireContext(), R.string.warning_server_error
                                        )

                                    ApiErrorCode.VERIFY_SEND_MOST ->
                                        showAlertDialog(
                                            requireContext(),
                                            R.string.warning_verify_code_request_failed
                                        )

                                    ApiErrorCode.INVALID_FAILED_OR_ARGUMENT ->
                                        showAlertDialog(
                                            requireContext(), R.string.warning_invalid_account
                                        )

                                    else ->
                                        showAlertDialog(
                                            requireContext(), R.string.warning_network_error
                                        )
                                }
                            }

                            is SocketTimeoutException ->
                                showAlertDialog(requireContext(), R.string.warning_network_timeout)

                            is UnknownHostException ->
                                showAlertDialog(requireContext(), R.string.warning_network_error)

                            is ConnectException ->
                                showAlertDialog(requireContext(), R.string.warning_network_timeout)

                            else ->
                                showAlertDialog(requireContext(), R.string.warning_internal_error)
                        }
                    },
                    onSuccess = {
                        Logger.info("send sms success")
                        loadingDialog?.dismiss()
                        startCountdown()
                        resetPwdInterfaceRef.get()?.onResetCodeSent()
                    }
                )
        )
    }

    // Disables the button and shows a 60 second countdown on it.
    private fun startCountdown() {
        // Cancels any running countdown so two timers never write to the button.
        countdownSubscription?.dispose()
        // interval emits 0, 1, 2 and onward, starting one second after subscription. takeWhile
        // lets 0 to 60 through, which is 61 ticks. The value 61 fails the test and completes the
        // stream, and the complete handler restores the button.
        countdownSubscription = Observable.interval(1, TimeUnit.SECONDS)
            .takeWhile { it <= 60 }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { count ->
                    val text = resources.getString(R.string.fragment_register_phone_send_code)
                    // For example, count 15 shows the label with "(45)", and the last tick (count
                    // 60) shows "(0)".
                    getCodeButton.text = "$text(${60 - count})"
                    getCodeButton.isEnabled = false
                },
                {
                    // An error also restores the label and re-enables the button, so it can never
                    // stay disabled.
                    getCodeButton.setText(R.string.fragment_register_phone_send_code)
                    getCodeButton.isEnabled = true
                },
                {
                    getCodeButton.setText(R.string.fragment_register_phone_send_code)
                    getCodeButton.isEnabled = true
                }
            ).also { disposables.add(it) }
    }

    private fun stopCountdown() {
        // Disposing cancels the timer without calling the complete handler, so the button text is
        // not reset here.
        countdownSubscription?.dispose()
        countdownSubscription = null
    }

    /**
     * Called with the loading dialog already created; that dialog stays up through the following
     * send request.
     */
    private fun checkAccountExists(account: String) {
        disposables.add(
            viewModel.checkAccount(account)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { exists -> onAccountCheckResult(account, exists) },
                    { t -> onAccountCheckError(t) }
                )
        )
    }

    private fun onAccountCheckResult(account: String, exists: Boolean) {
        // Only an existing account leads to a send. When viewModel.isAccountValid returns true an
        // email is requested; otherwise the SMS path is used.
        if (exists) {
            Logger.info("account exist")
            if (viewModel.isAccountValid(account)) {
                sendVerificationEmail(account)
            } else {
                sendSmsCode(account)
            }
        } else {
            Logger.info("account not exist")
            // This branch ends the request, so the dialog is dismissed here; the send branches
            // dismiss it in their own handlers.
            loadingDialog?.dismiss()
            showAlertDialog(requireContext(), R.string.warning_account_not_exist)
        }
    }

    private fun onAccountCheckError(t: Throwable) {
        Logger.error("check account exist error")
        loadingDialog?.dismiss()

        // Unlike the send handlers, NOT_FOUND and ACCOUNT_NOT_EXISTS show the "account does not
        // exist" message here, and VERIFY_SEND_MOST has no case of its own.
        when (t) {
            is ApiException -> {
                when (ErrorMapper.toApiError(t)?.code) {
                    ApiErrorCode.SERVER_INTERNAL_ERROR,
                    ApiErrorCode.SERVER_NOT_IMPLEMENTED,
                    ApiErrorCode.SERVER_BAD_GETAWAY ->
                        showAlertDialog(requireContext(), R.string.warning_server_error)

                    ApiErrorCode.NOT_FOUND,
                    ApiErrorCode.ACCOUNT_NOT_EXISTS ->
                        showAlertDialog(requireContext(), R.string.warning_account_not_exist)

                    else ->
                        showAlertDialog(requireContext(), R.string.warning_network_error)
                }
            }

            is SocketTimeoutException -> showAlertDialog(
                requireContext(), R.string.warning_network_timeout
            )

            is UnknownHostException -> showAlertDialog(
                requireContext(), R.string.warning_network_error
            )

            is ConnectException -> showAlertDialog(
                requireContext(), R.string.warning_network_timeout
            )

            else -> showAlertDialog(requireContext(), R.string.warning_internal_error)
        }
    }

    private fun onGetCodeClicked() {
        // Stored before any check, so even input that fails validation ends up in the shared view
        // model.
        viewModel.account = accountInput.text.toString()
        // The connectivity check comes first, so offline users see that warning even for a
        // malformed account.
        if (!NetworkStatus.isOnline()) {
            showAlertDialog(requireContext(), R.string.warning_no_internet_connection)
        } else if (!isValidAccount(accountInput.text.toString())) {
            // Shown with the activity and an empty click listener, so the dialog's button only
            // closes it.
            showAlertDialog(
                requireActivity(), R.string.warning_invalid_account
            ) { dialog, which -> }
        } else {
            Logger.info(viewModel.account)
            // Reads the field again rather than viewModel.account; both hold the same text at this
            // point.
            showLoadingAndCheckAccount(accountInput.text.toString())
        }
    }

    /**
     * Cancels pending requests and the timer, so no late callback touches views or calls
     * requireContext after the view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        stopCountdown()
        if (!disposables.isDisposed) {
            // clear() rather than dispose() keeps the composite usable if the fragment creates a
            // new view and adds subscriptions again.
            disposables.clear()
        }
    }
}
