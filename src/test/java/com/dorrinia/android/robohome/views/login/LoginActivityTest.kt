/*
 * Drives the login screen through AppDriver. An email account and a phone-number account each sign
 * in and reach the device center, and a wrong password and an unknown account each raise their own
 * alert text. Both accounts exist on AppDriver.cloud before any login screen is reached in the
 * test.
 */
package com.dorrinia.android.robohome.views.login

import android.view.View
import app.state.UserManager
import com.dorrinia.android.robohome.views.AppDriver
import com.tesla.android.vacuum.goog.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Before
    fun freshInstall() = AppDriver.freshInstall(AppDriver.LAUNCH, AppDriver.LOGIN)

    @Test
    fun emailOrPhoneWithPasswordOpensTheDeviceList() {
        AppDriver.account("lena@example.com", "secret-1")
        // Written under the state's lock, as the other tests here do whenever they change cloud
        // state directly.
        synchronized(AppDriver.cloud.state) {
            AppDriver.cloud.state.users.create(mapOf("account" to "13912345678", "phone" to "13912345678", "password" to "secret-2"), true)
        }
        for ((account, password) in listOf("lena@example.com" to "secret-1", "13912345678" to "secret-2")) {
            // Reinstalled on each pass, so the second account starts from the same point as the
            // first rather than from the screen the first sign-in left.
            AppDriver.freshInstall(AppDriver.LAUNCH, AppDriver.LOGIN)
            val login = AppDriver.launchToLogin()
            // This build's vendor flags show neither the terms prompt nor the WeChat sign-in.
            assertFalse(ShadowDialog.getLatestDialog()?.isShowing == true)
            assertEquals(View.GONE, login.findViewById<View>(R.id.widget_third_party_login)!!.visibility)
            AppDriver.submitLogin(login, account, password)
            assertEquals(AppDriver.DEVICE_CENTER, AppDriver.nextStarted(login))
            // A refresh token on the secondary user shows that the sign-in finished, not only that
            // the next screen was started.
            assertNotNull(UserManager.secondaryUser.refreshToken)
        }
    }

    @Test
    fun wrongPasswordAndUnknownAccountShowTheirMessages() {
        AppDriver.account("omar@example.com", "secret-3")
        val login = AppDriver.launchToLogin()
        val button = login.findViewById<View>(R.id.button_login)!!

        AppDriver.type(login, R.id.edit_username, "omar@example.com")
        AppDriver.type(login, R.id.edit_password, "wrong-pass")
        // The shown alert is returned so its message can be checked and it can be dismissed before
        // the next attempt.
        val wrongPassword = AppDriver.clickForAlert(button)
        assertEquals(login.getString(R.string.activity_login_warning_invalid_account_password), AppDriver.message(wrongPassword))
        // The password field still holds "wrong-pass", so the second try is expected to fail on
        // the account itself.
        AppDriver.ok(wrongPassword)

        AppDriver.type(login, R.id.edit_username, "nobody@example.com")
        val unknown = AppDriver.clickForAlert(button)
        assertEquals(login.getString(R.string.warning_account_not_exist), AppDriver.message(unknown))
    }
}
