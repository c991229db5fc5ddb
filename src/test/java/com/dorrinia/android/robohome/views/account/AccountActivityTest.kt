/*
 * Signs a fresh cloud account in, opens the account screen through AppDriver and checks where each
 * change lands. Nickname, birthday, gender and avatar are awaited in the cloud user record, while
 * area unit, push and guide flags are read back from AppConfigUtil at once. The last test opens
 * each row's screen, then logs out and checks that both the phone and the cloud drop the session.
 */
package com.dorrinia.android.robohome.views.account

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.Manifest.permission
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import app.alexa.AppConfigUtil
import app.alexa.AreaUnit
import app.state.UserManager
import app.ui.GenericCell.CellType
import com.dorrinia.android.robohome.views.AppDriver
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.tesla.android.vacuum.goog.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AccountActivityTest {
    /**
     * Runs before every test, so each one starts from AppDriver.freshInstall with the launch,
     * login, device center and account screens named.
     */
    @Before
    fun freshInstall() = AppDriver.freshInstall(AppDriver.LAUNCH, AppDriver.LOGIN, AppDriver.DEVICE_CENTER, AppDriver.ACCOUNT)

    /**
     * Creates the cloud account with one shared password, signs in with it and returns the opened
     * account screen.
     */
    private fun signedIn(email: String): Activity {
        AppDriver.account(email, "secret-5")
        return AppDriver.openAccount(AppDriver.signIn(email, "secret-5"))
    }

    @Test
    fun nicknameBirthdayGenderAndAvatarAreSavedInTheCloud() {
        val account = signedIn("ava@example.com")

        val nickname = AppDriver.clickForAlert(AppDriver.row(account, CellType.NICKNAME))
        nickname.findViewById<EditText>(R.id.input_name)!!.setText("Ava")
        AppDriver.ok(nickname)
        // The test polls the cloud record rather than asserting once after OK.
        AppDriver.waitUntil("the nickname") { AppDriver.cloudUser("ava@example.com")?.get("display_name") == "Ava" }

        AppDriver.row(account, CellType.BIRTHDAY).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months count from zero: index 4 is the fifth month, so the stored string
        // carries 5 as its month, and neither month nor day is zero-padded.
        picker.updateDate(1985, 4, 6)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.waitUntil("the birthday") { AppDriver.cloudUser("ava@example.com")?.get("birthday") == "1985-5-6" }

        account.findViewById<TextView>(R.id.button_gender_female)!!.performClick()
        AppDriver.waitUntil("the gender") { AppDriver.cloudUser("ava@example.com")?.get("gender") == "FEMALE" }

        // A camera app takes the photo into the file the screen hands it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission.CAMERA, permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE)
        // Declaring a camera feature and registering an activity for ACTION_IMAGE_CAPTURE lets the
        // screen find an app that handles the capture intent.
        shadowOf(account.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(account.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "camera.Capture" } })
        AppDriver.scrolledTo(account, 0).findViewById<View>(R.id.image_avatar)!!.performClick()
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<TextView>(R.id.text_from_camera)!!.performClick()
        val capture = shadowOf(account).nextStartedActivityForResult
        // single() requires the screen to have created exactly one file in its external pictures
        // folder, and fails otherwise.
        val photo = account.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()!!.single()
        // The test writes a 400 by 400 JPEG at quality 90 into that file itself, before reporting
        // the result.
        photo.outputStream().use { Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The result Intent is empty, so the screen has to take the photo from the file it handed
        // out.
        shadowOf(account).receiveResult(capture.intent, Activity.RESULT_OK, Intent())
        // A missing or non-string icon keeps the wait going.
        AppDriver.waitUntil("the avatar") { (AppDriver.cloudUser("ava@example.com")?.get("icon") as? String)?.isNotEmpty() == true }
    }

    @Test
    fun areaUnitPushAndGuidesAreKeptOnThePhone() {
        val account = signedIn("ben@example.com")

        AppDriver.row(account, CellType.CHANGE_UNIT).performClick()
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<TextView>(R.id.text_area_unit_feet)!!.performClick()
        // These settings are checked straight after the click, with no wait, because they are read
        // from AppConfigUtil on the phone.
        assertEquals(AreaUnit.UNIT_FEET, AppConfigUtil.instance.areaUnit)

        val push = AppDriver.row(account, CellType.PUSH_NOTIFICATION).findViewById<Switch>(R.id.switch_button)!!
        // Setting the switch opposite to the stored value makes the assertion prove a change,
        // whichever value the install starts with.
        push.isChecked = !AppConfigUtil.instance.pushEnabled
        assertEquals(push.isChecked, AppConfigUtil.instance.pushEnabled)

        // The flag is set first so that confirming the guide alert has something to reset to
        // false.
        AppConfigUtil.instance.spotGuideShown = true
        AppDriver.ok(AppDriver.clickForAlert(AppDriver.row(account, CellType.GUIDE)))
        assertFalse(AppConfigUtil.instance.spotGuideShown)
    }

    @Test
    fun rowsOpenTheirScreensAndLogoutEndsTheSession() {
        AppDriver.account("cleo@example.com", "secret-5")
        synchronized(AppDriver.cloud.state) { AppDriver.cloud.state.users.findByAccount("cleo@example.com")!!["language"] = "en-US" }
        val account = AppDriver.openAccount(AppDriver.signIn("cleo@example.com", "secret-5"))
        // PRIVACY and USER_TERM both lead to the USER_TERM screen.
        val screens = listOf(
            CellType.RESET_PASSWORD to AppDriver.RESET_PASSWORD, CellType.LANGUAGE to AppDriver.LANGUAGE,
            CellType.HELP to AppDriver.HELP, CellType.ABOUT to AppDriver.ABOUT, CellType.USER_TERM to AppDriver.USER_TERM,
            CellType.PRIVACY to AppDriver.USER_TERM, CellType.DELETE_ACCOUNT to AppDriver.DELETE_ACCOUNT)
        for ((row, screen) in screens) {
            AppDriver.row(account, row).performClick()
            val opened = AppDriver.next(account, screen)
            assertNotNull(opened)
            // The reset form offers the account's own phone, else its e-mail.
            if (screen == AppDriver.RESET_PASSWORD)
                assertEquals("cleo@example.com", opened.findViewById<EditText>(R.id.edit_account)!!.text.toString())
        }

        // The token is taken before logout because the cloud lookup after logout needs it.
        val session = UserManager.secondaryUser.refreshToken!!
        AppDriver.scrolledTo(account, -1).findViewById<View>(R.id.button_logout)!!.performClick()
        AppDriver.next(account, AppDriver.LOGIN)
        // Logout must clear the phone's token, and the cloud must no longer map the old token to
        // any user.
        assertNull(UserManager.secondaryUser.refreshToken)
        assertNull(synchronized(AppDriver.cloud.state) { AppDriver.cloud.state.tokens.userIdOfRefreshToken(session) })
    }
}
