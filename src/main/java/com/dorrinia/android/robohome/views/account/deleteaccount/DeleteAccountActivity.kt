/*
 * Deletes the signed-in account after the user retypes the account email. A click on the delete
 * button opens an input dialog. Confirming compares the text with the current email and then calls
 * deleteAccount, which sends the request through the AccountDeletion view model with delayed
 * retries. Success clears both users and the message cache, opens login and finishes the account
 * and device-center screens. Errors are turned into alert messages. Subscriptions are kept in
 * disposables, which onDestroy disposes before releasing the view model.
 */
package com.dorrinia.android.robohome.views.account.deleteaccount

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import activity.ActivityStack
import activity.BaseActivity
import app.account.AccountDeletion
import app.alexa.ErrorMapper
import app.api.ApiErrorCode
import app.binding.DeleteAccountActivityBinding
import app.broadcast.MessageRepository
import app.feedback.AppUtils
import app.state.UserManager
import app.ui.ProgressDialog
import app.ui.TitleBarListener
import app.ui.TitleBarPart
import timber.log.Timber
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import retrofit2.HttpException
import okhttp3.ResponseBody
import com.dorrinia.android.robohome.views.account.AccountActivity
import com.dorrinia.android.robohome.views.center.DeviceCenterActivity
import com.dorrinia.android.robohome.views.controls.CenterToolbar
import com.dorrinia.android.robohome.views.login.LoginActivity
import com.tesla.android.vacuum.goog.R
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class DeleteAccountActivity : BaseActivity(), TitleBarListener, View.OnClickListener {
    private lateinit var deleteAccount: Button
    private lateinit var toolBar: CenterToolbar
    private lateinit var deleteAccountViewModel: AccountDeletion

    /**
     * Holds the deletion subscription so that onDestroy can cancel it if the activity goes away
     * while the request is pending.
     */
    private val disposables = CompositeDisposable()

    override fun onTitleBarAction(element: TitleBarPart) {
        if (element == TitleBarPart.BACK) {
            finish()
        }
    }

    override fun onClick(view: View?) {
        // Only the delete button triggers the dialog, and clicks from other views are ignored.
        if (view?.id == R.id.btn_delete_account) {
            val builder: AlertDialog.Builder = AlertDialog.Builder(this)
            // The dialog can't be dismissed by tapping outside it or pressing back, only by OK or
            // Cancel.
            builder.setCancelable(false)
            builder.setTitle(R.string.activity_delete_account_input_account_tip)
            val inputLayout = layoutInflater.inflate(R.layout.dialog_change_name, null)
            val editText = inputLayout.findViewById<EditText>(R.id.input_name)!!
            editText.requestFocus()
            builder.setView(inputLayout)
            builder.setPositiveButton(
                android.R.string.ok
            ) { dialog: DialogInterface?, which: Int ->
                val enterEmail = editText.text.toString()

                // Fall back to the primary user's email when the secondary user has no valid one
                val currentUserEmail: String?
                if (!UserManager.secondaryUser.hasValidEmail() && UserManager.secondaryUser.migrated && UserManager.primaryUser.email != null) {
                    // The primary user's email is used only when the secondary user has no valid
                    // email, is marked migrated, and the primary email is not null.
                    currentUserEmail = UserManager.primaryUser.email
                } else {
                    currentUserEmail = UserManager.secondaryUser.email
                }

                // Text made only of whitespace counts as empty and shows the empty-name warning.
                if (enterEmail.isEmpty() || enterEmail.isBlank()) {
                    AppUtils.showAlertDialog(
                        this,
                        R.string.activity_device_warning_region_name_empty
                    )
                } else if (enterEmail != currentUserEmail) {
                    AppUtils.showAlertDialog(
                        this,
                        R.string.activity_delete_account_input_account_invalid_tip
                    )
                } else {
                    deleteAccount()
                }
            }
            builder.setNegativeButton(
                android.R.string.cancel
            ) { dialog: DialogInterface?, which: Int -> }
            val dialog = builder.create()
            dialog.show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = DeleteAccountActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        toolBar = binding.toolbarDeleteAccount
        deleteAccount = binding.btnDeleteAccount
        deleteAccount.setOnClickListener(this)
        toolBar.setDelegate(this)
        // The view model is scoped to this activity through ViewModelProvider, so it is the same
        // instance for the activity's lifetime.
        deleteAccountViewModel = ViewModelProvider(this).get<AccountDeletion>(AccountDeletion::class.java)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (!disposables.isDisposed) {
            disposables.dispose()
        }
        // The view model is released after the subscriptions are disposed.
        deleteAccountViewModel.release()
    }

    @SuppressLint("CheckResult")
    private fun deleteAccount() {
        // The secondary user's userId is passed as the authorization for the delete call. If it is
        // null or empty, the method stops with an alert and sends nothing.
        val authorization = UserManager.secondaryUser.userId
        if (authorization.isNullOrEmpty()) {
            AppUtils.showAlertDialog(
                this,
                R.string.activity_account_warning_delete_miss_user_id
            )
            return
        }
        val activity = this
        val progressDialog = ProgressDialog.Builder(activity).create()
        // A new RetryWithDelay is built on each call, so its retry count starts at zero for every
        // deletion attempt. With (3, 1000), up to three retryable server errors are each retried
        // after one second.
        val disposable = deleteAccountViewModel.deleteAccount(authorization)
            .observeOn(AndroidSchedulers.mainThread())
            .retryWhen(RetryWithDelay(3, 1000))
            .subscribe(
                { responseBody: ResponseBody -> onDeleteSuccess(progressDialog, activity, responseBody) },
                { throwable: Throwable -> onDeleteError(progressDialog, activity, throwable) }
            )
        disposables.add(disposable)
    }

    private fun onDeleteSuccess(progressDialog: ProgressDialog, activity: DeleteAccountActivity, responseBody: ResponseBody) {
        // Dismiss progress dialog
        progressDialog.dismiss()

        // Clear the stored data of both users
        UserManager.secondaryUser.reset()
        // Both users are reset and have their accounts cleared, so no stored identity survives the
        // deletion.
        UserManager.secondaryUser.clearAccount()
        UserManager.primaryUser.reset()
        UserManager.primaryUser.clearAccount()

        // Clear the cached messages
        MessageRepository.getInstance().clear()

        // Jumps to page of login
        activity.startActivity(Intent(activity, LoginActivity::class.java))
        // Finishing these screens keeps back navigation from login from returning to pages of the
        // deleted account.
        ActivityStack.instance.finishActivity(AccountActivity::class.java)
        ActivityStack.instance.finishActivity(DeviceCenterActivity::class.java)
        activity.finish()
    }

    private fun onDeleteError(progressDialog: ProgressDialog, activity: DeleteAccountActivity, throwable: Throwable) {
        progressDialog.dismiss()
        Timber.e("delete account failed")
        // Three specific server codes, or any status of 500 or above, show the server-error alert.
        // For example, a 503 whose code is not among the three is matched by the status check. A
        // response that ErrorMapper maps to null falls back to 0 and shows the network-error
        // alert.
        if (throwable is HttpException) {
            val apiError = ErrorMapper.map(throwable)
            if (apiError?.code == ApiErrorCode.SERVER_INTERNAL_ERROR || apiError?.code == ApiErrorCode.SERVER_NOT_IMPLEMENTED || apiError?.code == ApiErrorCode.SERVER_BAD_GETAWAY) {
                AppUtils.showAlertDialog(activity, R.string.warning_server_error)
            } else if ((apiError?.statusCode ?: 0) >= 500) {
                AppUtils.showAlertDialog(activity, R.string.warning_server_error)
            } else {
                AppUtils.showAlertDialog(activity, R.string.warning_network_error)
            }
        } else if (throwable is SocketTimeoutException) {
            AppUtils.showAlertDialog(activity, R.string.warning_network_timeout)
        } else if (throwable is UnknownHostException) {
            activity.showNetworkError()
        } else if (throwable is ConnectException) {
            AppUtils.showAlertDialog(activity, R.string.warning_network_timeout)
        } else {
            // Any other throwable, including non-network failures, shows the internal-error alert.
            AppUtils.showAlertDialog(activity, R.string.warning_internal_error)
        }
    }
}
