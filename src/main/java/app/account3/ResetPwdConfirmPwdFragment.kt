/*
 * Collects a verification code and a new password typed twice, checks them locally, then sends a
 * reset request through the activity-scoped ForgotPasswordModel and reports every outcome in an
 * alert dialog. submitReset is the single entry from the confirm button: it stops at the first
 * failed local check, then picks one of two server paths based on viewModel.isAccountValid. When
 * that check is true, resetEmailPwd sends password and pin in one updateUser call; otherwise
 * checkPin first verifies the code for the account and only on success calls resetPhonePwd. Each
 * request result is observed on the main thread and held in one CompositeDisposable that is
 * cleared when the view is destroyed. The host activity must implement ResetPwdInterface, which
 * receives the back and reset-finished events.
 */
package app.account3

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.binding.FragmentResetPwdBinding
import app.feedback.AppUtils
import app.alexa.ErrorMapper
import app.alexa.NetworkStatus
import app.api.ApiErrorCode
import app.logging.Logger
import com.dorrinia.android.common_models.moshi.UserMoshi
import com.tesla.android.vacuum.goog.R
import java.lang.ref.WeakReference
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.HttpException
import io.reactivex.rxkotlin.subscribeBy

/**
 * Fragment for entering the verify code and the new password
 */
class ResetPwdConfirmPwdFragment : Fragment() {

    /**
     * New password EditText
     */
    private lateinit var editNewPwd: EditText

    /**
     * Confirm password EditText
     */
    private lateinit var editConfirmPwd: EditText

    /**
     * Verify code EditText
     */
    private lateinit var editCode: EditText

    /**
     * Password visibility of new password EditText
     */
    private var newPwdVisible: Boolean = false

    /**
     * Password visibility of confirm password EditText
     */
    private var confirmPwdVisible: Boolean = false

    /**
     * ViewModel
     */
    private lateinit var viewModel: ForgotPasswordModel

    /**
     * Interface for resetting user's password
     */
    private lateinit var resetPwdInterface: WeakReference<ResetPwdInterface>

    /**
     * Composite disposables
     */
    private val disposables = io.reactivex.disposables.CompositeDisposable()

    /**
     * Eye icons beside the two password fields; their background shows the closed eye while the
     * field is masked and the open eye while it shows plain text.
     */
    private lateinit var ivNewPwdEye: ImageView
    private lateinit var ivConfirmPwdEye: ImageView

    /**
     * Runs before onCreate and onCreateView, so the callback reference exists before any button
     * can be clicked. The cast fails with ClassCastException when the host activity does not
     * implement ResetPwdInterface, and it is rethrown with the activity name in the message.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The weak reference does not keep the activity alive, so get() may return null later;
            // every use below calls it through a safe call, and a gone activity just means the
            // callback is skipped.
            resetPwdInterface = WeakReference(activity as ResetPwdInterface)
        } catch (e: ClassCastException) {
            throw ClassCastException(activity.toString() + " must implement ResetPwdInterface")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity rather than the fragment, so this returns the same
        // ForgotPasswordModel instance that other fragments of the same activity get, and account
        // is read from it in submitReset.
        viewModel =
            ViewModelProvider(requireActivity()).get(ForgotPasswordModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding stays local; the needed views are copied into lateinit fields, which must be
        // set here before any click handler or toggle touches them.
        val binding = FragmentResetPwdBinding.inflate(inflater, container, false)
        editCode = binding.editCode
        editNewPwd = binding.editNewPwd
        editConfirmPwd = binding.editConfirmPwd
        ivNewPwdEye = binding.resetNewPasswordEye
        ivConfirmPwdEye = binding.resetConfirmPasswordEye
        binding.btnBack.setOnClickListener(this::onBackClick)
        binding.btnConfirm.setOnClickListener(this::onConfirmClick)
        ivNewPwdEye.setOnClickListener(this::onNewPwdEyeClick)
        ivConfirmPwdEye.setOnClickListener(this::onConfirmPwdEyeClick)
        // Both password fields start masked, matching newPwdVisible and confirmPwdVisible starting
        // false, and the icons below are set to the closed image to keep them in step with that
        // state.
        editNewPwd.transformationMethod = PasswordTransformationMethod.getInstance()
        editConfirmPwd.transformationMethod = PasswordTransformationMethod.getInstance()
        // context is null only when the fragment is not attached; in that case the icons keep
        // whatever background the layout gives them.
        context?.also {
            ivNewPwdEye.background = ContextCompat.getDrawable(it, R.mipmap.activity_register_eye_closed)
            ivConfirmPwdEye.background = ContextCompat.getDrawable(it, R.mipmap.activity_register_eye_closed)
        }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear() disposes every pending request but leaves the composite usable, so requests
        // started after the view is recreated can still be added; disposing here stops result
        // handlers from calling requireContext() or showing dialogs after the view is gone.
        if (!disposables.isDisposed) {
            disposables.clear()
        }
    }

    private fun onBackClick(v: View) {
        resetPwdInterface.get()?.onBack()
    }

    private fun onConfirmClick(v: View) {
        submitReset()
    }

    private fun onNewPwdEyeClick(v: View) {
        toggleNewPwdVisibility()
    }

    private fun onConfirmPwdEyeClick(v: View) {
        toggleConfirmPwdVisibility()
    }

    private fun onLengthDialogDismiss(dialog: DialogInterface, which: Int) {

    }

    private fun onMismatchDialogDismiss(dialog: DialogInterface, which: Int) {

    }

    private fun onFillCodeDialogDismiss(dialog: DialogInterface, which: Int) {
    }

    /**
     * Flips the flag and applies the matching transformation and icon: true shows the text as
     * typed, false masks it with dots.
     */
    private fun toggleNewPwdVisibility() {
        newPwdVisible = !newPwdVisible
        if (newPwdVisible) {
            editNewPwd.transformationMethod = HideReturnsTransformationMethod.getInstance()
            ivNewPwdEye.background =
                ContextCompat.getDrawable(requireActivity(), R.mipmap.activity_register_eye_opened)
        } else {
            editNewPwd.transformationMethod = PasswordTransformationMethod.getInstance()
            ivNewPwdEye.background =
                ContextCompat.getDrawable(requireActivity(), R.mipmap.activity_register_eye_closed)
        }
        // Swapping the transformation method can reset the cursor position, so the cursor is put
        // back after the last character.
        editNewPwd.setSelection(editNewPwd.text.length)
    }

    /**
     * Same toggle as toggleNewPwdVisibility, applied to the confirm field and its own flag, so the
     * two fields are shown or hidden independently of each other.
     */
    private fun toggleConfirmPwdVisibility() {
        confirmPwdVisible = !confirmPwdVisible
        if (confirmPwdVisible) {
            editConfirmPwd.transformationMethod = HideReturnsTransformationMethod.getInstance()
            ivConfirmPwdEye.background =
                ContextCompat.getDrawable(requireActivity(), R.mipmap.activity_register_eye_opened)
        } else {
            editConfirmPwd.transformationMethod = PasswordTransformationMethod.getInstance();
            ivConfirmPwdEye.background =
                ContextCompat.getDrawable(requireActivity(), R.mipmap.activity_register_eye_closed)
        }
        editConfirmPwd.setSelection(editConfirmPwd.text.length)
    }

    /**
     * Checks run in a fixed order and each failure shows one dialog and returns, so the user sees
     * only the first problem: connectivity, then new password length, then match with the
     * confirmation, then a non-empty code.
     */
    private fun submitReset() {
        val newPwd = editNewPwd.text.toString()
        val confirmPwd = editConfirmPwd.text.toString()

        // Checked before any field content, so an offline user gets the connection warning even
        // when the fields are also invalid.
        if (!NetworkStatus.isOnline()) {
            AppUtils.showAlertDialog(requireContext(), R.string.warning_no_internet_connection)
            return
        }

        // Length must be 6 to 20 characters inclusive: a 5-character password is rejected, 6 and
        // 20 characters pass, 21 is rejected.
        if (TextUtils.isEmpty(newPwd) ||
            newPwd.length < 6 ||
            newPwd.length > 20
        ) {
            AppUtils.showAlertDialog(
                requireActivity(),
                R.string.fragment_reset_pwd_warning_password_length_limit,
                DialogInterface.OnClickListener { dialog, which -> onLengthDialogDismiss(dialog, which) }
            )
            return
        }

        // Exact string comparison, so case and surrounding spaces count; the confirmation needs no
        // length check of its own because a match implies the same length.
        if (newPwd != confirmPwd) {
            AppUtils.showAlertDialog(
                requireActivity(),
                R.string.fragment_reset_pwd_warning_password_not_match,
                DialogInterface.OnClickListener { dialog, which -> onMismatchDialogDismiss(dialog, which) }
            )
            return
        }

        // The code is only checked for being empty; its format and length are left to the server.
        if (TextUtils.isEmpty(editCode.text.toString())) {
            AppUtils.showAlertDialog(
                requireActivity(),
                R.string.fragment_reset_pwd_warning_fill_verify_code,
                DialogInterface.OnClickListener { dialog, which -> onFillCodeDialogDismiss(dialog, which) }
            )
            return
        }

        // When the account passes isAccountValid, the code is sent together with the new password
        // in a single update; otherwise the account is passed as the phone argument and the code
        // is verified in a separate call first.
        if (viewModel.isAccountValid(viewModel.account)) {
            val userMoshi = UserMoshi()
            userMoshi.password = newPwd
            userMoshi.pin = editCode.text.toString()
            resetEmailPwd(userMoshi);
        } else {
            val phone = viewModel.account
            checkPin(phone, newPwd, editCode.text.toString());
        }
    }


    /**
     * Check the pin
     */
    private fun checkPin(phone: String, newPwd: String, code: String) {
        // observeOn moves the result to the main thread because both handlers show dialogs and
        // read fragment state.
        val single = viewModel.verifyPhoneCode(phone, code)
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())

        // The first lambda is the error handler and the second the success handler; the
        // subscription goes into disposables so onDestroyView can cancel it.
        disposables.add(single.subscribeBy(
            { err ->
                Logger.log("check pin failed" + err.message)
                if (err is HttpException) {
                    // The result of toApiError is read with safe calls, so a null mapping matches
                    // none of the code comparisons and ends at the generic network warning.
                    val apiErr = ErrorMapper.toApiError(err)
                    // The three server-side codes share one message; for example, a bad gateway
                    // reply shows warning_server_error rather than anything about the code or
                    // account.
                    if (apiErr?.code == ApiErrorCode.SERVER_INTERNAL_ERROR ||
                        apiErr?.code == ApiErrorCode.SERVER_NOT_IMPLEMENTED ||
                        apiErr?.code == ApiErrorCode.SERVER_BAD_GETAWAY
                    ) {
                        AppUtils.showAlertDialog(requireContext(), R.string.warning_server_error);
                    } else if (apiErr?.code == ApiErrorCode.INVALID_FAILED_OR_ARGUMENT) {
                        AppUtils.showAlertDialog(
                            requireContext(),
                            R.string.warning_invalid_account
                        );
                    } else if (apiErr?.code == ApiErrorCode.NOT_FOUND ||
                        apiErr?.code == ApiErrorCode.INVALID_PIN
                    ) {
                        AppUtils.showAlertDialog(
                            requireContext(),
                            R.string.warning_wrong_verify_code
                        );
                    } else if (apiErr?.code == ApiErrorCode.NOT_FOUND ||
                        apiErr?.code == ApiErrorCode.ACCOUNT_NOT_EXISTS
                    ) {
                        AppUtils.showAlertDialog(
                            requireContext(),
                            R.string.warning_account_not_exist
                        );
                    } else {
                        AppUtils.showAlertDialog(
                            requireContext(),
                            R.string.warning_network_error
                        );
                    }
                } else if (err is SocketTimeoutException) {
                    // Timeouts and refused connections both show the timeout message, while an
                    // unresolved host shows the general network error.
                    AppUtils.showAlertDialog(
                        requireContext(),
                        R.string.warning_network_timeout
                    );
                } else if (err is UnknownHostException) {
                    AppUtils.showAlertDialog(
                        requireContext(),
                        R.string.warning_network_error
                    );
                } else if (err is ConnectException) {
                    AppUtils.showAlertDialog(
                        requireContext(),
                        R.string.warning_network_timeout
                    );
                } else {
                    // Any throwable not matched above, including non-network errors, shows the
                    // internal error message.
                    AppUtils.showAlertDialog(
                        requireContext(),
                        R.string.warning_internal_error
                    );
                }
            },
            {
                Logger.log("check pin success")
                // Reached only after the server accepted the code; a new UserMoshi carries the
                // same password and code into the second request, so this path makes two calls in
                // sequence.
                val userMoshi = UserMoshi()
                userMoshi.password = newPwd
                userMoshi.pin = code
                resetPhonePwd(userMoshi)
            }
        ))
    }

    /**
     * Single-request reset: the pin travels inside the update itself, so a wrong code comes back
     * as an HTTP error from this call rather than from a separate check.
     */
    private fun resetEmailPwd(userMoshi: UserMoshi) {
        val single = viewModel.updateUser(userMoshi)
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        disposables.add(single.subscribeBy(
            { err ->
                Logger.log("reset email pwd failed" + err.message)
                if (err is HttpException) {
                    var apiErr = ErrorMapper.toApiError(err)
                    if (apiErr?.code == ApiErrorCode.SERVER_INTERNAL_ERROR ||
                        apiErr?.code == ApiErrorCode.SERVER_NOT_IMPLEMENTED ||
                        apiErr?.code == ApiErrorCode.SERVER_BAD_GETAWAY
                    ) {
                        AppUtils.showAlertDialog(requireContext(), R.string.warning_server_error)
                    } else if (apiErr?.code == ApiErrorCode.BAD_REQUEST) {
                        // BAD_REQUEST is the only code mapped to the wrong-code message on this
                        // path, while the phone path uses INVALID_PIN for the same message.
                        AppUtils.showAlertDialog(
                            requireContext(),
                            R.string.warning_wrong_verify_code
                        );
                    } else {
                        AppUtils.showAlertDialog(
                            requireContext(),
                            R.string.warning_network_error
                        )
                    }
                } else if (err is SocketTimeoutException) {
                    AppUtils.showAlertDialog(
                        requireContext(),
                        R.string.warning_network_timeout
                    )
                } else if (err is UnknownHostException) {
                    AppUtils.showAlertDialog(
                        requireContext(),
                        R.string.warning_network_error
                    );
                } else if (err is ConnectException) {
                    AppUtils.showAlertDialog(
                        requireContext(),
                        R.string.warning_network_timeout
                    );
                } else {
                    AppUtils.showAlertDialog(
                        requireContext(),
                        R.string.warning_internal_error
                    );
                }
            },
            {
                Logger.log("reset email pwd success")
                // The user must press the dialog button to continue; it calls onPasswordReset on
                // the host only if the weak reference still holds the activity.
                AppUtils.showAlertDialog(
                    activity!!,
                    R.string.fragment_reset_pwd_warning_password_reset_relogin,
                    DialogInterface.OnClickListener { _, _ -> resetPwdInterface.get()?.onPasswordReset() }
                );
            }
        ))
    }

    /**
     * Reset phone password
     */
    private fun resetPhonePwd(userMoshi: UserMoshi) {
        // Runs only from the success handler in checkPin, after the code was accepted, and the
        // code is still sent again in userMoshi.pin.
        val single = viewModel.editUser(userMoshi)
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())

        disposables.add(single.subscribeBy(
            { err ->
                Logger.log("reset phone pwd failed" + err.message)
                if (err is HttpException) {
                    val apiErr = ErrorMapper.toApiError(err)
                    if (apiErr?.code == ApiErrorCode.SERVER_INTERNAL_ERROR ||
                        apiErr?.code == ApiErrorCode.SERVER_NOT_IMPLEMENTED ||
                        apiErr?.code == ApiErrorCode.SERVER_BAD_GETAWAY
                    ) {
                        AppUtils.showAlertDialog(requireContext(), R.string.warning_server_error);
                    } else if (apiErr?.code == ApiErrorCode.INVALID_PIN) {
                        // INVALID_PIN maps to the wrong-code message; any other HTTP code outside
                        // the server group falls back to the network warning.
                        AppUtils.showAlertDialog(
                            requireContext(),
                            R.string.warning_wrong_verify_code
                        );
                    } else {
                        AppUtils.showAlertDialog(
                            requireContext(),
                            R.string.warning_network_error
                        );
                    }
                } else if (err is SocketTimeoutException) {
                    AppUtils.showAlertDialog(
                        requireContext(),
                        R.string.warning_network_timeout
                    );
                } else if (err is UnknownHostException) {
                    AppUtils.showAlertDialog(
                        requireContext(),
                        R.string.warning_network_error
                    );
                } else if (err is ConnectException) {
                    AppUtils.showAlertDialog(
                        requireContext(),
                        R.string.warning_network_timeout
                    );
                } else {
                    AppUtils.showAlertDialog(
                        requireContext(),
                        R.string.warning_internal_error
                    );
                }
            },
            {
                Logger.log("reset phone pwd success")
                // Same completion dialog as the email path, so both paths end at onPasswordReset
                // on the host once the user confirms.
                AppUtils.showAlertDialog(
                    activity!!,
                    R.string.fragment_reset_pwd_warning_password_reset_relogin,
                    DialogInterface.OnClickListener { _, _ -> resetPwdInterface.get()?.onPasswordReset() }
                );
            }
        ))
    }

    /**
     * Interface for resetting user's password
     */
    interface ResetPwdInterface {

        /**
         * On back icon clicked
         */
        fun onBack()

        /**
         * On password reset
         */
        fun onPasswordReset()
    }
}
