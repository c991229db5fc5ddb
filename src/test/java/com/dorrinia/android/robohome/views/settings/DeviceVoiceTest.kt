/*
 * Checks the voice screen: a pack added to the cloud's catalogue shows in the list, choosing it
 * sets the robot's voice, and after the result alert a drag of the volume bar sets the robot's
 * volume. Every effect is awaited on the robot through rig.robot.
 */
package com.dorrinia.android.robohome.views.settings

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.ui.GenericCell.CellType
import com.dorrinia.android.robohome.views.AppDriver
import com.dorrinia.android.robohome.views.settings.SettingsRig.Companion.SETTINGS
import com.dorrinia.android.robohome.views.settings.SettingsRig.Companion.waitFor
import com.tesla.android.vacuum.goog.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DeviceVoiceTest {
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
    fun voicePackFromTheCloudAndVolumeReachTheRobot() {
        synchronized(rig.cloud.state) {
            // Only voice_id and voice_name are checked later: the name in the list row and the id
            // on the robot.
            rig.cloud.state.voices.packs += mapOf("voice_id" to "pirate", "voice_name" to "Pirate", "checksum" to "0",
                "size" to 1024, "gender" to "male", "language" to "en", "model_id" to 1, "model_name" to "R1",
                "manufacturer_id" to 1, "manufacturer_name" to "Maker", "version" to 1,
                "created" to "2026-01-01T00:00:00.000+0000", "last_updated" to "2026-01-01T00:00:00.000+0000")
        }
        val screen = rig.open(CellType.DEVICE_VOICE, SETTINGS + "device_voice.DeviceVoiceActivity")
        val list = screen.findViewById<ViewGroup>(R.id.recycler_voice)!!
        // The list must hold exactly the one pack added above.
        waitFor { list.childCount == 1 }
        assertEquals("Pirate", list.getChildAt(0).findViewById<TextView>(R.id.text_voice_name)!!.text.toString())

        // Use asks for confirmation before the change is sent to the robot.
        list.getChildAt(0).findViewById<View>(R.id.button_use)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { rig.robot { voiceId } == "pirate" }

        // The change's result, whose OK leads back to the list, and a drag of the volume bar there.
        val finished = screen.getString(R.string.activity_device_voice_warning_change_finished)
        // Only a dialog that is showing counts, so an earlier dismissed dialog cannot satisfy the
        // wait.
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.let { AppDriver.message(it) } == finished }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The volume bar exists only once the screen is back to its list.
        waitFor { screen.findViewById<View>(R.id.seek_bar_volume) != null }
        // Drags the bar to 40, the value the robot must end up with.
        SettingsRig.drag(screen.findViewById(R.id.seek_bar_volume)!!, 40)
        waitFor { rig.robot { volume } == 40 }
    }
}
