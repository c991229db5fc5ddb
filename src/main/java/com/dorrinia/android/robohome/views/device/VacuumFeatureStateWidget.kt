/*
 * A row of status icons for device features (water box, do-not-disturb, kid mode and adaptive
 * floor detection). It mirrors each icon's state in a bitmask, featureFlags. updateState changes
 * only the features whose arguments are non-null, sets or clears the matching bits, and hides the
 * whole widget when no bit remains. A tap on the root turns the set bits into a newline-joined
 * warning text and hands it to the weakly held delegate.
 */
package com.dorrinia.android.robohome.views.device

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import app.binding.FeatureStateBinding
import app.robohome.devicepresenter.MoreFunctionListener
import com.tesla.android.vacuum.goog.R
import java.lang.ref.WeakReference
import app.model.DndState

class VacuumFeatureStateWidget : FrameLayout {

    /**
     * This is the backing store for shouldShowWaterBox and gates every water box update.
     */
    private var shouldShowWaterBoxValue = false
    var delegate: WeakReference<MoreFunctionListener>? = null

    // Bits: 0x1 water box, 0x2 do-not-disturb out of time, 0x4 do-not-disturb in time,
    // 0x8 kid mode, 0x10 adaptive floor detection
    private var featureFlags = 0

    /**
     * Setting true also marks the water box as present. Setting false leaves the current icon and
     * bit as they are.
     */
    var shouldShowWaterBox: Boolean
        get() = shouldShowWaterBoxValue
        set(value) {
            shouldShowWaterBoxValue = value
            if (value) {
                updateState(waterMark = true)
            }
        }

    private lateinit var waterMarkImage: ImageView
    private lateinit var doNotDisturbImage: ImageView
    private lateinit var kidModeImage: ImageView
    private lateinit var adaptiveFloorImage: ImageView

    /**
     * The no-argument updateState() changes no flag and only applies the final visibility check,
     * so with flags at 0 the widget starts GONE.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int)
            : super(context, attrs, defStyleAttr, defStyleRes) {
        val contentView =
            FeatureStateBinding.inflate(LayoutInflater.from(context), this, true)
        waterMarkImage = contentView.imageWaterMark
        doNotDisturbImage = contentView.imageDoNotDisturb
        kidModeImage = contentView.imageKidMode
        adaptiveFloorImage = contentView.imageAdaptiveFloorDetection

        updateState()

        // Messages are built in bit order. For example, flags 0x9 give the mopping line, a
        // newline, and then the kid mode line.
        contentView.root.setOnClickListener {
            var message = ""
            if (featureFlags and 0x1 == 0x1) {
                message += context.getString(R.string.activity_device_warning_mopping_mode_installed)
            }
            // Only one do-not-disturb line is ever added, and the in-time bit is checked first.
            // updateState never leaves 0x2 and 0x4 set together.
            if (featureFlags and 0x4 == 0x4) {
                if (message.isNotEmpty()) {
                    message += "\n"
                }
                message += context.getString(R.string.activity_device_warning_do_not_disturb_on)
            } else if (featureFlags and 0x2 == 0x2) {
                if (message.isNotEmpty()) {
                    message += "\n"
                }
                message += context.getString(R.string.activity_device_warning_do_not_disturb_not_in_time)
            }

            if (featureFlags and 0x8 == 0x8) {
                if (message.isNotEmpty()) {
                    message += "\n"
                }
                message += context.getString(R.string.activity_device_warning_kids_mod_on)
            }

            if (featureFlags and 0x10 == 0x10) {
                if (message.isNotEmpty()) {
                    message += "\n"
                }
                message += context.getString(R.string.activity_device_warning_adaptive_floor_detection_on)
            }

            // The delegate is called with the message even when it is empty.
            delegate?.get()?.apply { showFeatureStateMessage(message) }
        }
    }

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0, 0)

    /**
     * A null argument leaves that feature's icon and bit unchanged, so callers can update one
     * feature at a time.
     */
    fun updateState(
        waterMark: Boolean? = null,
        doNotDisturb: DndState? = null,
        kidMode: Boolean? = null,
        adaptiveFloor: Boolean? = null
    ) {
        waterMark?.apply {
            // When shouldShowWaterBox is false, waterMark is ignored completely, including false.
            if (shouldShowWaterBox) {
                if (waterMark) {
                    waterMarkImage.visibility = View.VISIBLE
                    featureFlags = featureFlags or 0x1
                } else {
                    waterMarkImage.visibility = View.GONE
                    // The mask 0x1e keeps every bit except 0x1.
                    featureFlags = featureFlags and 0x1e
                }
            }
        }

        doNotDisturb?.apply {
            when (doNotDisturb) {
                DndState.OFF -> {
                    doNotDisturbImage.visibility = View.GONE
                    // The mask 0x19 clears both do-not-disturb bits, so at most one of them stays
                    // set. For example, 0x1d becomes 0x19.
                    featureFlags = featureFlags and 0x19
                }
                DndState.ON_BUT_OUT_OF_TIME -> {
                    doNotDisturbImage.visibility = View.VISIBLE
                    doNotDisturbImage.setImageResource(R.mipmap.activity_device_feature_state_do_not_disturb_out_of_time)
                    featureFlags = (featureFlags and 0x19) or 0x2
                }
                DndState.ON_AND_IN_TIME -> {
                    doNotDisturbImage.visibility = View.VISIBLE
                    doNotDisturbImage.setImageResource(R.mipmap.activity_device_feature_state_do_not_disturb)
                    featureFlags = (featureFlags and 0x19) or 0x4
                }
                else -> {}
            }
        }

        kidMode?.apply {
            if (kidMode) {
                kidModeImage.visibility = View.VISIBLE
                featureFlags = featureFlags or 0x8
            } else {
                kidModeImage.visibility = View.GONE
                // The mask 0x17 clears only the kid mode bit 0x8.
                featureFlags = featureFlags and 0x17
            }
        }

        adaptiveFloor?.apply {
            if (adaptiveFloor) {
                adaptiveFloorImage.visibility = View.VISIBLE
                featureFlags = featureFlags or 0x10
            } else {
                adaptiveFloorImage.visibility = View.GONE
                // The mask 0xf clears only the adaptive floor bit 0x10.
                featureFlags = featureFlags and 0xf
            }
        }

        // The widget shows while any feature bit is set, and it disappears once every bit has been
        // cleared.
        visibility = if (featureFlags == 0) View.GONE else View.VISIBLE
    }

    /**
     * This applies the same rule as the end of updateState without changing any flag, for example
     * after something outside has changed this view's visibility.
     */
    fun refreshVisibility() {
        visibility = if (featureFlags == 0) View.GONE else View.VISIBLE
    }
}
