/*
 * Builds the manual driving panel: a steering wheel plus back home and back controls, each
 * relaying the user's actions to a ManualControlDelegate. Tapping either the text label or the
 * image button of a control reaches the same notify method, so each action has one path to the
 * delegate. Wheel movements arrive in onSteeringChanged, which reduces the angle to one of four
 * sector codes and passes that on with the raw x and y. setButtonByDeviceState changes only the
 * back home icon and label to match the robot state. The delegate and the buttons' reference to
 * this view are both weak, so nothing here keeps them alive.
 */
package com.dorrinia.android.robohome.views.device

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import app.binding.VacuumOperationManualControlBinding
import app.robohome.devicepresenter.ManualControlDelegate
import com.tesla.android.vacuum.goog.R
import java.lang.ref.WeakReference
import app.model.DeviceState

/**
 * Implements both the button listener and the steering wheel listener itself, and registers this
 * in init instead of using separate listener objects.
 */
class VacuumManualControlWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyle: Int,
    defStyleRes: Int
) : FrameLayout(context, attrs, defStyle, defStyleRes), VacuumOperationImageButton.OperationListener,
    SDPSteeringWheelView.SteeringWheelListener {

    /**
     * The text shows the back home
     */
    private lateinit var backHomeText: TextView
    /**
     * Its icon is set by setButtonByDeviceState, and its presses reach notifyBackHomeClicked
     * through onOperation.
     */
    private lateinit var backHomeButton: VacuumOperationImageButton
    /**
     * The text shows the quit manual control
     */
    private lateinit var backText: TextView
    private lateinit var backButton: VacuumOperationImageButton

    private lateinit var steeringWheel: SDPSteeringWheelView

    /**
     * Weak so this view does not keep the delegate alive. Every callback is skipped when this is
     * null or its referent has been collected.
     */
    var delegate: WeakReference<ManualControlDelegate>? = null

    /**
     * Chains to the three-argument constructor with style 0, which in turn passes 0 as the style
     * resource.
     */
    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : this(context, attrs, defStyle, 0)

    init {
        val inflater = LayoutInflater.from(context)
        val binding = VacuumOperationManualControlBinding.inflate(inflater, this, true)
        backHomeText = binding.backHomeManualText
        backHomeButton = binding.backHomeManualImageButton
        backText = binding.backManualText
        backButton = binding.backManualImageButton
        steeringWheel = binding.sweepManualControlView
        // The wheel's setters return the wheel, so duration, listener and OvershootInterpolator
        // are configured in one chain. The listener is this view, so every move lands in
        // onSteeringChanged.
        steeringWheel
            .setDuration(200)
            .setListener(this)
            .setInterpolator(OvershootInterpolator())
        // The text labels are clickable too and call the same notify methods as the image buttons,
        // so tapping either part of a control has the same effect.
        backHomeText.setOnClickListener { notifyBackHomeClicked() }
        backText.setOnClickListener { notifyBackClicked() }
        // Each button receives a WeakReference to this view and reports presses through
        // onOperation.
        backHomeButton.setListener(WeakReference(this))
        backButton.setListener(WeakReference(this))
    }

    /**
     * Compares the view with the two stored buttons. A press from any other
     * VacuumOperationImageButton is ignored.
     */
    override fun onOperation(view: VacuumOperationImageButton) {
        if (view == backHomeButton) {
            notifyBackHomeClicked()
        } else if (view == backButton) {
            notifyBackClicked()
        }
    }

    override fun onSteeringChanged(
        view: SDPSteeringWheelView?,
        angle: Int,
        power: Int,
        direction: Int,
        x: Double,
        y: Double
    ) {
        // Map the wheel angle to one of four sectors; exactly -90 and 90 report false as the last argument
        if (angle >= -45 && angle <= 0 || angle >= 0 && angle < 46) {
            // Covers -45 through 45 inclusive and sends sector 0. -45 lands here rather than in
            // sector 1 because this test runs first. For example, angle 30 gives onSteering(0, x,
            // y, true).
            delegate?.get()?.onSteering(0, x, y, true)
        } else if (angle <= -45 && angle >= -135) {
            // Reached for -135 through -46 and sends sector 1. -135 matches here before the sector
            // 3 test. For example, -100 gives onSteering(1, x, y, true).
            if (angle == -90) {
                delegate?.get()?.onSteering(1, x, y, false)
            } else {
                delegate?.get()?.onSteering(1, x, y, true)
            }
        } else if (angle <= -135 && angle >= -180 || angle >= 135 && angle < 181) {
            // Sector 3 takes -180 through -136 and 135 through 180. Angle 135 reaches this test
            // before the sector 2 test, so it goes to 3.
            delegate?.get()?.onSteering(3, x, y, true)
        } else if (angle >= 45 && angle < 136) {
            // Leaves 46 through 134 for sector 2; for example, 60 gives onSteering(2, x, y, true).
            // Angles below -180 or above 180 match no branch and send nothing.
            if (angle == 90) {
                delegate?.get()?.onSteering(2, x, y, false)
            } else {
                delegate?.get()?.onSteering(2, x, y, true)
            }
        }
    }

    /**
     * Calls onBackHomeRequested if the delegate is still reachable. Both the text and the image of
     * the back home control end here.
     */
    private fun notifyBackHomeClicked() {
        delegate?.get().let {
            it?.onBackHomeRequested()
        }
    }

    /**
     * Uses the same pattern for the back control and calls onBackClicked.
     */
    private fun notifyBackClicked() {
        delegate?.get().let {
            it?.onBackClicked()
        }
    }

    /**
     * Sets only the back home icon and label for the given state, leaving the back control and the
     * wheel untouched. Most states share the normal icon with the recharge label.
     */
    fun setButtonByDeviceState(state : DeviceState) {
        when(state) {
            DeviceState.AUTO_EXPLORING -> {
                backHomeButton.setImageResource(R.mipmap.activity_device_charge_normal)
                backHomeText.setText(resources.getString(R.string.device_status_recharge))
            }
            DeviceState.AUTO_EXPLORING_PAUSED -> {
                backHomeButton.setImageResource(R.mipmap.activity_device_charge_normal)
                backHomeText.setText(resources.getString(R.string.device_status_recharge))
            }
            DeviceState.OFFLINE -> {
                backHomeButton.setImageResource(R.mipmap.activity_device_charge_normal)
                backHomeText.setText(resources.getString(R.string.device_status_recharge))
            }
            DeviceState.ONLINE -> {
                backHomeButton.setImageResource(R.mipmap.activity_device_charge_normal)
                backHomeText.setText(resources.getString(R.string.device_status_recharge))
            }
            // Keeps the normal icon but shows the back home paused label, the same text BACK_HOME
            // uses.
            DeviceState.BACK_TO_CHARGE -> {
                backHomeButton.setImageResource(R.mipmap.activity_device_charge_normal)
                backHomeText.setText(resources.getString(R.string.device_status_back_home_paused))
            }
            // The charging states, here and in BATTERY_FULL and CHARGING_FOR_SWEEP, switch to the
            // charging icon while keeping the recharge label.
            DeviceState.CHARGING -> {
                backHomeButton.setImageResource(R.mipmap.activity_device_charge_charging)
                backHomeText.setText(resources.getString(R.string.device_status_recharge))
            }
            DeviceState.BATTERY_FULL-> {
                backHomeButton.setImageResource(R.mipmap.activity_device_charge_charging)
                backHomeText.setText(resources.getString(R.string.device_status_recharge))
            }

            DeviceState.CHARGING_FOR_SWEEP-> {
                backHomeButton.setImageResource(R.mipmap.activity_device_charge_charging)
                backHomeText.setText(resources.getString(R.string.device_status_recharge))
            }
            DeviceState.FIRMWARE_UPDATING-> {
                backHomeButton.setImageResource(R.mipmap.activity_device_charge_normal)
                backHomeText.setText(resources.getString(R.string.device_status_recharge))
            }
            DeviceState.RECOVER_LOCALIZATION-> {
                backHomeButton.setImageResource(R.mipmap.activity_device_charge_normal)
                backHomeText.setText(resources.getString(R.string.device_status_recharge))
            }
            DeviceState.DRAWING_SWEEP-> {
                backHomeButton.setImageResource(R.mipmap.activity_device_charge_normal)
                backHomeText.setText(resources.getString(R.string.device_status_recharge))
            }
            DeviceState.DRAWING_SWEEP_PAUSED-> {
                backHomeButton.setImageResource(R.mipmap.activity_device_charge_normal)
                backHomeText.setText(resources.getString(R.string.device_status_recharge))
            }
            DeviceState.REGION_SWEEP-> {
                backHomeButton.setImageResource(R.mipmap.activity_device_charge_normal)
                backHomeText.setText(resources.getString(R.string.device_status_recharge))
            }
            DeviceState.REGION_SWEEP_PAUSED-> {
                backHomeButton.setImageResource(R.mipmap.activity_device_charge_normal)
                backHomeText.setText(resources.getString(R.string.device_status_recharge))
            }
            DeviceState.MANUAL_MOVE-> {
                backHomeButton.setImageResource(R.mipmap.activity_device_charge_normal)
                backHomeText.setText(resources.getString(R.string.device_status_recharge))
            }
            DeviceState.SWEEP_SPOT-> {
                backHomeButton.setImageResource(R.mipmap.activity_device_charge_normal)
                backHomeText.setText(resources.getString(R.string.device_status_recharge))
            }
            DeviceState.SWEEP_SPOT_PAUSED-> {
                backHomeButton.setImageResource(R.mipmap.activity_device_charge_normal)
                backHomeText.setText(resources.getString(R.string.device_status_recharge))
            }
            DeviceState.BACK_HOME_PAUSED-> {
                backHomeButton.setImageResource(R.mipmap.activity_device_charge_normal)
                backHomeText.setText(resources.getString(R.string.device_status_recharge))
            }
            DeviceState.SWEEPING-> {
                backHomeButton.setImageResource(R.mipmap.activity_device_charge_normal)
                backHomeText.setText(resources.getString(R.string.device_status_recharge))
            }
            DeviceState.SWEEPING_PAUSED-> {
                backHomeButton.setImageResource(R.mipmap.activity_device_charge_normal)
                backHomeText.setText(resources.getString(R.string.device_status_recharge))
            }
            DeviceState.EDGE_SWEEPING-> {
                backHomeButton.setImageResource(R.mipmap.activity_device_charge_normal)
                backHomeText.setText(resources.getString(R.string.device_status_recharge))
            }
            DeviceState.EDGE_SWEEPING_PAUSED-> {
                backHomeButton.setImageResource(R.mipmap.activity_device_charge_normal)
                backHomeText.setText(resources.getString(R.string.device_status_recharge))
            }
            DeviceState.SPEECH_UPDATING-> {
                backHomeButton.setImageResource(R.mipmap.activity_device_charge_normal)
                backHomeText.setText(resources.getString(R.string.device_status_recharge))
            }
            DeviceState.SMART_SWEEP-> {
                backHomeButton.setImageResource(R.mipmap.activity_device_charge_normal)
                backHomeText.setText(resources.getString(R.string.device_status_recharge))
            }
            DeviceState.SMART_SWEEP_PAUSE-> {
                backHomeButton.setImageResource(R.mipmap.activity_device_charge_normal)
                backHomeText.setText(resources.getString(R.string.device_status_recharge))
            }
            DeviceState.IDLE -> {
                backHomeButton.setImageResource(R.mipmap.activity_device_charge_normal)
                backHomeText.setText(resources.getString(R.string.device_status_recharge))
            }
            DeviceState.UNKNOWN -> {
                backHomeButton.setImageResource(R.mipmap.activity_device_charge_normal)
                backHomeText.setText(resources.getString(R.string.device_status_recharge))
            }
            DeviceState.CONNECTING -> {
                backHomeButton.setImageResource(R.mipmap.activity_device_charge_normal)
                backHomeText.setText(resources.getString(R.string.device_status_recharge))
            }
            // The only state that shows the pause icon, paired with the back home paused label.
            DeviceState.BACK_HOME -> {
                backHomeButton.setImageResource(R.mipmap.activity_device_charge_pause)
                backHomeText.setText(resources.getString(R.string.device_status_back_home_paused))
            }
        }
    }

    companion object
}
