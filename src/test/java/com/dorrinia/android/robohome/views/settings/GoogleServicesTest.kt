package com.dorrinia.android.robohome.views.settings

import android.widget.Button
import android.widget.Switch
import androidx.core.content.pm.ShortcutManagerCompat
import com.dorrinia.android.robohome.views.settings.SettingsRig.Companion.SETTINGS
import com.dorrinia.android.robohome.views.settings.SettingsRig.Companion.waitFor
import com.tesla.android.vacuum.goog.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GoogleServicesTest {
    private lateinit var rig: SettingsRig

    @Before
    fun setUp() {
        rig = SettingsRig()
    }

    @After
    fun tearDown() {
        if (::rig.isInitialized) rig.stop()
    }

    @Test
    fun googleHomeSwitchIsStoredAndReachesTheRobot() {
        val screen = rig.open(SETTINGS + "google_home.GoogleHomeServiceActivity")

        screen.findViewById<Switch>(R.id.switch_google_home)!!.isChecked = true

        waitFor { rig.robot { googleHome } }
        val properties = synchronized(rig.cloud.state) { rig.cloud.state.devices.properties(rig.cloud.state.devices.find(rig.deviceId)!!).toMap() }
        assertEquals("true", properties["google_home_enable"])
    }

    @Test
    fun assistantShortcutsAreAddedOnce() {
        val screen = rig.open(SETTINGS + "google_assistant.GoogleAssistantActivity")
        val button = screen.findViewById<Button>(R.id.button_add_shortcuts)!!

        button.performClick()

        waitFor { !button.isEnabled }
        val ids = ShortcutManagerCompat.getDynamicShortcuts(screen).map { it.id }.sorted()
        assertEquals(listOf("PAUSE", "RESUME", "START", "STOP").map { "${rig.deviceId}:$it" }, ids)
    }
}
