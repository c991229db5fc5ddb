/*
 * Lets the user share the currently selected device with another account, reading the device, the
 * looked-up user and that user's icon from an activity-scoped LanteToViewModel. The search button
 * normalises the typed account and calls fetchUserInfo. On success, the search panel is swapped
 * for a confirmation panel showing the avatar and nickname. The confirm button runs
 * shareDeviceToUser, and only its success leads to sendInvitation, which alerts and then calls
 * onShareFinished on the host activity. Every Rx subscription is observed on the Android main
 * thread and collected in compositeDisposable, which onDestroy clears.
 */
package app.lanteto

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.alexa.ErrorMapper
import app.binding.AddShareBinding
import app.device.DeviceCatalog
import app.feedback.AppUtils
import app.api.ApiErrorCode
import app.state.UserManager
import app.ui.ProgressDialog as LoadingDialog
import com.dorrinia.android.robohome.views.settings.share_device.CustomEditText
import com.tesla.android.vacuum.goog.R
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class AddShareFragment : Fragment() {

    /**
     * Scoped to the activity in onCreate, so the device, user and userIcon it holds are the same
     * instance the activity and other fragments use.
     */
    private lateinit var viewModel: LanteToViewModel
    private var searchButton: Button? = null
    private var accountEditText: CustomEditText? = null
    private var deviceImage: ImageView? = null
    private var shareHintText: TextView? = null
    private var searchLayout: ConstraintLayout? = null
    private var userInfoLayout: ConstraintLayout? = null
    private var userAvatar: ImageView? = null
    private var userNameText: TextView? = null
    private var confirmButton: Button? = null
    /**
     * Replaced on each button press; if the previous dialog is still showing, it is dismissed and
     * the field nulled before a new one is built.
     */
    private var loadingDialog: LoadingDialog? = null
    /**
     * Assigned in onAttach from the host activity; used only in alert callbacks to close the share
     * flow.
     */
    private lateinit var iAddShareInteraction: IAddShareInteraction
    /**
     * Holds the subscriptions from fetchUserInfo, shareDeviceToUser and sendInvitation so
     * onDestroy can cancel them together.
     */
    private val compositeDisposable = io.reactivex.disposables.CompositeDisposable()

    /**
     * Host activities must implement this; onShareFinished is called when the invitation is sent
     * or when the invitee already has the device.
     */
    interface IAddShareInteraction {
        fun onShareFinished()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The cast fails for a host that does not implement IAddShareInteraction, and the
            // ClassCastException is rethrown as a RuntimeException, so attaching to such an
            // activity crashes.
            iAddShareInteraction = (requireActivity()) as IAddShareInteraction
        } catch (e: ClassCastException) {
            throw RuntimeException("type conversion failed")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passing requireActivity() as the owner returns the activity's ViewModel instance rather
        // than one private to this fragment.
        viewModel =
            ViewModelProvider(
                requireActivity(),
            )[LanteToViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val binding: AddShareBinding = AddShareBinding.inflate(inflater, container, false)
        accountEditText = binding.shareAccountEdit
        searchButton = binding.shareBtnOk
        deviceImage = binding.shareDeviceIv
        shareHintText = binding.shareText
        searchLayout = binding.shareConstraint
        userInfoLayout = binding.shareSureConstraint
        userAvatar = binding.shareUserIv
        userNameText = binding.shareAccountTv
        confirmButton = binding.shareBtnSure
        // Starting state: only the account search panel is visible; fetchUserInfo swaps the two
        // panels when a different user is found.
        searchLayout?.visibility = View.VISIBLE
        userInfoLayout?.visibility = View.GONE
        val productLine = viewModel.getDevice()?.manufacturerId
        val generation = viewModel.getDevice()?.modelId

        // The catalog image is set only when both manufacturerId and modelId are present;
        // otherwise the layout's default image stays.
        if (productLine != null && generation != null) {
            deviceImage?.setImageBitmap(
                DeviceCatalog.instance.getDeviceBitmap(productLine, generation, null)
            )
        }

        shareHintText?.apply {
            val hintStr = getString(R.string.fragment_device_share_text_share_with_friends)
            val deviceName = viewModel.getDevice()?.deviceName
            // The string resource carries a format argument that receives the device name.
            val text = String.format(hintStr, deviceName)
            this.text = text
        }

        // friend account input
        searchButton?.setOnClickListener {
            loadingDialog?.apply {
                if (isShowing) {
                    dismiss()
                    loadingDialog = null
                }
            }
            val account =
                accountEditText?.text?.trim().toString()
                    .replace(" ", "").let {
                        if (it.contains("@")) {
                            it // keep character '-' in an account
                        } else {
                            it.replace("-", "") // remove character '-'
                        }
                    }

            // Inputs rejected by AppUtils.isValidAccount get a warning, and the click ends without
            // any lookup.
            if (!AppUtils.isValidAccount(account)) {
                AppUtils.showAlertDialog(
                    requireActivity(),
                    R.string.warning_invalid_account,
                ) {_, _ -> }
                return@setOnClickListener
            }
            // Only a non-empty account creates a loading dialog and starts the lookup.
            if (account.isNotEmpty()) {
                loadingDialog = LoadingDialog.Builder(requireContext()).create()
                fetchUserInfo(account)
            }
        }

        // confirm user button
        confirmButton?.setOnClickListener {
            loadingDialog?.apply {
                if (isShowing) {
                    dismiss()
                    loadingDialog = null
                }
            }
            // Each confirm press builds a fresh loading dialog before the share request, mirroring
            // the search button.
            loadingDialog = LoadingDialog.Builder(requireContext()).create()
            shareDeviceToUser()
        }

        return binding.root
    }

    private fun shareDeviceToUser() {
        // Requires a device in the view model and a user with a non-null account; the !! operators
        // throw otherwise. The invitee comes from the view model's user, not from the text field.
        val deviceId = viewModel.getDevice()!!.deviceId
        val invitee = viewModel.getUser()!!.account!!
        compositeDisposable.add(
            viewModel.fetchDeviceUser(deviceId, invitee)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({
                    timber.log.Timber.d("share device to user success")
                    loadingDialog?.dismiss()
                    // The invitation step runs only after fetchDeviceUser succeeds; its own
                    // success alert is what closes the flow.
                    sendInvitation()
                }, { err ->
                    timber.log.Timber.e(err, "share device to user failed")
                    loadingDialog?.dismiss()
                    when (err) {
                        is retrofit2.HttpException -> {
                            val error = ErrorMapper.map(err)
                            // HTTP errors are mapped by ErrorMapper; a null mapping falls through
                            // to the else branch.
                            when (error?.code) {
                                // The alert's OK handler calls onShareFinished, so the flow closes
                                // just as it does on success.
                                ApiErrorCode.INVALID_INVITEE -> {
                                    // invitee is already a user of the device
                                    AppUtils.showAlertDialog(
                                        requireContext(),
                                        R.string.fragment_share_device_warning_already_a_user,
                                    ) { _, _ ->
                                        iAddShareInteraction.onShareFinished()
                                    }
                                }
                                else -> {
                                    // A missing status code counts as 0. So 503 shows the server
                                    // error, while 404 or an unmapped error shows the network
                                    // error.
                                    if ((error?.statusCode ?: 0) >= 500) {
                                        AppUtils.showAlertDialog(
                                            requireContext(),
                                            R.string.warning_server_error,
                                        )
                                    } else {
                                        AppUtils.showAlertDialog(
                                            requireContext(),
                                            R.string.warning_network_error,
                                        )
                                    }
                                }
                            }
                        }

                        is SocketTimeoutException -> {
                            // Timeouts and refused connections (the ConnectException branch below)
                            // both show the same timeout warning.
                            AppUtils.showAlertDialog(
                                requireContext(),
                                R.string.warning_network_timeout,
                            )
                        }

                        is ConnectException -> {
                            AppUtils.showAlertDialog(
                                requireContext(),
                                R.string.warning_network_timeout,
                            )
                        }

                        else -> {
                            // Any other failure, including UnknownHostException in this method,
                            // shows the internal error alert.
                            AppUtils.showAlertDialog(
                                requireContext(),
                                R.string.warning_internal_error,
                            )
                        }
                    }
                })
        )
    }

    private fun fetchUserInfo(account: String) {
        // Looks the account up through the view model; the subscription is stored in
        // compositeDisposable at the end of this method.
        val disposable = viewModel.fetchUserByAccount(account)
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe({ value ->
                timber.log.Timber.d("get user info success")
                loadingDialog?.dismiss()
                // The primary user is used only when the view reference is present and reports
                // isNewGenDevice; a missing reference or false picks the secondary user.
                val currentUserId =
                    if (viewModel.getViewRef()?.get()?.isNewGenDevice() == true) {
                        UserManager.primaryUser
                    } else {
                        UserManager.secondaryUser
                    }.userId
                // Case-sensitive comparison of the returned account with the chosen userId; with
                // Kotlin's nullable equals, a null account matches only a null id.
                if (value?.account.equals(currentUserId, false)) {
                    // device cannot be shared to the current user
                    AppUtils.showAlertDialog(
                        requireContext(),
                        R.string.fragment_device_share_warning_not_share_to_self,
                    )
                } else {
                    // Switches to the confirmation panel, where confirmButton starts the share.
                    searchLayout?.visibility = View.GONE
                    userInfoLayout?.visibility = View.VISIBLE
                    // Falls back to the bundled default avatar when the view model has no icon.
                    val inviteeIcon =
                        viewModel.userIcon
                            ?: BitmapFactory.decodeResource(
                                resources,
                                R.mipmap.default_user_avatar,
                            )
                    // Wraps the bitmap so it is drawn cropped to a circle.
                    val avatar = RoundedBitmapDrawableFactory.create(resources, inviteeIcon)
                    avatar.setCircular(true)
                    userAvatar?.setImageDrawable(avatar)
                    // The nickname is read from the view model's user, not from the lookup result
                    // value.
                    userNameText?.text = viewModel.getUser()?.nickname
                }
            }, { err ->
                timber.log.Timber.e(err, "get user info failed")
                loadingDialog?.dismiss()
                when (err) {
                    is retrofit2.HttpException -> {
                        val error = ErrorMapper.map(err)
                        when (error?.code) {
                            // NOT_FOUND is the only mapped code given its own message here; others
                            // follow the same 500 threshold as in shareDeviceToUser.
                            ApiErrorCode.NOT_FOUND -> {
                                AppUtils.showAlertDialog(
                                    requireContext(),
                                    R.string.warning_account_not_exist,
                                )
                            }
                            else -> {
                                if ((error?.statusCode ?: 0) >= 500) {
                                    AppUtils.showAlertDialog(
                                        requireContext(),
                                        R.string.warning_server_error,
                                    )
                                } else {
                                    AppUtils.showAlertDialog(
                                        requireContext(),
                                        R.string.warning_network_error,
                                    )
                                }
                            }
                        }
                    }
                    is SocketTimeoutException -> {
                        AppUtils.showAlertDialog(requireContext(), R.string.warning_network_timeout)
                    }
                    is UnknownHostException -> {
                        // Unlike shareDeviceToUser, an unknown host here shows the network error
                        // instead of the internal error.
                        AppUtils.showAlertDialog(requireContext(), R.string.warning_network_error)
                    }
                    is ConnectException -> {
                        AppUtils.showAlertDialog(requireContext(), R.string.warning_network_timeout)
                    }
                    else -> {
                        AppUtils.showAlertDialog(requireContext(), R.string.warning_internal_error)
                    }
                }
            })
        compositeDisposable.add(disposable)
    }

    private fun sendInvitation() {
        // Same device precondition as shareDeviceToUser. The loading dialog was already dismissed
        // there, so this step touches no dialog.
        val deviceId = viewModel.getDevice()!!.deviceId
        compositeDisposable.add(
            viewModel.loadCounts(
                deviceId,
            ).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({
                    // Closing the confirmation alert is the normal end of a successful share.
                    AppUtils.showAlertDialog(
                        requireContext(),
                        R.string.fragment_device_share_text_invitation_sent,
                    ) { _, _ ->
                        iAddShareInteraction.onShareFinished()
                    }
                }, { err ->
                    timber.log.Timber.e("get share number failed${err.message}")
                    when (err) {
                        is UnknownHostException -> {
                            // A DNS failure here shows the no-connection warning, a message used
                            // by no other handler in this class.
                            AppUtils.showAlertDialog(
                                requireContext(),
                                R.string.warning_no_internet_connection,
                            )
                        }
                        is retrofit2.HttpException -> {
                            val error = ErrorMapper.map(err)
                            when (error?.code) {
                                // These three mapped server codes show the server error; any other
                                // code, or a null mapping, shows the network error.
                                ApiErrorCode.SERVER_INTERNAL_ERROR,
                                ApiErrorCode.SERVER_BAD_GETAWAY,
                                ApiErrorCode.SERVER_NOT_IMPLEMENTED,
                                -> {
                                    AppUtils.showAlertDialog(
                                        requireContext(),
                                        R.string.warning_server_error,
                                    )
                                }
                                // Login and token codes show the failed-to-connect message.
                                ApiErrorCode.NO_LOGIN_INFO,
                                ApiErrorCode.INVALID_USER_ID,
                                ApiErrorCode.INVALID_REFRESH_TOKEN,
                                -> {
                                    AppUtils.showAlertDialog(
                                        requireContext(),
                                        R.string.warning_failed_to_connect_the_server,
                                    )
                                }
                                else -> {
                                    AppUtils.showAlertDialog(
                                        requireContext(),
                                        R.string.warning_network_error,
                                    )
                                }
                            }
                        }
                        is SocketTimeoutException -> {
                            AppUtils.showAlertDialog(
                                requireContext(),
                                R.string.warning_network_timeout,
                            )
                        }
                        is ConnectException -> {
                            AppUtils.showAlertDialog(
                                requireContext(),
                                R.string.warning_network_timeout,
                            )
                        }
                        else -> {
                            AppUtils.showAlertDialog(
                                requireContext(),
                                R.string.warning_internal_error,
                            )
                        }
                    }
                })
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // clear() disposes every stored subscription without disposing the container, so no result
        // callback runs after the fragment is destroyed.
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.clear()
        }
    }

    fun clearAccountInput() {
        // Public hook for the host to empty the account field; it does nothing if the view is not
        // bound.
        accountEditText?.text?.clear()
    }
}
