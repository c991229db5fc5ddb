/*
 * Drives four settings screens through SettingsRig and checks that a switch change reaches the
 * robot, or that the robot's data reaches the screen. setUp builds a fresh rig for each test, so
 * every test has its own signed-in cloud, robot and controller. Each test opens its screen by
 * tapping the hub row, acts on a view and polls with waitFor. tearDown stops the rig only when it
 * was assigned, because the rig's constructor can skip the test through assumeTrue before the
 * assignment happens.
 */
package com.dorrinia.android.robohome.views.settings

import android.widget.Switch
import android.widget.TextView
import app.ui.GenericCell.CellType
import com.dorrinia.android.robohome.views.settings.SettingsRig.Companion.SETTINGS
import com.dorrinia.android.robohome.views.settings.SettingsRig.Companion.waitFor
import com.tesla.android.vacuum.goog.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The settings screens that set one robot setting each, and the device information page. */
@RunWith(RobolectricTestRunner::class)
class RobotSwitchesTest {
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
    fun doNotDisturbSwitchReachesTheRobot() {
        val screen = rig.open(CellType.DO_NOT_DISTURB, SETTINGS + "do_not_disturb.DoNotDisturbActivity")
        val switch = screen.findViewById<Switch>(R.id.switch_dnd)!!
        // The screen must first show the robot's off state, so the click below turns the switch on
        // instead of racing the screen's first load.
        waitFor { !switch.isChecked }

        switch.performClick()

        waitFor { rig.robot { dnd.getBoolean("enable") } }
    }

    @Test
    fun adaptiveFloorDetectionSwitchReachesTheRobot() {
        val screen = rig.open(CellType.SMART_PRESSURIZATION, SETTINGS + "adatpive_floor_detection.AdaptiveFloorDetectionActivity")

        screen.findViewById<Switch>(R.id.switch_adaptive_floor_detection)!!.performClick()

        waitFor { rig.robot { smartPressurization } }
    }

    @Test
    fun kidsModeSwitchReachesTheRobot() {
        val screen = rig.open(CellType.CHILD_SAFETY_LOCK, SETTINGS + "kids_mode.KidsModeActivity")
        val switch = screen.findViewById<Switch>(R.id.switch_kids_mode)!!

        switch.performClick()

        // Both sides must agree: the robot holds kidMode, and the switch is still checked once the
        // screen has heard back.
        waitFor { rig.robot { kidMode } && switch.isChecked }
    }

    @Test
    fun deviceInfoShowsTheRobotsNetworkAndFirmware() {
        val screen = rig.open(CellType.DEVICE_INFO, SETTINGS + "device_info.DeviceInfoActivity")
        val ip = screen.findViewById<TextView>(R.id.text_ip)!!

        // The IP line is the localized label, a colon and the address the rig's session connects
        // to; 4.1.0 is SettingsRig's default firmware, given to both the robot and its cloud
        // record.
        waitFor { ip.text.toString() == screen.getString(R.string.activity_device_info_text_ip) + ": 127.0.0.1" }
        assertEquals(screen.getString(R.string.activity_device_info_text_firmware) + ": 4.1.0",
            screen.findViewById<TextView>(R.id.text_firmware)!!.text.toString())
    }
}
