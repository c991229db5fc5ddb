/*
 * Drives the settings hub's cells against a SettingsRig. Each test taps one cell, confirms the
 * dialog where one opens, and then checks the effect on the app side, the cloud's records or the
 * robot.
 */
package com.dorrinia.android.robohome.views.settings

import android.app.Activity
import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import app.ui.GenericCell
import com.dorrinia.android.robohome.views.settings.SettingsRig.Companion.SETTINGS
import com.dorrinia.android.robohome.views.settings.SettingsRig.Companion.waitFor
import com.tesla.android.vacuum.goog.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.cloud.ofUser

/** The settings hub's own jobs: rename, remove, find me, and the offline page. */
@RunWith(RobolectricTestRunner::class)
class DeviceSettingTest {
    private lateinit var rig: SettingsRig
    /**
     * The settings hub built by the rig; every tap in this class lands on it.
     */
    private lateinit var hub: Activity

    @Before
    fun setUp() {
        rig = SettingsRig()
        hub = rig.hub
    }

    @After
    fun tearDown() {
        if (::rig.isInitialized) rig.stop()
    }

    /**
     * Finds the hub cell of this type through SettingsRig and clicks it.
     */
    private fun tap(cell: GenericCell.CellType) = SettingsRig.cell(hub, cell).performClick()

    /**
     * Assumes the latest dialog is an AlertDialog and presses its positive button.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    @Test
    fun renameIsStoredInTheCloudAndTheController() {
        tap(GenericCell.CellType.DEVICE_NAME)
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.input_name)!!.setText("Kitchen")
        confirm()

        // The app's record of the device is checked first, then the cloud's copy of the name.
        waitFor { rig.device().deviceName == "Kitchen" }
        assertEquals("Kitchen", synchronized(rig.cloud.state) { rig.cloud.state.devices.find(rig.deviceId)!!["device_name"] })
    }

    @Test
    fun removedDeviceLeavesTheAccountAndTheApp() {
        tap(GenericCell.CellType.UNBIND)
        confirm()

        // The device must leave the app, and then the account's device list on the cloud must be
        // empty.
        waitFor { !rig.isKept() }
        assertEquals(emptyList<Any>(), synchronized(rig.cloud.state) { rig.cloud.state.devices.ofUser(rig.userId) })
    }

    @Test
    fun findMeMakesTheRobotPlayItsSound() {
        tap(GenericCell.CellType.FIND_ME)

        // Exactly one find-me request must reach the robot.
        waitFor { rig.robot { findMeCount } == 1 }
    }

    @Test
    fun offlineRobotsSettingsOpenTheOfflinePage() {
        rig.goOffline()

        tap(GenericCell.CellType.DO_NOT_DISTURB)

        // Read straight after the tap, so the offline page must start without any cloud round
        // trip.
        assertEquals(SETTINGS + "SettingOfflineActivity", shadowOf(hub).nextStartedActivity.component!!.className)
    }
}
