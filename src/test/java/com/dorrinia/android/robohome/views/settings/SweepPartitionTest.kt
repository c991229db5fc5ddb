/*
 * Checks that a drag on the sweep partition bar reaches the robot and comes back to the screen.
 * Each test gets a new SettingsRig, opens the screen from the hub row and sends down, move and up
 * at one bar position through SettingsRig.drag. It then polls the robot's value and the size text.
 */
package com.dorrinia.android.robohome.views.settings

import android.widget.SeekBar
import android.widget.TextView
import app.ui.GenericCell.CellType
import com.dorrinia.android.robohome.views.settings.SettingsRig.Companion.SETTINGS
import com.dorrinia.android.robohome.views.settings.SettingsRig.Companion.waitFor
import com.tesla.android.vacuum.goog.R
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SweepPartitionTest {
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
    fun partitionSizeDraggedOnTheBarReachesTheRobot() {
        val screen = rig.open(CellType.SWEEP_PARTITION, SETTINGS + "sweep_partition.SweepPartitionActivity")
        val bar = screen.findViewById<SeekBar>(R.id.seekbar_partition_size)!!

        // A drag to 4.5 m (the bar runs from 3 m at 0 to 6 m at 300).
        SettingsRig.drag(bar, 150)

        // Progress 150 of 300 maps to 3 + 150 / 300 × 3 = 4.5 m; the tolerance allows for
        // floating-point error, and the text is then expected with two decimals.
        waitFor { Math.abs(rig.robot { partitionSize } - 4.5) < 0.001 }
        waitFor { screen.findViewById<TextView>(R.id.text_size_data)!!.text.startsWith("4.50") }
    }
}
