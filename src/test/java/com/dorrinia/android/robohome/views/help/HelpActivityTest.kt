/*
 * Checks the web page the help screen loads, following the app's language and the device model.
 * helpPage sets the language before tapping the Help row, so the help screen sees that language
 * when it builds its address, then reads the last page its web view loaded. The user guide is
 * reached from the account screen. The device guide is reached from the device settings hub of a
 * rig whose server knows two models.
 */
package com.dorrinia.android.robohome.views.help

import android.app.Activity
import android.view.View
import android.webkit.WebView
import app.cloud.CloudClient
import app.config.AppConfig
import app.config.LanguageManager
import app.config.LanguageManager.Language
import app.config.Vendor
import app.device.DeviceSessionManager
import app.ui.GenericCell.CellType
import com.dorrinia.android.robohome.views.AppDriver
import com.dorrinia.android.robohome.views.device_trial.SharingRig
import com.dorrinia.android.robohome.views.settings.SettingsRig
import com.tesla.android.vacuum.goog.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * The guide the help screen loads: the user guide from the account screen's Help row, the device
 * guide from the device settings' Help row, each with the app in one language.
 */
@RunWith(RobolectricTestRunner::class)
class HelpActivityTest {
    /**
     * The language setting outlives a test, so it is reset to English after each one.
     */
    @After
    fun backToEnglish() = LanguageManager.getInstance(RuntimeEnvironment.getApplication()).setLanguage(Language.ENGLISH)

    /** The page of the help screen that [screen] opens when [row] is tapped with the app in [language]. */
    private fun helpPage(screen: Activity, row: () -> View, language: Language): String? {
        LanguageManager.getInstance(RuntimeEnvironment.getApplication()).setLanguage(language)
        row().performClick()
        return shadowOf(AppDriver.next(screen, AppDriver.HELP).findViewById<WebView>(R.id.webview_help)).lastLoadedUrl
    }

    @Test
    fun theUserGuideFollowsTheVendorAndLanguage() {
        AppDriver.freshInstall(AppDriver.LAUNCH, AppDriver.LOGIN, AppDriver.DEVICE_CENTER, AppDriver.ACCOUNT, AppDriver.HELP)
        AppDriver.account("hana@example.com", "secret-7")
        val account = AppDriver.openAccount(AppDriver.signIn("hana@example.com", "secret-7"))
        val help = { AppDriver.row(account, CellType.HELP) }
        assertEquals(Vendor.TESLA, AppConfig.instance.vendor)
        val base = "https://www.help-center.example/mount"
        // Polish has its own vendor folder. Slovak uses the shared folder, with a trailing slash.
        // German falls back to the English folder.
        assertEquals("$base/vendor_c_pl/user_guide", helpPage(account, help, Language.POLISH))
        assertEquals("$base/vendor_c/user_guide/", helpPage(account, help, Language.SLOVAK))
        assertEquals("$base/vendor_c/EN/user_guide", helpPage(account, help, Language.GERMAN))
    }

    @Test
    fun theDeviceGuideFollowsTheModel() {
        // The owner's iQ600 (the rig's robot) and an iQ500.
        val rig = SharingRig()
        // A second robot of another model, held by the rig's owner.
        val iq500 = UUID.randomUUID().toString()
        synchronized(rig.cloud.state) {
            rig.cloud.state.devices.add(iq500, rig.ownerId, mapOf("device_name" to "Robo 500", "manufacturer" to "Tesla",
                "manufacturer_id" to 0x5445, "model" to "IQ500", "model_id" to 0x110))
        }
        try {
            rig.signIn(SharingRig.OWNER)
            // The device session is given the device's info before the hub opens, so the hub and
            // its Help row know the model.
            val guide = { deviceId: String ->
                DeviceSessionManager.instance.updateDevice(CloudClient.getInstance().getDeviceInfo(deviceId).blockingGet())
                val hub = SettingsRig.openHub(deviceId).get()
                helpPage(hub, { SettingsRig.cell(hub, CellType.HELP) }, Language.CZECH)
            }
            val base = "https://www.help-center.example/mount/vendor_c"
            // The model 500 robot gets the general device guide, while the rig's model 600 robot
            // gets its own guide.
            assertEquals("$base/device_guide/", guide(iq500))
            assertEquals("$base/device_guide_600", guide(rig.deviceId))
        } finally {
            // Both devices leave the shared session manager and the rig's server stops, even if an
            // assertion fails, so later tests start without them.
            listOf(iq500, rig.deviceId).forEach { DeviceSessionManager.instance.removeDevice(it) }
            rig.stop()
        }
    }
}
