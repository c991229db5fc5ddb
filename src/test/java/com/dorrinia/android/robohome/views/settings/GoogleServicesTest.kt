package com.dorrinia.android.robohome.views.settings

import android.widget.Button
import android.widget.Switch
import androidx.core.content.pm.ShortcutManagerCompat
import com.dorrinia.android.robohome.views.settings.SettingsRig.Companion.waitFor
import com.dorrinia.android.robohome.views.settings.google_assistant.GoogleAssistantActivity
import com.dorrinia.android.robohome.views.settings.google_home.GoogleHomeServiceActivity
import com.tesla.android.vacuum.goog.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GoogleServicesTest {
    private val rig = SettingsRig()

    @After
    fun tearDown() = rig.stop()

    @Test
    fun googleHomeSwitchIsStoredAndReachesTheRobot() {
        val screen = Robolectric.buildActivity(GoogleHomeServiceActivity::class.java, rig.intent(GoogleHomeServiceActivity::class.java)).setup().get()

        screen.findViewById<Switch>(R.id.switch_google_home)!!.isChecked = true

        waitFor { rig.robot { googleHome } }
        val properties = synchronized(rig.cloud.state) { rig.cloud.state.devices.properties(rig.cloud.state.devices.find(rig.deviceId)!!).toMap() }
        assertEquals("true", properties["google_home_enable"])
    }

    @Test
    fun assistantShortcutsAreAddedOnce() {
        val screen = Robolectric.buildActivity(GoogleAssistantActivity::class.java, rig.intent(GoogleAssistantActivity::class.java)).setup().get()
        val button = screen.findViewById<Button>(R.id.button_add_shortcuts)!!

        button.performClick()

        waitFor { !button.isEnabled }
        val ids = ShortcutManagerCompat.getDynamicShortcuts(screen).map { it.id }.sorted()
        assertEquals(listOf("PAUSE", "RESUME", "START", "STOP").map { "${rig.deviceId}:$it" }, ids)
    }
}
