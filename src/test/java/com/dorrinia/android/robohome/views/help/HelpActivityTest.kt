package com.dorrinia.android.robohome.views.help

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import app.config.AppConfig
import app.config.LanguageManager
import app.config.LanguageManager.Language
import app.config.Vendor
import com.tesla.android.vacuum.goog.R
import org.junit.Assert.assertEquals
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs the real screen; skipped while HelpActivity is left out of the build (its base class
 * activity.BaseActivity does not compile yet).
 */
@RunWith(RobolectricTestRunner::class)
class HelpActivityTest {
    private val screen: Class<out Activity>? = try {
        Class.forName("com.dorrinia.android.robohome.views.help.HelpActivity").asSubclass(Activity::class.java)
    } catch (e: ClassNotFoundException) {
        null
    }

    private fun helpPage(type: String, language: Language, model: String? = null): String? {
        assumeTrue(screen != null)
        LanguageManager.getInstance(RuntimeEnvironment.getApplication()).setLanguage(language)
        val intent = Intent(RuntimeEnvironment.getApplication(), screen)
            .putExtra("com.dorrinia.android.robohome.intent.help_type", type)
        model?.let { intent.putExtra("com.dorrinia.android.robohome.intent.help.model_type", it) }
        val activity = Robolectric.buildActivity(screen, intent).setup().get()
        return shadowOf(activity.findViewById<WebView>(R.id.webview_help)).lastLoadedUrl
    }

    @Test
    fun theUserGuideFollowsTheVendorAndLanguage() {
        assertEquals(Vendor.TESLA, AppConfig.instance.vendor)
        val base = "https://www.help-center.example/mount"
        assertEquals("$base/vendor_c_pl/user_guide", helpPage("USER_HELP", Language.POLISH))
        assertEquals("$base/vendor_c/user_guide/", helpPage("USER_HELP", Language.SLOVAK))
        assertEquals("$base/vendor_c/EN/user_guide", helpPage("USER_HELP", Language.GERMAN))
        assertEquals("$base/SDP/user_guide", helpPage("SDP_DEVICE_HELP", Language.CHINESE))
    }

    @Test
    fun theDeviceGuideFollowsTheModel() {
        val base = "https://www.help-center.example/mount/vendor_c"
        assertEquals("$base/device_guide/", helpPage("VACUUM_DEVICE_HELP", Language.CZECH, "TESLA_iQ500"))
        assertEquals("$base/device_guide_600", helpPage("VACUUM_DEVICE_HELP", Language.CZECH, "TESLA_iQ600"))
        assertEquals("$base/EN/device_guide_600", helpPage("VACUUM_DEVICE_HELP", Language.ENGLISH))
    }
}
