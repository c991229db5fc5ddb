package com.dorrinia.android.robohome.views.settings

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.voice.VoiceSelectFragment
import com.dorrinia.android.robohome.views.settings.SettingsRig.Companion.waitFor
import com.dorrinia.android.robohome.views.settings.device_voice.DeviceVoiceActivity
import com.tesla.android.vacuum.goog.R
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DeviceVoiceTest {
    private val rig = SettingsRig()

    @After
    fun tearDown() = rig.stop()

    @Test
    fun voicePackFromTheCloudAndVolumeReachTheRobot() {
        synchronized(rig.cloud.state) {
            rig.cloud.state.voices.packs += mapOf("voice_id" to "pirate", "voice_name" to "Pirate", "checksum" to "0",
                "size" to 1024, "gender" to "male", "language" to "en", "model_id" to 1, "model_name" to "R1",
                "manufacturer_id" to 1, "manufacturer_name" to "Maker", "version" to 1,
                "created" to "2026-01-01T00:00:00.000+0000", "last_updated" to "2026-01-01T00:00:00.000+0000")
        }
        val screen = Robolectric.buildActivity(DeviceVoiceActivity::class.java, rig.intent(DeviceVoiceActivity::class.java)).setup().get()
        val list = screen.findViewById<ViewGroup>(R.id.recycler_voice)!!
        waitFor { list.childCount == 1 }
        assert(list.getChildAt(0).findViewById<TextView>(R.id.text_voice_name)!!.text.toString() == "Pirate")

        list.getChildAt(0).findViewById<View>(R.id.button_use)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { rig.robot { voiceId } == "pirate" }

        // A drag of the volume bar: its listener is the voice list fragment.
        screen.onConfirmed()
        waitFor { screen.supportFragmentManager.fragments.firstOrNull() is VoiceSelectFragment }
        val fragment = screen.supportFragmentManager.fragments.first() as VoiceSelectFragment
        val bar = screen.findViewById<SeekBar>(R.id.seek_bar_volume)!!
        bar.progress = 40
        fragment.onStartTrackingTouch(bar)
        fragment.onStopTrackingTouch(bar)
        waitFor { rig.robot { volume } == 40 }
    }
}
