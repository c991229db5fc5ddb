/*
 * Shows whether disinfection is running, as an icon and a label, by mapping each device state to
 * one of two fixed pairs of resources. The layout is inflated once at construction and attached to
 * this view, and its two child views are cached for later updates. setDeviceState is the only
 * public entry, and it keeps no state of its own, so what is shown depends only on the latest
 * state passed in. Callers must push every state change for the display to stay current.
 */
package com.dorrinia.android.robohome.views.device

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.binding.WidgetDeviceDisinfectionBinding
import com.tesla.android.vacuum.goog.R
import app.model.DeviceState

/**
 * The four-argument FrameLayout constructor used here needs API level 21 or later.
 */
class DeviceDisinfectionWidget(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int,
    defStyleRes: Int
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Cached from the binding so updates need no view lookups; both fields are non-null vars that
     * init assigns before any method can run.
     */
    private var statusImage: ImageView
    private var statusText: TextView

    /**
     * Used when the view is inflated from XML; passing 0 for both the default style attribute and
     * the style resource means no default style is looked up.
     */
    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0, 0)

    init {
        // attachToRoot true adds the inflated layout as a child of this FrameLayout, so no
        // separate addView call is needed.
        val binding = WidgetDeviceDisinfectionBinding.inflate(LayoutInflater.from(context), this, true)

        statusImage = binding.statusImage
        statusText = binding.statusText
    }

    /**
     * Changes only the icon; the label is set separately, and every named branch of setDeviceState
     * calls both helpers so icon and text always come from the same branch.
     */
    private fun setSweepStatus(resId: Int) {
        statusImage.setImageResource(resId)
    }

    /**
     * The string is resolved from the current resources, so the label follows the configuration in
     * effect at the moment of the call.
     */
    private fun setSweepStatusText(resId: Int) {
        statusText.text = resources.getString(resId)
    }

    /**
     * Seven states count as disinfecting: SWEEPING, DRAWING_SWEEP, REGION_SWEEP, SMART_SWEEP,
     * SWEEP_SPOT, MANUAL_MOVE and EDGE_SWEEPING show the working icon with the on label. Every
     * other named state, including all the paused ones, shows not working and off. For example, a
     * move from SWEEPING to SWEEPING_PAUSED switches the icon back to not working.
     */
    fun setDeviceState(state: DeviceState) {
        when (state) {
            DeviceState.OFFLINE -> {
                setSweepStatus(R.mipmap.device_disinfection_mode_not_working)
                setSweepStatusText(R.string.activity_device_disinfection_status_off)
            }
            DeviceState.CONNECTING -> {
                setSweepStatus(R.mipmap.device_disinfection_mode_not_working)
                setSweepStatusText(R.string.activity_device_disinfection_status_off)
            }
            DeviceState.ONLINE -> {
                setSweepStatus(R.mipmap.device_disinfection_mode_not_working)
                setSweepStatusText(R.string.activity_device_disinfection_status_off)
            }
            DeviceState.CHARGING -> {
                setSweepStatus(R.mipmap.device_disinfection_mode_not_working)
                setSweepStatusText(R.string.activity_device_disinfection_status_off)
            }
            DeviceState.IDLE -> {
                setSweepStatus(R.mipmap.device_disinfection_mode_not_working)
                setSweepStatusText(R.string.activity_device_disinfection_status_off)
            }
            DeviceState.AUTO_EXPLORING -> {
                setSweepStatus(R.mipmap.device_disinfection_mode_not_working)
                setSweepStatusText(R.string.activity_device_disinfection_status_off)
            }
            DeviceState.AUTO_EXPLORING_PAUSED -> {
                setSweepStatus(R.mipmap.device_disinfection_mode_not_working)
                setSweepStatusText(R.string.activity_device_disinfection_status_off)
            }
            DeviceState.SWEEPING -> {
                setSweepStatus(R.mipmap.device_disinfection_mode_working)
                setSweepStatusText(R.string.activity_device_disinfection_status_on)
            }
            DeviceState.BACK_HOME -> {
                setSweepStatus(R.mipmap.device_disinfection_mode_not_working)
                setSweepStatusText(R.string.activity_device_disinfection_status_off)
            }
            DeviceState.DRAWING_SWEEP_PAUSED -> {
                setSweepStatus(R.mipmap.device_disinfection_mode_not_working)
                setSweepStatusText(R.string.activity_device_disinfection_status_off)
            }
            DeviceState.DRAWING_SWEEP -> {
                setSweepStatus(R.mipmap.device_disinfection_mode_working)
                setSweepStatusText(R.string.activity_device_disinfection_status_on)
            }
            DeviceState.REGION_SWEEP_PAUSED -> {
                setSweepStatus(R.mipmap.device_disinfection_mode_not_working)
                setSweepStatusText(R.string.activity_device_disinfection_status_off)
            }
            DeviceState.REGION_SWEEP -> {
                setSweepStatus(R.mipmap.device_disinfection_mode_working)
                setSweepStatusText(R.string.activity_device_disinfection_status_on)
            }
            DeviceState.SMART_SWEEP -> {
                setSweepStatus(R.mipmap.device_disinfection_mode_working)
                setSweepStatusText(R.string.activity_device_disinfection_status_on)
            }
            DeviceState.SMART_SWEEP_PAUSE -> {
                setSweepStatus(R.mipmap.device_disinfection_mode_not_working)
                setSweepStatusText(R.string.activity_device_disinfection_status_off)
            }
            DeviceState.SWEEP_SPOT -> {
                setSweepStatus(R.mipmap.device_disinfection_mode_working)
                setSweepStatusText(R.string.activity_device_disinfection_status_on)
            }
            DeviceState.SWEEPING_PAUSED -> {
                setSweepStatus(R.mipmap.device_disinfection_mode_not_working)
                setSweepStatusText(R.string.activity_device_disinfection_status_off)
            }
            DeviceState.SWEEP_SPOT_PAUSED -> {
                setSweepStatus(R.mipmap.device_disinfection_mode_not_working)
                setSweepStatusText(R.string.activity_device_disinfection_status_off)
            }
            DeviceState.CHARGING_FOR_SWEEP -> {
                setSweepStatus(R.mipmap.device_disinfection_mode_not_working)
                setSweepStatusText(R.string.activity_device_disinfection_status_off)
            }
            DeviceState.SPEECH_UPDATING -> {
                setSweepStatus(R.mipmap.device_disinfection_mode_not_working)
                setSweepStatusText(R.string.activity_device_disinfection_status_off)
            }
            DeviceState.BACK_HOME_PAUSED -> {
                setSweepStatus(R.mipmap.device_disinfection_mode_not_working)
                setSweepStatusText(R.string.activity_device_disinfection_status_off)
            }
            DeviceState.BATTERY_FULL -> {
                setSweepStatus(R.mipmap.device_disinfection_mode_not_working)
                setSweepStatusText(R.string.activity_device_disinfection_status_off)
            }
            DeviceState.FIRMWARE_UPDATING -> {
                setSweepStatus(R.mipmap.device_disinfection_mode_not_working)
                setSweepStatusText(R.string.activity_device_disinfection_status_off)
            }
            DeviceState.BACK_TO_CHARGE -> {
                setSweepStatus(R.mipmap.device_disinfection_mode_not_working)
                setSweepStatusText(R.string.activity_device_disinfection_status_off)
            }
            // Manual movement is shown as active here, while the charging, homing and
            // back-to-charge states are shown as off.
            DeviceState.MANUAL_MOVE -> {
                setSweepStatus(R.mipmap.device_disinfection_mode_working)
                setSweepStatusText(R.string.activity_device_disinfection_status_on)
            }
            DeviceState.RECOVER_LOCALIZATION -> {
                setSweepStatus(R.mipmap.device_disinfection_mode_not_working)
                setSweepStatusText(R.string.activity_device_disinfection_status_off)
            }
            DeviceState.EDGE_SWEEPING -> {
                setSweepStatus(R.mipmap.device_disinfection_mode_working)
                setSweepStatusText(R.string.activity_device_disinfection_status_on)
            }
            DeviceState.EDGE_SWEEPING_PAUSED -> {
                setSweepStatus(R.mipmap.device_disinfection_mode_not_working)
                setSweepStatusText(R.string.activity_device_disinfection_status_off)
            }
            // UNKNOWN is mapped explicitly to off; a value not named in this when reaches the
            // empty else and leaves the previous icon and label on screen.
            DeviceState.UNKNOWN -> {
                setSweepStatus(R.mipmap.device_disinfection_mode_not_working)
                setSweepStatusText(R.string.activity_device_disinfection_status_off)
            }
            else -> {}
        }
    }
}
