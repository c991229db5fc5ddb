/*
 * Checks that a device screen closes on its own when the viewer's trial runs out while the device
 * list is showing. The test seeds the shared cloud state with a view-only trial for a guest, signs
 * the guest in and waits until the robot's card is bound. It then moves the trial clock past the
 * end, opens the device screen from the card, and waits for that screen to finish with the
 * expired-trial dialog shown.
 */
package com.dorrinia.android.robohome.views.device

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.dorrinia.android.robohome.views.AppDriver
import com.tesla.android.vacuum.goog.R
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import standin.cloud.addGuest
import standin.robot.RobotStandIn
import java.util.UUID

/** The device screen of a robot on trial watches the trial: once it is over, the screen closes. */
@RunWith(RobolectricTestRunner::class)
class DeviceTrialWatchTest {
    /**
     * A fresh id per test keeps this robot's trial and guest entries apart from any other test's
     * entries in the cloud state.
     */
    private val deviceId = UUID.randomUUID().toString()
    /**
     * Stays null if the test fails before the robot exists, so that listOfNotNull in tearDown
     * stops only a robot that was made.
     */
    private var robot: RobotStandIn? = null

    @After
    fun tearDown() = AppDriver.stopRobots(listOfNotNull(robot))

    @Test
    fun theScreenOfAnExpiredTrialCloses() {
        AppDriver.freshInstall(AppDriver.DEVICE_CENTER)
        val owner = AppDriver.account("owner-${UUID.randomUUID()}@example.com", "secret-1")["user_id"] as String
        val friend = "friend-${UUID.randomUUID()}@example.com"
        val friendUser = AppDriver.account(friend, "secret-1")
        robot = AppDriver.robot(owner, deviceId, "Kitchen")
        val state = AppDriver.cloud.state
        // The cloud state is shared with the server's threads, so every edit to it and every clock
        // change happens under its lock.
        synchronized(state) {
            // A view-only trial of 15 minutes, as a random share offers and the friend starts it.
            val offer = mapOf("authorities" to listOf("VIEW"), "max_trial_users" to 5, "expiration_in_minutes" to 15)
            state.trials.configs[deviceId] = offer
            state.trials.start(deviceId, friendUser["user_id"] as String, offer)
            // Adding the friend as a guest is what puts the robot on the friend's device list.
            state.devices.addGuest(state.devices.find(deviceId)!!, friendUser)
        }
        val center = AppDriver.signIn(friend, "secret-1")
        val cards = AppDriver.laidOut(center.findViewById<RecyclerView>(R.id.recycler_devices)!!)
        // The card must be bound before it can be clicked.
        AppDriver.waitUntil("the card") { cards.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.text_device_name)?.text == "Kitchen" }
        // The trial ends while the list shows.
        synchronized(state) { state.trials.now = { System.currentTimeMillis() + 16 * 60_000 } }
        try {
            cards.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.image_device)!!.performClick()
            val screen = AppDriver.next(center, "com.dorrinia.android.robohome.views.device.DeviceActivity")
            val expired = screen.getString(R.string.activity_random_try_warning_trial_expired)
            AppDriver.waitUntil("the trial's end") { screen.isFinishing }
            assertTrue(ShadowDialog.getShownDialogs().any { it is AlertDialog && AppDriver.message(it) == expired })
        } finally {
            // The real clock is restored even if an assertion fails, so later tests see real time.
            synchronized(state) { state.trials.now = System::currentTimeMillis }
        }
    }
}
