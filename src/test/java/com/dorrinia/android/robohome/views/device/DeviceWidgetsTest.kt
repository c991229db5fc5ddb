package com.dorrinia.android.robohome.views.device

import android.app.Application
import android.view.ContextThemeWrapper
import android.widget.TextView
import app.model.DeviceState
import app.robohome.devicepresenter.ManualControlDelegate
import com.tesla.android.vacuum.goog.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceWidgetsTest {
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)

    /** J12: the inline wheel tells the screen which way to drive. */
    @Test
    fun theWheelOfTheManualControlPanelReportsForwardLeftRightAndBack() {
        val widget = VacuumManualControlWidget(context, null, 0, 0)
        val directions = ArrayList<Int>()
        val delegate = object : ManualControlDelegate {
            override fun onSteering(direction: Int, x: Double, y: Double, isStart: Boolean) {
                directions.add(direction)
            }

            override fun onBackHomeRequested() {}

            override fun onBackClicked() {}
        }
        widget.delegate = WeakReference(delegate)
        val wheel = widget.requireViewById<SDPSteeringWheelView>(R.id.button_sweep_manual_control)
        wheel.layout(0, 0, 200, 200)
        wheel.setDuration(0)

        listOf(0f to -50f, -50f to 0f, 50f to 0f, 0f to 50f).forEach { (dx, dy) -> wheel.moveKnob(dx, dy) }

        assertEquals(listOf(0, 1, 2, 3), directions)
    }

    /** J18: disinfection shows on while the robot cleans and off while it charges. */
    @Test
    fun disinfectionIsOnWhileCleaningOnly() {
        val widget = DeviceDisinfectionWidget(context, null, 0, 0)
        val text = widget.requireViewById<TextView>(R.id.text_status_sumec)

        widget.setDeviceState(DeviceState.SWEEPING)
        assertEquals(context.getString(R.string.activity_device_disinfection_status_on), text.text)
        widget.setDeviceState(DeviceState.CHARGING)
        assertEquals(context.getString(R.string.activity_device_disinfection_status_off), text.text)
    }
}
