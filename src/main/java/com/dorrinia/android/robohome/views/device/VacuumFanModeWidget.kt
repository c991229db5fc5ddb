/*
 * A fan-speed picker view for the vacuum device screen. It shows one icon for the current mode,
 * and tapping that icon swaps it for four labelled options. Tapping an option reports the chosen
 * mode to the weakly held delegate and collapses the picker again. The widget does not change its
 * own highlight: the caller must push the confirmed mode back through setFanMode. setFanMode
 * recolours all four options from the current theme flags, and setSettingVisibility keeps the
 * collapsed icon and the option row mutually exclusive.
 */
package com.dorrinia.android.robohome.views.device

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.binding.FanModeBinding
import app.config.AppConfig
import app.robohome.devicepresenter.FeatureStateListener
import com.tesla.android.vacuum.goog.R
import java.lang.ref.WeakReference
import app.model.FanMode

/**
 * The widget is its own click listener, so one handler serves the collapsed icon and all four
 * option labels and tells them apart by view id.
 */
class VacuumFanModeWidget : FrameLayout, View.OnClickListener {

    /**
     * The widget holds the listener weakly, so it does not keep it alive; once the listener is
     * collected, every callback is skipped silently by the ?.get()? chains.
     */
    var delegate: WeakReference<FeatureStateListener>? = null

    private lateinit var fanModeImage: ImageView
    private lateinit var modeSetLayout: ConstraintLayout
    private lateinit var fanModeText1: TextView
    private lateinit var fanModeText2: TextView
    private lateinit var fanModeText3: TextView
    private lateinit var fanModeText4: TextView

    /**
     * Inflation attaches the layout to this FrameLayout, and each lateinit view field is assigned
     * here before anything reads it.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int)
            : super(context, attrs, defStyleAttr, defStyleRes) {
        val contentView = FanModeBinding.inflate(
            LayoutInflater.from(context),
            this, true
        )
        fanModeImage = contentView.imageFanMode
        modeSetLayout = contentView.layoutModeSet
        fanModeText1 = contentView.textFanMode1
        fanModeText2 = contentView.textFanMode2
        fanModeText3 = contentView.textFanMode3
        fanModeText4 = contentView.textFanMode4

        fanModeImage.setOnClickListener(this)
        fanModeText1.setOnClickListener(this)
        fanModeText2.setOnClickListener(this)
        fanModeText3.setOnClickListener(this)
        fanModeText4.setOnClickListener(this)

        // These calls must stay after the field assignments above, because both touch the lateinit
        // views and would throw if they ran earlier; the widget therefore starts collapsed and
        // shows NORMAL.
        setSettingVisibility(false)
        setFanMode(FanMode.NORMAL)
    }

    /**
     * This is the constructor used for inflation from XML, with no default style attribute or
     * resource.
     */
    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0, 0)

    /**
     * A tap only notifies the delegate and toggles the picker; the highlighted mode stays as it
     * was until setFanMode is called from outside.
     */
    override fun onClick(v: View?) {
        val id = v?.id ?: return
        when (id) {
            // The delegate is told before the option row is shown, so the listener sees the picker
            // opening.
            R.id.image_fan_mode -> {
                delegate?.get()?.apply { onFanModeSettingShown() }
                setSettingVisibility(true)
            }
            // Labels map in order: 1 SILENCE, 2 NORMAL, 3 HIGH, 4 FULL. Each one reports its mode
            // and then collapses back to the icon.
            R.id.text_fan_mode_1 -> {
                delegate?.get()?.onFanModeSelected(FanMode.SILENCE)
                setSettingVisibility(false)
            }
            R.id.text_fan_mode_2 -> {
                delegate?.get()?.onFanModeSelected(FanMode.NORMAL)
                setSettingVisibility(false)
            }
            R.id.text_fan_mode_3 -> {
                delegate?.get()?.onFanModeSelected(FanMode.HIGH)
                setSettingVisibility(false)
            }
            R.id.text_fan_mode_4 -> {
                delegate?.get()?.onFanModeSelected(FanMode.FULL)
                setSettingVisibility(false)
            }
        }
    }

    /**
     * The collapsed icon takes the mode's own image. The matching option gets its selected
     * drawable on top and the primary colour, and the other three get unselected drawables and the
     * secondary colour.
     */
    fun setFanMode(mode: FanMode) {
        // The highlighted label uses the resource colour in the light theme and white otherwise.
        val primary =
            if (AppConfig.instance.isLightTheme) {
                // Context.getColor exists only from API 23, so older devices fall back to the
                // deprecated Resources.getColor.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    context.resources.getColor(R.color.activity_device_widget_fan_direction_text_unselected)
                } else {
                    context.getColor(R.color.activity_device_widget_fan_direction_text_unselected)
                }
            } else {
                Color.WHITE
            }
        // The other labels use a fixed literal colour in the light or red theme and the resource
        // colour otherwise; the light theme is checked first, so it wins if both flags are set.
        val secondary =
            if (AppConfig.instance.isLightTheme) {
                Color.parseColor("#808080")
            } else if (AppConfig.instance.isRedTheme) {
                Color.parseColor("#E20026")
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    context.resources.getColor(R.color.activity_device_widget_fan_direction_text_unselected)
                } else {
                    context.getColor(R.color.activity_device_widget_fan_direction_text_unselected)
                }
            }
        // Any FanMode value other than these four falls to the empty else branch and leaves the
        // icon and labels as they were.
        when (mode) {
            FanMode.SILENCE -> {
                fanModeImage.setImageResource(R.mipmap.activity_device_fan_mode_1)
                fanModeText1.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    R.mipmap.activity_device_fan_mode_1_selected, 0, 0
                )
                fanModeText1.setTextColor(primary)
                fanModeText2.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    R.mipmap.activity_device_fan_mode_2_unselected, 0, 0
                )
                fanModeText2.setTextColor(secondary)
                fanModeText3.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    R.mipmap.activity_device_fan_mode_3_unselected, 0, 0
                )
                fanModeText3.setTextColor(secondary)
                fanModeText4.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    R.mipmap.activity_device_fan_mode_4_unselected, 0, 0
                )
                fanModeText4.setTextColor(secondary)
            }
            FanMode.NORMAL -> {
                fanModeImage.setImageResource(R.mipmap.activity_device_fan_mode_2)
                fanModeText1.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    R.mipmap.activity_device_fan_mode_1_unselected, 0, 0
                )
                fanModeText1.setTextColor(secondary)
                fanModeText2.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    R.mipmap.activity_device_fan_mode_2_selected, 0, 0
                )
                fanModeText2.setTextColor(primary)
                fanModeText3.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    R.mipmap.activity_device_fan_mode_3_unselected, 0, 0
                )
                fanModeText3.setTextColor(secondary)
                fanModeText4.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    R.mipmap.activity_device_fan_mode_4_unselected, 0, 0
                )
                fanModeText4.setTextColor(secondary)
            }
            FanMode.HIGH -> {
                fanModeImage.setImageResource(R.mipmap.activity_device_fan_mode_3)
                fanModeText1.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    R.mipmap.activity_device_fan_mode_1_unselected, 0, 0
                )
                fanModeText1.setTextColor(secondary)
                fanModeText2.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    R.mipmap.activity_device_fan_mode_2_unselected, 0, 0
                )
                fanModeText2.setTextColor(secondary)
                fanModeText3.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    R.mipmap.activity_device_fan_mode_3_selected, 0, 0
                )
                fanModeText3.setTextColor(primary)
                fanModeText4.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    R.mipmap.activity_device_fan_mode_4_unselected, 0, 0
                )
                fanModeText4.setTextColor(secondary)
            }
            FanMode.FULL -> {
                fanModeImage.setImageResource(R.mipmap.activity_device_fan_mode_4)
                fanModeText1.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    R.mipmap.activity_device_fan_mode_1_unselected, 0, 0
                )
                fanModeText1.setTextColor(secondary)
                fanModeText2.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    R.mipmap.activity_device_fan_mode_2_unselected, 0, 0
                )
                fanModeText2.setTextColor(secondary)
                fanModeText3.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    R.mipmap.activity_device_fan_mode_3_unselected, 0, 0
                )
                fanModeText3.setTextColor(secondary)
                fanModeText4.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    R.mipmap.activity_device_fan_mode_4_selected, 0, 0
                )
                fanModeText4.setTextColor(primary)
            }
            else -> {}
        }
    }

    /**
     * Passing true hides the icon and shows the four options; false does the reverse, so exactly
     * one of the two is visible.
     */
    fun setSettingVisibility(visible: Boolean) {
        fanModeImage.visibility = if (visible) View.GONE else View.VISIBLE
        modeSetLayout.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
