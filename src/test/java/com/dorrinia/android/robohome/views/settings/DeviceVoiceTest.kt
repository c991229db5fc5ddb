package com.dorrinia.android.robohome.views.settings

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.voice.VoiceChangeConfirmListener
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
            rig.cloud.state.voices.packs += mapOf("voice_id" to "pirate", "voice_name" to "Pirate", "checksum" to "0",
                "size" to 1024, "gender" to "male", "language" to "en", "model_id" to 1, "model_name" to "R1",
                "manufacturer_id" to 1, "manufacturer_name" to "Maker", "version" to 1,
                "created" to "2026-01-01T00:00:00.000+0000", "last_updated" to "2026-01-01T00:00:00.000+0000")
        }
        val screen = rig.open(SETTINGS + "device_voice.DeviceVoiceActivity") as AppCompatActivity
        val list = screen.findViewById<ViewGroup>(R.id.recycler_voice)!!
        waitFor { list.childCount == 1 }
        assertEquals("Pirate", list.getChildAt(0).findViewById<TextView>(R.id.text_voice_name)!!.text.toString())

        list.getChildAt(0).findViewById<View>(R.id.button_use)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { rig.robot { voiceId } == "pirate" }

        // Back on the list, a drag of the volume bar, whose listener is the list fragment.
        (screen as VoiceChangeConfirmListener).onConfirmed()
        waitFor { screen.findViewById<View>(R.id.seek_bar_volume) != null }
        val listener = screen.supportFragmentManager.fragments.first() as SeekBar.OnSeekBarChangeListener
        val bar = screen.findViewById<SeekBar>(R.id.seek_bar_volume)!!
        bar.progress = 40
        listener.onStartTrackingTouch(bar)
        listener.onStopTrackingTouch(bar)
        waitFor { rig.robot { volume } == 40 }
    }
}
