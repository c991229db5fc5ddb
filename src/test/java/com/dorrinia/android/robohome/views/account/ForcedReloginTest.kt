/*
 * Revokes a signed-in user's tokens directly in the cloud state, then saves a nickname so that the
 * next request meets the ended session. The test expects the expired-login alert and, after OK,
 * the login screen.
 */
package com.dorrinia.android.robohome.views.account

import android.widget.EditText
import app.ui.GenericCell.CellType
import com.dorrinia.android.robohome.views.AppDriver
import com.tesla.android.vacuum.goog.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A session the cloud has ended: the next request warns that the login expired and leads to login. */
@RunWith(RobolectricTestRunner::class)
class ForcedReloginTest {
    @Before
    fun freshInstall() = AppDriver.freshInstall(AppDriver.LAUNCH, AppDriver.LOGIN, AppDriver.DEVICE_CENTER, AppDriver.ACCOUNT)

    @Test
    fun endedSessionLeadsBackToLogin() {
        val user = AppDriver.account("finn@example.com", "secret-8")
        val account = AppDriver.openAccount(AppDriver.signIn("finn@example.com", "secret-8"))
        // The revoke happens after sign-in, so the app still holds a session that the cloud no
        // longer accepts.
        synchronized(AppDriver.cloud.state) { AppDriver.cloud.state.tokens.revokeUser(user["user_id"] as String) }

        val nickname = AppDriver.clickForAlert(AppDriver.row(account, CellType.NICKNAME))
        nickname.findViewById<EditText>(R.id.input_name)!!.setText("Finn")
        // Pressing the positive button yields a further alert, the expired-login warning, instead
        // of a saved nickname.
        val expired = AppDriver.clickForAlert(nickname.getButton(android.content.DialogInterface.BUTTON_POSITIVE))
        assertEquals(account.getString(R.string.warning_login_expired), AppDriver.message(expired))
        AppDriver.ok(expired)
        AppDriver.next(account, AppDriver.LOGIN)
    }
}
