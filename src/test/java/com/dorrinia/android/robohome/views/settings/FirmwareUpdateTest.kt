/*
 * Checks a firmware update. The robot starts on 3.1.0, a newer 3.2.0 is published on the cloud,
 * the screen must offer it, and after the update button the robot must report 3.2.0 while the
 * screen shows that nothing more is pending.
 */
package com.dorrinia.android.robohome.views.settings

import android.view.View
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

@RunWith(RobolectricTestRunner::class)
class FirmwareUpdateTest {
    private lateinit var rig: SettingsRig

    @Before
    fun setUp() {
        // 3.1.0 on the robot, so the 3.2.0 added below counts as newer.
        rig = SettingsRig(firmware = "3.1.0")
    }

    @After
    fun tearDown() {
        if (::rig.isInitialized) rig.stop()
    }

    @Test
    fun newerFirmwareIsOfferedAndInstalled() {
        synchronized(rig.cloud.state) {
            // Published, with a download link on this server's own base URL.
            rig.cloud.state.firmwares.all += mapOf("firmware_id" to "fw-320", "manufacturer" to "Maker",
                "manufacturer_id" to 1, "model" to "R1", "model_id" to 1, "firmware" to "3.2.0",
                "download_link" to rig.cloud.baseUrl + "firmware/3.2.0", "checksum" to "0", "brief" to "Quieter",
                "published" to true, "date" to "2026-01-02T03:04:05.000+0000")
        }
        val screen = rig.open(CellType.FIRMWARE_UPDATE, SETTINGS + "firmware_update.FirmwareUpdateActivity")
        // The update panel shows only once the check has found the newer version.
        waitFor { screen.findViewById<View>(R.id.layout_update)!!.visibility == View.VISIBLE }
        assertEquals("3.2.0", screen.findViewById<TextView>(R.id.text_firmware_version)!!.text.toString())

        screen.findViewById<View>(R.id.button_update)!!.performClick()

        // Both must hold together: the robot runs 3.2.0 and the screen shows no further update.
        waitFor { rig.robot { firmware } == "3.2.0" && screen.findViewById<View>(R.id.text_no_update)!!.visibility == View.VISIBLE }
    }
}
