/*
 * Shows the robot's sweep direction as an image that, when tapped, is replaced by a two-option
 * picker. The Z option maps to HORIZONTAL and the grid option maps to NET. Picking an option only
 * reports it to the weak delegate and closes the picker; the display changes only when
 * setSweepDirection is called. spotCleaning gates the widget: while it is set, the picker cannot
 * open, direction updates are dropped, and a rounded icon is shown. Clearing it reapplies the last
 * stored direction.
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
import app.binding.VacuumSweepDirectionBinding
import app.config.AppConfig
import app.feedback.AppUtils
import app.robohome.devicepresenter.FanModeListener
import com.tesla.android.vacuum.goog.R
import java.lang.ref.WeakReference
import app.model.SweepDirection

class VacuumSweepDirectionWidget : FrameLayout, View.OnClickListener {

    /**
     * When this is null or its referent has been collected, clicks still open and close the picker
     * but notify no one.
     */
    var delegate: WeakReference<FanModeListener>? = null
    private var directionImage: ImageView
    private var modeSetLayout: ConstraintLayout
    private var zTextView: TextView
    private var gridTextView: TextView

    private var spotCleaning = false
    /**
     * The last direction that was actually applied; setSpotCleaning(false) restores it.
     */
    private var sweepDirection = SweepDirection.HORIZONTAL

    /**
     * This is the constructor used for XML inflation; it passes 0 for both the default style
     * attribute and the style resource.
     */
    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    init {
        // Because attachToParent is true, the inflated layout becomes a child of this FrameLayout.
        val vacuumSweepDirectionBinding = VacuumSweepDirectionBinding.inflate(LayoutInflater.from(context), this, true)
        directionImage = vacuumSweepDirectionBinding.imageSweepDirection
        modeSetLayout = vacuumSweepDirectionBinding.layoutModeSet
        zTextView = vacuumSweepDirectionBinding.textDirectionZ
        gridTextView = vacuumSweepDirectionBinding.textDirectionGrid

        directionImage.setOnClickListener(this)
        zTextView.setOnClickListener(this)
        gridTextView.setOnClickListener(this)

        // Starts collapsed and showing Z. spotCleaning is still false here, so setSweepDirection
        // is not skipped.
        setSettingVisibility(false)
        setSweepDirection(SweepDirection.HORIZONTAL)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // The picker closes even when no delegate is present, and the shown image stays
            // unchanged until setSweepDirection is called.
            R.id.text_direction_grid -> {
                delegate?.get()?.let { listener ->
                    listener.onSweepDirectionSelected(SweepDirection.NET)
                }
                setSettingVisibility(false)
            }
            R.id.text_direction_z -> {
                delegate?.get()?.let { listener ->
                    listener.onSweepDirectionSelected(SweepDirection.HORIZONTAL)
                }
                setSettingVisibility(false)
            }
            R.id.image_sweep_direction -> {
                // During spot cleaning a tap only shows a toast, and the picker stays closed.
                if (spotCleaning) {
                    AppUtils.showToast(context, R.string.activity_device_warning_unable_set_sweep_direction_at_spot_clean)
                } else {
                    setSettingVisibility(true)
                    delegate?.get()?.onSweepSettingRequested()
                }
            }
        }
    }

    /**
     * true shows the picker and hides the image, and false does the reverse, so exactly one of the
     * two is visible.
     */
    fun setSettingVisibility(flag: Boolean) {
        directionImage.visibility = if (flag) View.GONE else View.VISIBLE
        modeSetLayout.visibility = if (flag) View.VISIBLE else View.GONE
    }

    /**
     * spotCleaning must be cleared before setSweepDirection is called, because that method returns
     * early while the flag is set.
     */
    fun setSpotCleaning(flag: Boolean) {
        spotCleaning = flag
        if (flag) {
            showRoundedIcon()
        } else {
            setSweepDirection(sweepDirection)
        }
    }

    fun setSweepDirection(direction: SweepDirection) {
        // Updates during spot cleaning are not stored. For example, if the direction is NET and
        // setSweepDirection(HORIZONTAL) arrives during spot cleaning, NET returns when spot
        // cleaning ends.
        if (spotCleaning) return
        sweepDirection = direction
        // Despite its name, this color goes to the option that matches the current direction, and
        // selectedTextColor goes to the other option.
        val unselectedTextColor = if (AppConfig.FeatureFlags.getInstance().isLightTheme) {
            // Context.getColor exists only from API 23 (M). Older devices use the Resources
            // overload that takes no theme.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                context.resources.getColor(R.color.activity_device_widget_fan_direction_text_unselected)
            } else {
                context.getColor(R.color.activity_device_widget_fan_direction_text_unselected)
            }
        } else {
            Color.WHITE
        }
        // The light theme and the red theme use fixed colors. Otherwise this is the same resource
        // color as above, so on a dark theme the options read as white versus the resource color.
        val selectedTextColor = if (AppConfig.FeatureFlags.getInstance().isLightTheme) {
            Color.parseColor("#808080")
        } else if (AppConfig.FeatureFlags.getInstance().isRedTheme) {
            Color.parseColor("#E20026")
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            context.resources.getColor(R.color.activity_device_widget_fan_direction_text_unselected)
        } else {
            context.getColor(R.color.activity_device_widget_fan_direction_text_unselected)
        }
        // Any value other than NET falls through to the Z branch.
        if (direction == SweepDirection.NET) {
            directionImage.setImageResource(R.mipmap.activity_device_sweep_direction_mode_grid)
            // The second argument places the icon above the text.
            gridTextView.setCompoundDrawablesWithIntrinsicBounds(
                0,
                R.mipmap.activity_device_sweep_direction_mode_grid_selected,
                0,
                0
            )
            gridTextView.setTextColor(unselectedTextColor)
            zTextView.setCompoundDrawablesWithIntrinsicBounds(
                0,
                R.mipmap.activity_device_sweep_direction_mode_z_unselected,
                0,
                0
            )
            zTextView.setTextColor(selectedTextColor)
        } else {
            directionImage.setImageResource(R.mipmap.activity_device_sweep_direction_mode_z)
            zTextView.setCompoundDrawablesWithIntrinsicBounds(
                0,
                R.mipmap.activity_device_sweep_direction_mode_z_selected,
                0,
                0
            )
            zTextView.setTextColor(unselectedTextColor)
            gridTextView.setCompoundDrawablesWithIntrinsicBounds(
                0,
                R.mipmap.activity_device_sweep_direction_mode_grid_unselected,
                0,
                0
            )
            gridTextView.setTextColor(selectedTextColor)
        }
    }

    /**
     * Changes only the collapsed image; the picker options keep their last styling.
     */
    private fun showRoundedIcon() {
        directionImage.setImageResource(R.mipmap.activity_device_sweep_direction_mode_rounded)
    }
}
