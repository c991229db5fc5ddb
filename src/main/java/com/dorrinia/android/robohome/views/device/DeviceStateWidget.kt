/*
 * Shows the device's current state as an icon and a localized label, choosing among paused,
 * charging and cleaning icons. Two remembered settings refine the label: the cleaning mode picks
 * mopping or cleaning wording for SWEEPING and SWEEPING_PAUSED, and the manual control mode picks
 * the wording for MANUAL_MOVE. Those settings are read only when setDeviceState runs, so after
 * changing either one the caller must pass a state again for the display to change.
 */
package com.dorrinia.android.robohome.views.device

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.binding.DeviceStateWidgetBinding
import app.robohome.devicepresenter.ManualControlMode
import com.tesla.android.vacuum.goog.R
import app.model.CleaningMode2
import app.model.DeviceState

class DeviceStateWidget(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int,
    defStyleRes: Int
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Defaults to SWEEP, so until setModeAndState is called the sweeping states use the cleaning
     * wording, not mopping.
     */
    private var mode: CleaningMode2 = CleaningMode2.SWEEP
    /**
     * Only MANUAL_CONTROL changes the MANUAL_MOVE label; NONE and any other value give the move-to
     * wording.
     */
    private var manualMode = ManualControlMode.NONE

    private var statusImage: ImageView
    private var statusText: TextView

    /**
     * Used for XML inflation; passes 0 for both style arguments so no default style is looked up.
     */
    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0, 0)

    init {
        val binding = DeviceStateWidgetBinding.inflate(LayoutInflater.from(context), this, true)

        statusImage = binding.imageStatus
        statusText = binding.textStatus
    }

    /**
     * getText rather than getString keeps any styling in the string resource. Icon and label are
     * always set together, so both come from the same branch.
     */
    private fun setStatus(iconResId: Int, textResId: Int) {
        statusImage.setImageResource(iconResId)
        statusText.text = resources.getText(textResId)
    }

    /**
     * Stores the mode before rendering so this same call already uses it. For example,
     * setModeAndState(MOP, SWEEPING) shows the cleaning icon with the mopping label, and a later
     * setDeviceState(SWEEPING) still shows mopping because the mode persists.
     */
    fun setModeAndState(mode: CleaningMode2, state: DeviceState) {
        this.mode = mode

        setDeviceState(state)
    }

    /**
     * Icon groups: the running and homing states use the cleaning icon; ONLINE, CHARGING,
     * CHARGING_FOR_SWEEP and BATTERY_FULL use the charging icon; and all other named states use
     * the paused icon. Values not named reach the empty else and leave the previous display.
     */
    fun setDeviceState(state: DeviceState) {
        when (state) {
            DeviceState.OFFLINE -> {
                setStatus(R.mipmap.activity_device_state_paused, R.string.device_status_offline)
            }
            DeviceState.CONNECTING -> {
                setStatus(R.mipmap.activity_device_state_paused, R.string.device_status_connecting)
            }
            DeviceState.ONLINE -> {
                setStatus(R.mipmap.activity_device_state_charging, R.string.device_status_online)
            }
            DeviceState.CHARGING -> {
                setStatus(R.mipmap.activity_device_state_charging, R.string.device_status_charging)
            }
            DeviceState.IDLE -> {
                setStatus(R.mipmap.activity_device_state_paused, R.string.device_status_idle)
            }
            DeviceState.AUTO_EXPLORING -> {
                setStatus(R.mipmap.activity_device_state_cleaning, R.string.device_status_auto_exploring)
            }
            DeviceState.AUTO_EXPLORING_PAUSED -> {
                setStatus(R.mipmap.activity_device_state_paused, R.string.device_status_auto_exploring_paused)
            }
            DeviceState.SWEEPING -> {
                if (mode == CleaningMode2.MOP) {
                    setStatus(R.mipmap.activity_device_state_cleaning, R.string.device_status_mopping)
                } else {
                    setStatus(R.mipmap.activity_device_state_cleaning, R.string.device_status_cleaning)
                }
            }
            DeviceState.BACK_HOME -> {
                setStatus(R.mipmap.activity_device_state_cleaning, R.string.device_status_back_home)
            }
            DeviceState.DRAWING_SWEEP_PAUSED -> {
                setStatus(R.mipmap.activity_device_state_paused, R.string.device_status_drawing_cleaning_paused)
            }
            DeviceState.DRAWING_SWEEP -> {
                setStatus(R.mipmap.activity_device_state_cleaning, R.string.device_status_drawing_cleaning)
            }
            DeviceState.REGION_SWEEP_PAUSED -> {
                setStatus(R.mipmap.activity_device_state_paused, R.string.device_status_region_cleaning_paused)
            }
            DeviceState.REGION_SWEEP -> {
                setStatus(R.mipmap.activity_device_state_cleaning, R.string.device_status_region_cleaning)
            }
            DeviceState.SMART_SWEEP -> {
                setStatus(R.mipmap.activity_device_state_cleaning, R.string.device_status_smart_sweep_cleaning)
            }
            DeviceState.SMART_SWEEP_PAUSE -> {
                setStatus(R.mipmap.activity_device_state_paused, R.string.device_status_smart_sweep_paused)
            }
            DeviceState.SWEEP_SPOT -> {
                setStatus(R.mipmap.activity_device_state_cleaning, R.string.device_status_sweep_spot)
            }
            DeviceState.SWEEPING_PAUSED -> {
                if (mode == CleaningMode2.MOP) {
                    setStatus(R.mipmap.activity_device_state_paused, R.string.device_status_mopping_paused)
                } else {
                    setStatus(R.mipmap.activity_device_state_paused, R.string.device_status_cleaning_paused)
                }
            }
            DeviceState.SWEEP_SPOT_PAUSED -> {
                setStatus(R.mipmap.activity_device_state_paused, R.string.device_status_sweep_spot_paused)
            }
            DeviceState.CHARGING_FOR_SWEEP -> {
                setStatus(R.mipmap.activity_device_state_charging, R.string.device_status_low_battery_charging)
            }
            DeviceState.SPEECH_UPDATING -> {
                setStatus(R.mipmap.activity_device_state_paused, R.string.device_status_changing_voice)
            }
            DeviceState.BACK_HOME_PAUSED -> {
                setStatus(R.mipmap.activity_device_state_paused, R.string.device_status_back_home_paused)
            }
            DeviceState.BATTERY_FULL -> {
                setStatus(R.mipmap.activity_device_state_charging, R.string.device_status_charging_finished)
            }
            DeviceState.FIRMWARE_UPDATING -> {
                setStatus(R.mipmap.activity_device_state_paused, R.string.device_status_firmware_updating)
            }
            DeviceState.BACK_TO_CHARGE -> {
                setStatus(R.mipmap.activity_device_state_cleaning, R.string.device_status_low_battery_backing_to_charge)
            }
            // Both MANUAL_MOVE labels use the paused icon; only the text depends on manualMode.
            DeviceState.MANUAL_MOVE -> {
                if (manualMode == ManualControlMode.MANUAL_CONTROL) {
                    setStatus(R.mipmap.activity_device_state_paused, R.string.device_status_manual_sweep)
                } else {
                    setStatus(R.mipmap.activity_device_state_paused, R.string.device_status_move_to)
                }
            }
            DeviceState.RECOVER_LOCALIZATION -> {
                setStatus(R.mipmap.activity_device_state_paused, R.string.device_status_relocalizing)
            }
            DeviceState.EDGE_SWEEPING -> {
                setStatus(R.mipmap.activity_device_state_cleaning, R.string.device_status_edge_sweeping)
            }
            DeviceState.EDGE_SWEEPING_PAUSED -> {
                setStatus(R.mipmap.activity_device_state_paused, R.string.device_status_edge_sweeping_paused)
            }
            DeviceState.UNKNOWN -> {
                setStatus(R.mipmap.activity_device_state_paused, R.string.device_status_unknown)
            }
            else -> {}
        }
    }

    /**
     * Only records the mode and redraws nothing, so call this before the next setDeviceState, or
     * pass the state again, for a MANUAL_MOVE label to reflect it.
     */
    fun setManualControl(mode: ManualControlMode) {
        manualMode = mode
    }
}
