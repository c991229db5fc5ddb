/*
 * A FrameLayout widget that shows the current mop mode as one icon and, when tapped, swaps that
 * icon for a row of five mode options (none, slow, normal, fast, max). setMopMode restyles the
 * icon and every option from the stored mode, and the icon also depends on whether a mop is
 * installed, so the mopInstalled setter reruns it with the stored mode. Clicks all go through
 * onClick. The icon opens the option row only when mopInstalled is true and otherwise shows a
 * warning dialog. Picking an option reports it to the delegate and collapses the row, but the
 * shown mode changes only when setMopMode is called again.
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
import app.binding.VacuumMopModeBinding
import app.config.AppConfig
import app.feedback.AppUtils
import app.model.MopMode
import app.robohome.devicepresenter.MopModeListener
import com.tesla.android.vacuum.goog.R
import java.lang.ref.WeakReference

class VacuumMopModeWidget : FrameLayout, View.OnClickListener {
    /**
     * Held weakly so the widget does not keep the listener alive; when it is null or cleared, taps
     * still expand or collapse the row but nothing is reported.
     */
    var delegate: WeakReference<MopModeListener>? = null

    private var imageMopMode: ImageView
    private var layoutModeSet: ConstraintLayout
    private var textNone: TextView
    private var textSlow: TextView
    private var textNormal: TextView
    private var textFast: TextView
    private var textMax: TextView

    /**
     * Last mode passed to setMopMode, kept so the mopInstalled setter can redraw without the
     * caller sending the mode again.
     */
    private var mopMode: MopMode = MopMode.NONE

    var mopInstalled: Boolean = false
        set(value) {
            // The setter redraws even when the value is unchanged, so the icon flips between its
            // normal and "disabled" drawable at once.
            field = value
            setMopMode(mopMode)
        }

    /**
     * Constructor used by XML inflation; it passes zero style attribute and style resource to the
     * four-argument form.
     */
    constructor(context: Context, attrs: AttributeSet): this(context, attrs, 0, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int): super(
        context, attrs, defStyleAttr, defStyleRes)

    /**
     * Runs after the FrameLayout super constructor, so context is ready; the view fields have no
     * initializer and must all be assigned here from the binding, which attaches the inflated
     * layout to this view.
     */
    init {
        mopMode = MopMode.NONE
        val binding = VacuumMopModeBinding.inflate(LayoutInflater.from(context), this, true)
        imageMopMode = binding.imageMopMode
        layoutModeSet = binding.layoutModeSet
        textNone = binding.textNone
        textSlow = binding.textSlow
        textNormal = binding.textNormal
        textFast = binding.textFast
        textMax = binding.textMax

        // The icon and all five options share one listener, and onClick tells them apart by view
        // id, so the layout ids must match the R.id values checked there.
        imageMopMode.setOnClickListener(this)
        textNone.setOnClickListener(this)
        textSlow.setOnClickListener(this)
        textNormal.setOnClickListener(this)
        textFast.setOnClickListener(this)
        textMax.setOnClickListener(this)

        // Starts collapsed with mode NONE and mopInstalled false, so the first frame shows the
        // disabled "none" icon.
        setSettingVisibility(false)
        setMopMode(mopMode)
    }

    override fun onClick(view: View?) {
        if (view == null) return
        when (view.id) {
            R.id.image_mop_mode -> {
                // The listener's onMopModeSettingsOpened fires only after the row has been shown;
                // without a mop the row never opens.
                if (mopInstalled) {
                    setSettingVisibility(true)
                    delegate?.get()?.onMopModeSettingsOpened()
                } else {
                    AppUtils.showAlertDialog(context,
                        R.string.activity_device_warning_mop_not_installed)
                }
            }
            // Each option reports its mode and collapses the row without redrawing; for example,
            // tapping Fast while NORMAL is shown keeps the normal icon until the caller passes
            // FAST to setMopMode.
            R.id.text_none -> {
                delegate?.get()?.onMopModeSelected(MopMode.NONE)
                setSettingVisibility(false)
            }
            R.id.text_slow -> {
                delegate?.get()?.onMopModeSelected(MopMode.SLOW)
                setSettingVisibility(false)
            }
            R.id.text_normal -> {
                delegate?.get()?.onMopModeSelected(MopMode.NORMAL)
                setSettingVisibility(false)
            }
            R.id.text_fast -> {
                delegate?.get()?.onMopModeSelected(MopMode.FAST)
                setSettingVisibility(false)
            }
            R.id.text_max -> {
                delegate?.get()?.onMopModeSelected(MopMode.MAX)
                setSettingVisibility(false)
            }
        }
    }
    /**
     * Stores the mode, then restyles the icon and all five options. Both text colors are
     * recomputed from the AppConfig theme flags on every call, so a theme change shows up on the
     * next call.
     */
    fun setMopMode(mode: MopMode) {
        this.mopMode = mode
        // Text color for the option matching the mode: a color resource in the light theme, white
        // otherwise. Below API 23 the older Resources.getColor is used because
        // Context.getColor(int) does not exist there.
        val deselectedTextColor =
            if (AppConfig.getInstance().isLightTheme) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    context.resources.getColor(R.color.activity_device_widget_fan_direction_text_unselected)
                } else {
                    context.getColor(R.color.activity_device_widget_fan_direction_text_unselected)
                }
            } else {
                Color.WHITE
            }
        // Text color for the four other options: a fixed color in the light theme, another fixed
        // color in the red theme, otherwise the same resource color. The light-theme check comes
        // first, so it wins when both flags are set.
        val selectedTextColor =
            if (AppConfig.getInstance().isLightTheme) {
                Color.parseColor("#808080")
            } else if (AppConfig.getInstance().isRedTheme) {
                Color.parseColor("#E20026")
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    context.resources.getColor(R.color.activity_device_widget_fan_direction_text_unselected)
                } else {
                    context.getColor(R.color.activity_device_widget_fan_direction_text_unselected)
                }
            }

        // Each branch picks the icon (the disabled variant when no mop is installed) and gives
        // only the matching option its "selected" drawable and deselectedTextColor. For example,
        // SLOW with mopInstalled false shows disabled_slow, and textSlow alone gets selected_slow.
        // Any other MopMode value stores the mode but leaves the views as they were.
        when (mode) {
            MopMode.NONE -> {
                imageMopMode.setImageResource(if (mopInstalled)
                    R.mipmap.activity_device_mop_mode_none else R.mipmap.activity_device_mop_mode_disabled_none)
                // The drawable goes in the top slot, above the text; the zeros leave the left,
                // right and bottom slots empty.
                textNone.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.mipmap.activity_device_mop_mode_selected_none, 0, 0)
                textNone.setTextColor(deselectedTextColor)
                textSlow.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.mipmap.activity_device_mop_mode_unselected_slow, 0, 0)
                textSlow.setTextColor(selectedTextColor)
                textNormal.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.mipmap.activity_device_mop_mode_unselected_normal, 0, 0)
                textNormal.setTextColor(selectedTextColor)
                textFast.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.mipmap.activity_device_mop_mode_unselected_fast, 0, 0)
                textFast.setTextColor(selectedTextColor)
                textMax.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.mipmap.activity_device_mop_mode_unselected_max, 0, 0)
                textMax.setTextColor(selectedTextColor)
            }
            MopMode.SLOW -> {
                imageMopMode.setImageResource(if (mopInstalled)
                    R.mipmap.activity_device_mop_mode_slow else R.mipmap.activity_device_mop_mode_disabled_slow)
                textNone.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.mipmap.activity_device_mop_mode_unselected_none, 0, 0)
                textNone.setTextColor(selectedTextColor)
                textSlow.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.mipmap.activity_device_mop_mode_selected_slow, 0, 0)
                textSlow.setTextColor(deselectedTextColor)
                textNormal.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.mipmap.activity_device_mop_mode_unselected_normal, 0, 0)
                textNormal.setTextColor(selectedTextColor)
                textFast.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.mipmap.activity_device_mop_mode_unselected_fast, 0, 0)
                textFast.setTextColor(selectedTextColor)
                textMax.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.mipmap.activity_device_mop_mode_unselected_max, 0, 0)
                textMax.setTextColor(selectedTextColor)
            }
            MopMode.NORMAL -> {
                imageMopMode.setImageResource(if (mopInstalled)
                    R.mipmap.activity_device_mop_mode_normal else R.mipmap.activity_device_mop_mode_disabled_normal)
                textNone.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.mipmap.activity_device_mop_mode_unselected_none, 0, 0)
                textNone.setTextColor(selectedTextColor)
                textSlow.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.mipmap.activity_device_mop_mode_unselected_slow, 0, 0)
                textSlow.setTextColor(selectedTextColor)
                textNormal.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.mipmap.activity_device_mop_mode_selected_normal, 0, 0)
                textNormal.setTextColor(deselectedTextColor)
                textFast.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.mipmap.activity_device_mop_mode_unselected_fast, 0, 0)
                textFast.setTextColor(selectedTextColor)
                textMax.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.mipmap.activity_device_mop_mode_unselected_max, 0, 0)
                textMax.setTextColor(selectedTextColor)
            }
            MopMode.FAST -> {
                imageMopMode.setImageResource(if (mopInstalled)
                    R.mipmap.activity_device_mop_mode_fast else R.mipmap.activity_device_mop_mode_disabled_fast)
                textNone.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.mipmap.activity_device_mop_mode_unselected_none, 0, 0)
                textNone.setTextColor(selectedTextColor)
                textSlow.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.mipmap.activity_device_mop_mode_unselected_slow, 0, 0)
                textSlow.setTextColor(selectedTextColor)
                textNormal.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.mipmap.activity_device_mop_mode_unselected_normal, 0, 0)
                textNormal.setTextColor(selectedTextColor)
                textFast.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.mipmap.activity_device_mop_mode_selected_fast, 0, 0)
                textFast.setTextColor(deselectedTextColor)
                textMax.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.mipmap.activity_device_mop_mode_unselected_max, 0, 0)
                textMax.setTextColor(selectedTextColor)
            }
            MopMode.MAX -> {
                imageMopMode.setImageResource(if (mopInstalled)
                    R.mipmap.activity_device_mop_mode_max else R.mipmap.activity_device_mop_mode_disabled_max)
                textNone.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.mipmap.activity_device_mop_mode_unselected_none, 0, 0)
                textNone.setTextColor(selectedTextColor)
                textSlow.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.mipmap.activity_device_mop_mode_unselected_slow, 0, 0)
                textSlow.setTextColor(selectedTextColor)
                textNormal.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.mipmap.activity_device_mop_mode_unselected_normal, 0, 0)
                textNormal.setTextColor(selectedTextColor)
                textFast.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.mipmap.activity_device_mop_mode_unselected_fast, 0, 0)
                textFast.setTextColor(selectedTextColor)
                textMax.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.mipmap.activity_device_mop_mode_selected_max, 0, 0)
                textMax.setTextColor(deselectedTextColor)
            }
            else -> {}
        }
    }

    /**
     * The icon and the option row are never visible together; GONE rather than INVISIBLE means the
     * hidden one takes no layout space.
     */
    fun setSettingVisibility(showSettings: Boolean) {
        imageMopMode.visibility = if (showSettings) View.GONE else View.VISIBLE
        layoutModeSet.visibility = if (showSettings) View.VISIBLE else View.GONE
    }

}
