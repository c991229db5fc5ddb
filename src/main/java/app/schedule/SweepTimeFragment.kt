/*
 * Lets the user choose a maximum sweep duration from five rows, showing an icon only beside the
 * chosen row. The presenter is scoped to the host activity, so other fragments of that activity
 * share it. onCreateView takes the current schedule's maximum duration as the starting choice.
 * Clicks change only the local selection, which callers read through getSelectedLimit; nothing
 * here writes it back to the presenter. View references live from onCreateView to onDestroyView.
 */
package app.schedule

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.binding.SweepTimeBinding
import app.model.ScheduleDuration

public class SweepTimeFragment public constructor() : Fragment(), View.OnClickListener {

    /**
     * Stays null only until onCreateView first runs, after which it always holds a value.
     */
    private var selectedLimit: ScheduleDuration? = null

    private var halfHourLayout: ConstraintLayout? = null
    private var oneHourLayout: ConstraintLayout? = null
    private var oneHalfHourLayout: ConstraintLayout? = null
    private var twoHourLayout: ConstraintLayout? = null
    private var unlimitedLayout: ConstraintLayout? = null


    private var halfHourIcon: ImageView? = null
    private var oneHourIcon: ImageView? = null
    private var oneHalfHourIcon: ImageView? = null
    private var twoHourIcon: ImageView? = null
    private var unlimitedIcon: ImageView? = null

    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreateView reads it.
     */
    private lateinit var viewModel: SchedulePresenter

    public override fun onAttach(context: Context) {
        super.onAttach(context)
        // Requested from the activity's provider, so it is the same instance the activity's other
        // fragments get.
        viewModel = ViewModelProvider(requireActivity()).get(SchedulePresenter::class.java)
    }

    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = SweepTimeBinding.inflate(inflater, container, false)
        halfHourLayout = binding.layoutHalfHour
        oneHourLayout = binding.layoutOneHour
        oneHalfHourLayout = binding.layoutOneHalfHour
        twoHourLayout = binding.layoutTwoHours
        unlimitedLayout = binding.layoutUnlimited
        halfHourIcon = binding.imageHalfHour
        oneHourIcon = binding.imageOneHour
        oneHalfHourIcon = binding.imageOneHalfHour
        twoHourIcon = binding.imageTwoHours
        unlimitedIcon = binding.imageUnlimited
        // All five rows route to the single onClick below, which tells them apart by identity.
        halfHourLayout?.setOnClickListener(this)
        oneHourLayout?.setOnClickListener(this)
        oneHalfHourLayout?.setOnClickListener(this)
        twoHourLayout?.setOnClickListener(this)
        unlimitedLayout?.setOnClickListener(this)
        // Falls back to UNLIMITED when there is no schedule or it has no maximum duration.
        // Recreating the view resets any unsaved choice to this value.
        selectedLimit = viewModel.schedule?.resolveMaxDuration() ?: ScheduleDuration.UNLIMITED
        updateSelectionIcons()
        return binding.root
    }

    public override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references so the fragment does not hold the destroyed hierarchy. The
        // safe calls elsewhere then become no-ops.
        halfHourLayout = null
        oneHourLayout = null
        oneHalfHourLayout = null
        twoHourLayout = null
        unlimitedLayout = null
        halfHourIcon = null
        oneHourIcon = null
        oneHalfHourIcon = null
        twoHourIcon = null
        unlimitedIcon = null
    }

    public override fun onClick(view: View?) {
        if (view == null) return
        // A view that is none of the five rows leaves the selection unchanged, though the icons
        // are still refreshed.
        when (view) {
            halfHourLayout -> selectedLimit = ScheduleDuration.HALF_AN_HOUR
            oneHourLayout -> selectedLimit = ScheduleDuration.AN_HOUR
            oneHalfHourLayout -> selectedLimit = ScheduleDuration.AN_HOUR_AND_A_HALF
            twoHourLayout -> selectedLimit = ScheduleDuration.TWO_HOURS
            unlimitedLayout -> selectedLimit = ScheduleDuration.UNLIMITED
        }
        updateSelectionIcons()
    }

    private fun updateSelectionIcons() {
        // Returns early when nothing is selected. Each branch shows exactly one icon and hides the
        // other four.
        when (selectedLimit ?: return) {
            ScheduleDuration.HALF_AN_HOUR  -> {
                halfHourIcon?.setVisibility(View.VISIBLE)
                oneHourIcon?.setVisibility(View.GONE)
                oneHalfHourIcon?.setVisibility(View.GONE)
                twoHourIcon?.setVisibility(View.GONE)
                unlimitedIcon?.setVisibility(View.GONE)
            }
            ScheduleDuration.AN_HOUR  -> {
                oneHourIcon?.setVisibility(View.VISIBLE)
                halfHourIcon?.setVisibility(View.GONE)
                oneHalfHourIcon?.setVisibility(View.GONE)
                twoHourIcon?.setVisibility(View.GONE)
                unlimitedIcon?.setVisibility(View.GONE)
            }
            ScheduleDuration.AN_HOUR_AND_A_HALF  -> {
                oneHalfHourIcon?.setVisibility(View.VISIBLE)
                oneHourIcon?.setVisibility(View.GONE)
                halfHourIcon?.setVisibility(View.GONE)
                twoHourIcon?.setVisibility(View.GONE)
                unlimitedIcon?.setVisibility(View.GONE)
            }
            ScheduleDuration.TWO_HOURS  -> {
                twoHourIcon?.setVisibility(View.VISIBLE)
                oneHourIcon?.setVisibility(View.GONE)
                oneHalfHourIcon?.setVisibility(View.GONE)
                halfHourIcon?.setVisibility(View.GONE)
                unlimitedIcon?.setVisibility(View.GONE)
            }
            ScheduleDuration.UNLIMITED  -> {
                unlimitedIcon?.setVisibility(View.VISIBLE)
                oneHourIcon?.setVisibility(View.GONE)
                oneHalfHourIcon?.setVisibility(View.GONE)
                twoHourIcon?.setVisibility(View.GONE)
                halfHourIcon?.setVisibility(View.GONE)
            }
        }
        return
    }

    /**
     * Can return null if called before the view has been created.
     */
    public fun getSelectedLimit(): ScheduleDuration? = this.selectedLimit
}
