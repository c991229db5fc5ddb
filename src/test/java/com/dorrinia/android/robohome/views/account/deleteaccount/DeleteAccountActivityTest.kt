/*
 * Drives deletion from the account row to the delete screen, where the delete button opens a
 * confirm dialog that takes the account's e-mail retyped. One test completes the deletion and
 * expects the login screen with the cloud user gone. The other revokes the session first and
 * expects an error alert, no new screen and the user still in the cloud.
 */
package com.dorrinia.android.robohome.views.account.deleteaccount

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import app.ui.GenericCell.CellType
import com.dorrinia.android.robohome.views.AppDriver
import com.tesla.android.vacuum.goog.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeleteAccountActivityTest {
    @Before
    fun freshInstall() = AppDriver.freshInstall(AppDriver.LAUNCH, AppDriver.LOGIN, AppDriver.DEVICE_CENTER, AppDriver.ACCOUNT, AppDriver.DELETE_ACCOUNT)

    @Test
    fun retypedEmailDeletesTheAccountAndReturnsToLogin() {
        AppDriver.account("eli@example.com", "secret-7")
        val account = AppDriver.openAccount(AppDriver.signIn("eli@example.com", "secret-7"))
        AppDriver.row(account, CellType.DELETE_ACCOUNT).performClick()
        val delete = AppDriver.next(account, AppDriver.DELETE_ACCOUNT)

        val confirm = AppDriver.clickForAlert(delete.findViewById<View>(R.id.btn_delete_account)!!)
        // The dialog is filled with the same e-mail the account was created with.
        confirm.findViewById<EditText>(R.id.input_name)!!.setText("eli@example.com")
        AppDriver.ok(confirm)

        AppDriver.next(delete, AppDriver.LOGIN)
        assertNull(AppDriver.cloudUser("eli@example.com"))
    }

    @Test
    fun refusedDeletionShowsTheErrorAndStaysOnTheScreen() {
        val user = AppDriver.account("ida@example.com", "secret-7")
        val account = AppDriver.openAccount(AppDriver.signIn("ida@example.com", "secret-7"))
        AppDriver.row(account, CellType.DELETE_ACCOUNT).performClick()
        val delete = AppDriver.next(account, AppDriver.DELETE_ACCOUNT)
        // Revoking the user's tokens while the delete screen is open makes the delete request
        // fail.
        synchronized(AppDriver.cloud.state) { AppDriver.cloud.state.tokens.revokeUser(user["user_id"] as String) }

        val confirm = AppDriver.clickForAlert(delete.findViewById<View>(R.id.btn_delete_account)!!)
        confirm.findViewById<EditText>(R.id.input_name)!!.setText("ida@example.com")
        val error = AppDriver.clickForAlert(confirm.getButton(DialogInterface.BUTTON_POSITIVE))

        // Here the failure is shown as a network error, not as the expired-login warning.
        assertEquals(delete.getString(R.string.warning_network_error), AppDriver.message(error))
        // No started activity means the screen stayed put instead of leading to login.
        assertNull(shadowOf(delete).nextStartedActivity)
        assertNotNull(AppDriver.cloudUser("ida@example.com"))
    }
}
