package com.dorrinia.android.robohome.views.device

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.device.DeviceSessionManager
import app.model.FanMode
import app.model.DeviceState
import app.ui.TitleBarListener
import app.ui.TitleBarPart
import com.dorrinia.android.robohome.views.AppDriver
import com.tesla.android.vacuum.goog.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.robot.RobotStandIn
import java.util.UUID

/**
 * The device screen opened from the device list after login, against the robot stand-in: each
 * control reaches the robot, and the robot's answer shows on the screen.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceActivityTest {
    private val account = "device-${UUID.randomUUID()}@example.com"
    private val password = "secret-1"
    private val deviceId = UUID.randomUUID().toString()
    private lateinit var robot: RobotStandIn
    private lateinit var screen: Activity

    @Before
    fun setUp() {
        AppDriver.freshInstall(AppDriver.DEVICE_CENTER)
        val owner = AppDriver.account(account, password)["user_id"] as String
        robot = AppDriver.robot(owner, deviceId, "Kitchen")
        val center = AppDriver.signIn(account, password)
        val cards = AppDriver.laidOut(center.findViewById<RecyclerView>(R.id.recycler_devices)!!)
        AppDriver.waitUntil("the card") { cards.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.text_device_name)?.text == "Kitchen" }
        cards.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.image_device)!!.performClick()
        screen = AppDriver.next(center, DEVICE)
        AppDriver.waitUntil("the robot's state") { status() == screen.getString(R.string.device_status_charging) }
    }

    @After
    fun tearDown() = AppDriver.stopRobots(listOf(robot))

    private fun status(): String = screen.findViewById<TextView>(R.id.text_status)!!.text.toString()

    private fun robotState(): DeviceState = synchronized(robot) { robot.state }

    private fun tap(id: Int) = AppDriver.tap(screen.findViewById(id)!!)

    private fun shows(state: DeviceState, text: Int) =
        AppDriver.waitUntil("$state on the robot and the screen") { robotState() == state && status() == screen.getString(text) }

    @Test
    fun cleaningStartsPausesResumesAndTheRobotGoesHome() {
        tap(R.id.button_sweep)
        shows(DeviceState.SWEEPING, R.string.device_status_cleaning)
        tap(R.id.button_sweep)
        shows(DeviceState.SWEEPING_PAUSED, R.string.device_status_cleaning_paused)
        tap(R.id.button_sweep)
        shows(DeviceState.SWEEPING, R.string.device_status_cleaning)
        // A robot still on its dock has no way home to go: it moves off on its next tick (1 s).
        val moved = System.currentTimeMillis() + 1_500
        AppDriver.waitUntil("the robot to leave its dock") { System.currentTimeMillis() > moved }
        tap(R.id.image_back_home)
        shows(DeviceState.BACK_HOME, R.string.device_status_back_home)
    }

    @Test
    fun theFanModeChosenOnTheScreenIsTheRobots() {
        screen.findViewById<View>(R.id.image_fan_mode)!!.performClick()
        screen.findViewById<View>(R.id.text_fan_mode_3)!!.performClick()
        val controller = DeviceSessionManager.instance.findDeviceRefById(deviceId)!!.get()!!
        // The robot's report of its new mode is what the store keeps.
        AppDriver.waitUntil("the robot's fan mode") { controller.deviceStore.sweepFanMode == FanMode.HIGH }
    }

    @Test
    fun theSettingsOpenFromTheToolbar() {
        (screen as TitleBarListener).onTitleBarAction(TitleBarPart.RIGHT_BUTTON_TWO)
        assertEquals("$VIEWS.settings.DeviceSettingActivity", AppDriver.nextStarted(screen))
    }

    companion object {
        private const val VIEWS = "com.dorrinia.android.robohome.views"
        private const val DEVICE = "$VIEWS.device.DeviceActivity"
    }
}
