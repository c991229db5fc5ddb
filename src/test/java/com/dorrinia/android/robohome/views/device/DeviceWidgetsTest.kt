/*
 * Each test builds one device-screen widget directly in a themed context and gives it a delegate
 * that records its callbacks into calls. The test then drives the widget through its state setters
 * or clicks and checks the labels it shows and the exact order of the recorded callbacks. The
 * widgets run under a plain Application, except the battery test, which uses the app's own
 * application class.
 */
package com.dorrinia.android.robohome.views.device

import android.app.Application
import android.view.ContextThemeWrapper
import android.widget.TextView
import android.view.View
import app.model.DeviceState
import app.model.FanMode
import app.model.MopMode
import app.model.SweepDirection
import app.robohome.devicepresenter.FanModeListener
import app.robohome.devicepresenter.FeatureStateListener
import app.robohome.devicepresenter.ManualControlDelegate
import app.robohome.devicepresenter.MopModeListener
import app.robohome.devicepresenter.OperationDelegate
import com.dorrinia.android.robohome.BaseApplication
import com.dorrinia.android.robohome.views.AppDriver
import com.tesla.android.vacuum.goog.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceWidgetsTest {
    /**
     * Wrapping the application in the app theme lets the widgets' layouts resolve their theme
     * attributes when they are inflated.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)

    /**
     * Every test gets a fresh instance of the class, so this list starts empty in each test.
     */
    private val calls = ArrayList<Any>()

    private fun tap(view: View) = AppDriver.tap(view)

    /** The bar's labels follow the state, and its buttons reach the screen. */
    @Test
    fun theOperationBarOffersPauseWhileSweepingAndReportsItsButtons() {
        val widget = VacuumOperationWidget(context, null, 0, 0)
        val listener = object : OperationDelegate {
            override fun onCleanRequested() { calls.add("clean") }
            override fun onBackHomeRequested() { calls.add("home") }
            override fun toggleMoreFunction() { calls.add("more") }
        }
        // The widget holds its delegate only weakly. The local listener keeps it reachable until
        // the test ends, so the callbacks still arrive.
        widget.delegate = WeakReference(listener)
        val clean = widget.requireViewById<VacuumOperationCleanButton>(R.id.button_sweep)

        // The same clean button reads pause while the robot sweeps and resume while sweeping is
        // paused.
        widget.setButtonByDeviceState(DeviceState.SWEEPING)
        assertEquals(context.getString(R.string.activity_device_control_button_pause), clean.text)
        widget.setButtonByDeviceState(DeviceState.SWEEPING_PAUSED)
        assertEquals(context.getString(R.string.activity_device_control_button_resume), clean.text)
        tap(clean)
        tap(widget.requireViewById(R.id.image_back_home))
        // Only the two tapped buttons report, in tap order, and the more-function toggle is never
        // called.
        assertEquals(listOf<Any>("clean", "home"), calls)
    }

    /** A fan option goes to the screen. */
    @Test
    fun aFanOptionIsReported() {
        val widget = VacuumFanModeWidget(context, null, 0, 0)
        val listener = object : FeatureStateListener {
            override fun onFanModeSettingShown() { calls.add("shown") }
            override fun onFanModeSelected(mode: FanMode) { calls.add(mode) }
        }
        widget.delegate = WeakReference(listener)
        // Opening the fan settings reports "shown" first. The third option then reports
        // FanMode.HIGH.
        widget.requireViewById<View>(R.id.image_fan_mode).performClick()
        widget.requireViewById<View>(R.id.text_fan_mode_3).performClick()
        assertEquals(listOf<Any>("shown", FanMode.HIGH), calls)
    }

    /** The mop options open only with the mop fitted. */
    @Test
    fun mopOptionsNeedTheMopFitted() {
        val widget = VacuumMopModeWidget(context, null, 0, 0)
        val listener = object : MopModeListener {
            override fun onMopModeSettingsOpened() { calls.add("opened") }
            override fun onMopModeSelected(mode: MopMode) { calls.add(mode) }
        }
        widget.delegate = WeakReference(listener)
        // With mopInstalled still false, the click is ignored and no callback is recorded.
        widget.requireViewById<View>(R.id.image_mop_mode).performClick()
        assertTrue(calls.isEmpty())
        // Once the mop is fitted, the same click opens the options and the fast option reports
        // MopMode.FAST.
        widget.mopInstalled = true
        widget.requireViewById<View>(R.id.image_mop_mode).performClick()
        widget.requireViewById<View>(R.id.text_fast).performClick()
        assertEquals(listOf<Any>("opened", MopMode.FAST), calls)
    }

    /** The direction cannot be changed during a spot clean. */
    @Test
    fun theSweepDirectionIsLockedDuringASpotClean() {
        val widget = VacuumSweepDirectionWidget(context, null, 0, 0)
        val listener = object : FanModeListener {
            override fun onSweepSettingRequested() { calls.add("opened") }
            override fun onSweepDirectionSelected(direction: SweepDirection) { calls.add(direction) }
        }
        widget.delegate = WeakReference(listener)
        // While a spot clean runs, the direction button does nothing. After the spot clean is
        // cleared, it opens the settings and the grid option reports SweepDirection.NET.
        widget.setSpotCleaning(true)
        widget.requireViewById<View>(R.id.image_sweep_direction).performClick()
        assertTrue(calls.isEmpty())
        widget.setSpotCleaning(false)
        widget.requireViewById<View>(R.id.image_sweep_direction).performClick()
        widget.requireViewById<View>(R.id.text_direction_grid).performClick()
        assertEquals(listOf<Any>("opened", SweepDirection.NET), calls)
    }

    /** The information widget shows an unknown battery as "--". */
    @Test
    @Config(application = BaseApplication::class)
    fun anEmptyBatteryReadingShowsAsUnknown() {
        val widget = VacuumInformationWidget(context, null, 0, 0)
        val battery = widget.requireViewById<TextView>(R.id.text_battery_data)
        // A reading of 0 is shown as "--", while 57 is shown as is.
        widget.setVacuumBatteryInfo(0)
        assertEquals("--", battery.text.toString())
        widget.setVacuumBatteryInfo(57)
        assertEquals("57", battery.text.toString())
    }

    /** The inline wheel tells the screen which way to drive. */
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
        // The 200 by 200 layout gives the wheel a size, so the knob offsets below fall in distinct
        // directions.
        wheel.layout(0, 0, 200, 200)
        // A zero duration keeps the knob moves from waiting on an animation.
        wheel.setDuration(0)

        // Up (dy -50) reports 0, left reports 1, right reports 2 and down (dy 50) reports 3,
        // recorded in that order.
        listOf(0f to -50f, -50f to 0f, 50f to 0f, 0f to 50f).forEach { (dx, dy) -> wheel.moveKnob(dx, dy) }

        assertEquals(listOf(0, 1, 2, 3), directions)
    }

    /** Disinfection shows on while the robot cleans and off while it charges. */
    @Test
    fun disinfectionIsOnWhileCleaningOnly() {
        val widget = DeviceDisinfectionWidget(context, null, 0, 0)
        val text = widget.requireViewById<TextView>(R.id.text_status_sumec)

        // Sweeping shows disinfection as on, and charging switches it back to off.
        widget.setDeviceState(DeviceState.SWEEPING)
        assertEquals(context.getString(R.string.activity_device_disinfection_status_on), text.text)
        widget.setDeviceState(DeviceState.CHARGING)
        assertEquals(context.getString(R.string.activity_device_disinfection_status_off), text.text)
    }
}
