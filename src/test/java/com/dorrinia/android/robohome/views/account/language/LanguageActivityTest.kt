/*
 * Picks German on the language screen and confirms through the toolbar's right button. It then
 * checks the restart alert, the stored language code, and that a screen opened afterwards runs in
 * that locale.
 */
package com.dorrinia.android.robohome.views.account.language

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import app.config.LanguageManager
import app.ui.GenericCell.CellType
import com.dorrinia.android.robohome.views.AppDriver
import com.dorrinia.android.robohome.views.controls.CenterToolbar
import com.tesla.android.vacuum.goog.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanguageActivityTest {
    @Before
    fun freshInstall() = AppDriver.freshInstall(AppDriver.LAUNCH, AppDriver.LOGIN, AppDriver.DEVICE_CENTER, AppDriver.ACCOUNT, AppDriver.LANGUAGE, AppDriver.ABOUT)

    /**
     * Runs after each test and sets LanguageManager back to English, so the German choice made
     * here is not left in place.
     */
    @After
    fun backToEnglish() = LanguageManager.getInstance(RuntimeEnvironment.getApplication()).setLanguage(LanguageManager.Language.ENGLISH)

    @Test
    fun chosenLanguageIsStoredAndAppliedToTheScreens() {
        AppDriver.account("dina@example.com", "secret-6")
        val account = AppDriver.openAccount(AppDriver.signIn("dina@example.com", "secret-6"))
        AppDriver.row(account, CellType.LANGUAGE).performClick()
        val languages = AppDriver.next(account, AppDriver.LANGUAGE)

        // The RecyclerView is laid out first so its rows exist as children; the row is picked by
        // the name it shows, not by its position.
        val list = AppDriver.laidOut(languages.findViewById<RecyclerView>(R.id.language_recycler_view)!!)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.text_language_name)!!.text == "Deutsch" }.performClick()
        val restart = AppDriver.clickForAlert(languages.findViewById<CenterToolbar>(R.id.tool_bar_language)!!.rightButtonText!!)
        assertEquals(languages.getString(R.string.warning_restart_app_change_language), AppDriver.message(restart))

        // The choice is kept as the code de, in the CURRENT_LANGUAGE preferences file under a key
        // of the same name.
        assertEquals("de", languages.getSharedPreferences("CURRENT_LANGUAGE", 0).getString("CURRENT_LANGUAGE", null))
        AppDriver.row(account, CellType.ABOUT).performClick()
        // About is opened after the change, so its configuration must already carry the new
        // locale.
        assertEquals("de", AppDriver.next(account, AppDriver.ABOUT).resources.configuration.locales[0].language)
    }
}
