/*
 * Resets a password through the mailed-code flow, starting from the login screen's reset button.
 * The account is asked for a code, and the code read back by AppDriver goes in with a new
 * password. The relogin screen then refuses the old password and accepts the new one. Each step
 * waits on an alert or a started activity before going on.
 */
package com.dorrinia.android.robohome.views.resetpwd

import android.view.View
import com.dorrinia.android.robohome.views.AppDriver
import com.tesla.android.vacuum.goog.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResetPwdActivityTest {
    @Before
    fun freshInstall() = AppDriver.freshInstall(AppDriver.LAUNCH, AppDriver.LOGIN, AppDriver.RESET_PASSWORD)

    @Test
    fun passwordSetWithTheMailedCodeIsTheOneThatWorks() {
        AppDriver.account("noah@example.com", "old-pass")
        val login = AppDriver.launchToLogin()
        login.findViewById<View>(R.id.button_reset_password)!!.performClick()
        val reset = AppDriver.next(login, AppDriver.RESET_PASSWORD)

        AppDriver.type(reset, R.id.edit_account, "noah@example.com")
        reset.findViewById<View>(R.id.button_get_code)!!.performClick()
        // The code and new-password fields appear only after the code request is answered, so
        // typing waits for them.
        AppDriver.waitUntil("the new password form") { reset.findViewById<View>(R.id.edit_code)?.isShown == true }
        AppDriver.type(reset, R.id.edit_code, AppDriver.lastCode("noah@example.com"))
        AppDriver.type(reset, R.id.edit_new_pwd, "new-pass")
        AppDriver.type(reset, R.id.edit_confirm_pwd, "new-pass")
        // The confirm alert tells the user to sign in again; its OK opens the login screen checked
        // below.
        val done = AppDriver.clickForAlert(reset.findViewById(R.id.btn_confirm)!!)
        assertEquals(reset.getString(R.string.fragment_reset_pwd_warning_password_reset_relogin), AppDriver.message(done))
        AppDriver.ok(done)

        val relogin = AppDriver.next(reset, AppDriver.LOGIN)
        AppDriver.type(relogin, R.id.edit_username, "noah@example.com")
        AppDriver.type(relogin, R.id.edit_password, "old-pass")
        // The old password must now fail with the same message as any wrong password.
        val oldPassword = AppDriver.clickForAlert(relogin.findViewById(R.id.button_login)!!)
        assertEquals(relogin.getString(R.string.activity_login_warning_invalid_account_password), AppDriver.message(oldPassword))
        AppDriver.ok(oldPassword)
        // Sign-in with the new password reaches the device center, so the reset took effect on the
        // server.
        AppDriver.submitLogin(relogin, "noah@example.com", "new-pass")
        assertEquals(AppDriver.DEVICE_CENTER, AppDriver.nextStarted(relogin))
    }
}
