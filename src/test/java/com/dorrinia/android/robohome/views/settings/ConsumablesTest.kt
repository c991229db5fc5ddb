/*
 * Checks the consumables screen against usage stored on the cloud. The usage is set before the
 * screen opens, the remaining filter hours shown are compared with the formatted string resource,
 * and after a confirmed reset the same text must show the full life.
 */
package com.dorrinia.android.robohome.views.settings

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.ui.GenericCell.CellType
import com.dorrinia.android.robohome.views.settings.SettingsRig.Companion.SETTINGS
import com.dorrinia.android.robohome.views.settings.SettingsRig.Companion.waitFor
import com.tesla.android.vacuum.goog.R
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ConsumablesTest {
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
    fun filterLifeComesFromTheCloudAndResets() {
        // The filter (150 h) has been used for 140 h.
        synchronized(rig.cloud.state) { rig.cloud.state.supplies.setUsage(rig.deviceId, 0, TimeUnit.HOURS.toMillis(140)) }
        val screen = rig.open(CellType.CONSUMABLE, SETTINGS + "consumable.ConsumableItemActivity")
        val filterText = screen.findViewById<TextView>(R.id.text_time_filter)!!
        // A format string taking the hours left; both checks compare against it filled in.
        val remaining = screen.getString(R.string.activity_consumable_status_text_time_remaining)
        // 150 h of life minus 140 h used leaves 10.
        waitFor { filterText.text.toString() == remaining.format(10) }

        // The reset asks for confirmation; OK is pressed on that dialog.
        screen.findViewById<TextView>(R.id.button_reset_filter)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // After the reset the filter shows its full 150 h, read back from the cloud.
        waitFor { filterText.text.toString() == remaining.format(150) }
    }
}
