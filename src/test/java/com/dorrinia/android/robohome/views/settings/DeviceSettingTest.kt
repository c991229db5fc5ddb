package com.dorrinia.android.robohome.views.settings

import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import app.device.DeviceSessionManager
import app.ui.GenericCell
import com.dorrinia.android.robohome.views.settings.SettingsRig.Companion.waitFor
import com.tesla.android.vacuum.goog.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The settings hub's own jobs: rename, remove, find me, and the offline page. */
@RunWith(RobolectricTestRunner::class)
class DeviceSettingTest {
    private val rig = SettingsRig()

    @After
    fun tearDown() = rig.stop()

    private fun openHub(): DeviceSettingActivity =
        Robolectric.buildActivity(DeviceSettingActivity::class.java, rig.intent(DeviceSettingActivity::class.java)).setup().get()

    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    @Test
    fun renameIsStoredInTheCloudAndTheController() {
        val hub = openHub()
        hub.onCellClicked(GenericCell.CellType.DEVICE_NAME)
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.input_name)!!.setText("Kitchen")
        confirm()

        waitFor { rig.controller.device.deviceName == "Kitchen" }
        assertEquals("Kitchen", synchronized(rig.cloud.state) { rig.cloud.state.devices.find(rig.deviceId)!!["device_name"] })
    }

    @Test
    fun removedDeviceLeavesTheAccountAndTheList() {
        val hub = openHub()
        hub.onCellClicked(GenericCell.CellType.UNBIND)
        confirm()

        waitFor { DeviceSessionManager.instance.findDeviceRefById(rig.deviceId) == null }
        assertEquals(emptyList<Any>(), synchronized(rig.cloud.state) { rig.cloud.state.devices.ofUser(rig.userId) })
    }

    @Test
    fun findMeMakesTheRobotPlayItsSound() {
        openHub().onCellClicked(GenericCell.CellType.FIND_ME)

        waitFor { rig.robot { findMeCount } == 1 }
    }

    @Test
    fun offlineRobotsSettingsOpenTheOfflinePage() {
        val hub = openHub()
        rig.robot.stop()
        rig.controller.onDisconnect()

        hub.onCellClicked(GenericCell.CellType.DO_NOT_DISTURB)

        assertEquals(SettingOfflineActivity::class.java.name, shadowOf(hub).nextStartedActivity.component!!.className)
    }
}
