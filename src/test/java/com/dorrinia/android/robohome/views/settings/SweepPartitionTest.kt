package com.dorrinia.android.robohome.views.settings

import android.widget.SeekBar
import android.widget.TextView
import com.dorrinia.android.robohome.views.settings.SettingsRig.Companion.waitFor
import com.dorrinia.android.robohome.views.settings.sweep_partition.SweepPartitionActivity
import com.tesla.android.vacuum.goog.R
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SweepPartitionTest {
    private val rig = SettingsRig()

    @After
    fun tearDown() = rig.stop()

    @Test
    fun partitionSizeDraggedOnTheBarReachesTheRobot() {
        val screen = Robolectric.buildActivity(SweepPartitionActivity::class.java, rig.intent(SweepPartitionActivity::class.java)).setup().get()
        val bar = screen.findViewById<SeekBar>(R.id.seekbar_partition_size)!!

        // A drag to 4.5 m (the bar runs from 3 m at 0 to 6 m at 300).
        screen.onProgressChanged(bar, 150, true)
        screen.onStopTrackingTouch(bar)

        waitFor { Math.abs(rig.robot { partitionSize } - 4.5) < 0.001 }
        waitFor { screen.findViewById<TextView>(R.id.text_size_data)!!.text.startsWith("4.50") }
    }
}
