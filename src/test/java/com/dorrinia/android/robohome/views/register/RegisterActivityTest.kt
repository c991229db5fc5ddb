/*
 * Walks an email registration from the login screen. The form is filled and submitted, the alert
 * about the mailed code is dismissed, and the code AppDriver reads back for that address goes into
 * the activation step. After the success alert, the next started activity must be the device
 * center.
 */
package com.dorrinia.android.robohome.views.register

import android.view.View
import android.widget.CheckBox
import com.dorrinia.android.robohome.views.AppDriver
import com.tesla.android.vacuum.goog.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest {
    @Before
    fun freshInstall() = AppDriver.freshInstall(AppDriver.LAUNCH, AppDriver.LOGIN, AppDriver.REGISTER)

    @Test
    fun emailAccountIsActivatedByTheMailedCodeAndSignedIn() {
        val login = AppDriver.launchToLogin()
        login.findViewById<View>(R.id.button_register)!!.performClick()
        // The register screen must be the next activity started from login.
        val register = AppDriver.next(login, AppDriver.REGISTER)

        AppDriver.type(register, R.id.email_input_email, "mia@example.com")
        AppDriver.type(register, R.id.email_input_password, "secret-4")
        AppDriver.type(register, R.id.email_input_password_confirm, "secret-4")
        // Set directly rather than clicked; the register button is pressed only after this box is
        // ticked.
        register.findViewById<CheckBox>(R.id.email_register_checkbox)!!.isChecked = true
        val tip = AppDriver.clickForAlert(register.findViewById(R.id.email_btn_register)!!)
        assertEquals(register.getString(R.string.fragment_register_email_prompt_tip), AppDriver.message(tip))
        AppDriver.ok(tip)

        // lastCode reads the newest code for this address, so it has to come after the submission
        // that sent it.
        AppDriver.type(register, R.id.fragment_activate_email_edit, AppDriver.lastCode("mia@example.com"))
        val activated = AppDriver.clickForAlert(register.findViewById(R.id.fragment_activate_email_btn)!!)
        assertEquals(register.getString(R.string.fragment_activate_success_tip), AppDriver.message(activated))
        AppDriver.ok(activated)

        // The activation's OK leads straight to the device center, with no separate sign-in step.
        assertEquals(AppDriver.DEVICE_CENTER, AppDriver.nextStarted(register))
    }
}
