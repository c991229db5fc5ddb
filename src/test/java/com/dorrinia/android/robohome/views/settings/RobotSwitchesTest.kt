package com.dorrinia.android.robohome.views.settings

import android.widget.Switch
import android.widget.TextView
import com.dorrinia.android.robohome.views.settings.SettingsRig.Companion.waitFor
import com.dorrinia.android.robohome.views.settings.adatpive_floor_detection.AdaptiveFloorDetectionActivity
import com.dorrinia.android.robohome.views.settings.device_info.DeviceInfoActivity
import com.dorrinia.android.robohome.views.settings.do_not_disturb.DoNotDisturbActivity
import com.dorrinia.android.robohome.views.settings.kids_mode.KidsModeActivity
import com.tesla.android.vacuum.goog.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The settings screens that set one robot setting each, and the device information page. */
@RunWith(RobolectricTestRunner::class)
class RobotSwitchesTest {
    private val rig = SettingsRig()

    @After
    fun tearDown() = rig.stop()

    @Test
    fun doNotDisturbSwitchReachesTheRobot() {
        val screen = Robolectric.buildActivity(DoNotDisturbActivity::class.java, rig.intent(DoNotDisturbActivity::class.java)).setup().get()
        val switch = screen.findViewById<Switch>(R.id.switch_dnd)!!
        waitFor { !switch.isChecked }

        switch.performClick()

        waitFor { rig.robot { dnd.getBoolean("enable") } }
    }

    @Test
    fun adaptiveFloorDetectionSwitchReachesTheRobot() {
        val screen = Robolectric.buildActivity(AdaptiveFloorDetectionActivity::class.java, rig.intent(AdaptiveFloorDetectionActivity::class.java)).setup().get()

        screen.findViewById<Switch>(R.id.switch_adaptive_floor_detection)!!.performClick()

        waitFor { rig.robot { smartPressurization } }
    }

    @Test
    fun kidsModeSwitchReachesTheRobot() {
        val screen = Robolectric.buildActivity(KidsModeActivity::class.java, rig.intent(KidsModeActivity::class.java)).setup().get()
        val switch = screen.findViewById<Switch>(R.id.switch_kids_mode)!!

        switch.performClick()

        waitFor { rig.robot { kidMode } && switch.isChecked }
    }

    @Test
    fun deviceInfoShowsTheRobotsNetworkAndFirmware() {
        val screen = Robolectric.buildActivity(DeviceInfoActivity::class.java, rig.intent(DeviceInfoActivity::class.java)).setup().get()
        val ip = screen.findViewById<TextView>(R.id.text_ip)!!

        waitFor { ip.text.toString() == screen.getString(R.string.activity_device_info_text_ip) + ": 127.0.0.1" }
        assertEquals(screen.getString(R.string.activity_device_info_text_firmware) + ": 4.1.0",
            screen.findViewById<TextView>(R.id.text_firmware)!!.text.toString())
    }
}
