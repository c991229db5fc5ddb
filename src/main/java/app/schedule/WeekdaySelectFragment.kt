/*
 * Lets the user toggle weekdays for a schedule's repeat setting and keeps the choice as an integer
 * bitmask, which the host reads through getSelectedDays. onCreateView seeds the mask from the
 * activity-scoped SchedulePresenter's schedule, routes all seven weekday rows to this fragment's
 * onClick and draws the check icons. Each click flips one day's bit and redraws all seven icons
 * from the mask, so the icons follow selectedDays while the view exists. onDestroyView releases
 * the view references, but the mask stays on the fragment.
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
import app.binding.EditMode
import app.model.RepeatType

class WeekdaySelectFragment : Fragment(), View.OnClickListener {

    /**
     * Bitmask of RepeatType day values; it starts at NO_REPEAT and is replaced by the schedule's
     * repeat value each time a view is created, so a schedule overrides toggles made before a view
     * was rebuilt.
     */
    private var selectedDays: Int = RepeatType.NO_REPEAT.value
    /**
     * Rows take the clicks; onClick finds the day by comparing the clicked view with these
     * references.
     */
    private var sundayRow: ConstraintLayout? = null
    private var mondayRow: ConstraintLayout? = null
    private var tuesdayRow: ConstraintLayout? = null
    private var wednesdayRow: ConstraintLayout? = null
    private var thursdayRow: ConstraintLayout? = null
    private var fridayRow: ConstraintLayout? = null
    private var saturdayRow: ConstraintLayout? = null
    /**
     * Icons only show or hide; each one's visibility comes from its day's bit in selectedDays.
     */
    private var sundayIcon: ImageView? = null
    private var mondayIcon: ImageView? = null
    private var tuesdayIcon: ImageView? = null
    private var wednesdayIcon: ImageView? = null
    private var thursdayIcon: ImageView? = null
    private var fridayIcon: ImageView? = null
    private var saturdayIcon: ImageView? = null
    private lateinit var viewModel: SchedulePresenter

    /**
     * Returns the mask as toggled, and still works after the view is destroyed.
     */
    fun getSelectedDays(): Int = selectedDays

    override fun onAttach(context: Context) {
        super.onAttach(context)
        viewModel = ViewModelProvider(
            requireActivity()
        )[SchedulePresenter::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val viewBinding = EditMode.inflate(inflater, container, false)
        sundayRow = viewBinding.sundayRow
        mondayRow = viewBinding.mondayRow
        tuesdayRow = viewBinding.tuesdayRow
        wednesdayRow = viewBinding.wednesdayRow
        thursdayRow = viewBinding.thursdayRow
        fridayRow = viewBinding.fridayRow
        saturdayRow = viewBinding.saturdayRow
        sundayIcon = viewBinding.sundayIcon
        mondayIcon = viewBinding.mondayIcon
        tuesdayIcon = viewBinding.tuesdayIcon
        wednesdayIcon = viewBinding.wednesdayIcon
        thursdayIcon = viewBinding.thursdayIcon
        fridayIcon = viewBinding.fridayIcon
        saturdayIcon = viewBinding.saturdayIcon
        sundayRow?.setOnClickListener(this@WeekdaySelectFragment)
        mondayRow?.setOnClickListener(this@WeekdaySelectFragment)
        tuesdayRow?.setOnClickListener(this@WeekdaySelectFragment)
        wednesdayRow?.setOnClickListener(this@WeekdaySelectFragment)
        thursdayRow?.setOnClickListener(this@WeekdaySelectFragment)
        fridayRow?.setOnClickListener(this@WeekdaySelectFragment)
        saturdayRow?.setOnClickListener(this@WeekdaySelectFragment)
        // With no schedule the earlier mask stays, which is NO_REPEAT on the first creation.
        viewModel.schedule?.let { selectedDays = it.repeat }
        // Runs after the icons are bound and the mask is seeded, so the first checks match the
        // schedule.
        updateDayIcons()
        return viewBinding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Setting these to null lets go of the old view hierarchy; updateDayIcons uses safe calls,
        // so it does nothing while they are null.
        sundayRow = null
        mondayRow = null
        tuesdayRow = null
        wednesdayRow = null
        thursdayRow = null
        fridayRow = null
        saturdayRow = null
        sundayIcon = null
        mondayIcon = null
        tuesdayIcon = null
        wednesdayIcon = null
        thursdayIcon = null
        fridayIcon = null
        saturdayIcon = null
    }

    override fun onClick(v: View?) {
        if (v == null) return
        // A click from any other view matches no branch and only redraws the icons.
        if (v == sundayRow) {
            // xor flips only this day's bit: selecting Sunday twice puts the mask back as it was
            // and leaves the other days alone.
            selectedDays = selectedDays xor RepeatType.SUNDAY.value
        } else if (v == mondayRow) {
            selectedDays = selectedDays xor RepeatType.MONDAY.value
        } else if (v == tuesdayRow) {
            selectedDays = selectedDays xor RepeatType.TUESDAY.value
        } else if (v == wednesdayRow) {
            selectedDays = selectedDays xor RepeatType.WEDNESDAY.value
        } else if (v == thursdayRow) {
            selectedDays = selectedDays xor RepeatType.THURSDAY.value
        } else if (v == fridayRow) {
            selectedDays = selectedDays xor RepeatType.FRIDAY.value
        } else if (v == saturdayRow) {
            selectedDays = selectedDays xor RepeatType.SATURDAY.value
        }
        updateDayIcons()
    }

    private fun updateDayIcons() {
        // Hiding every icon first makes sure a cleared bit hides its icon; the checks below then
        // show only the days whose bits are set.
        sundayIcon?.visibility = View.GONE
        mondayIcon?.visibility = View.GONE
        tuesdayIcon?.visibility = View.GONE
        wednesdayIcon?.visibility = View.GONE
        thursdayIcon?.visibility = View.GONE
        fridayIcon?.visibility = View.GONE
        saturdayIcon?.visibility = View.GONE
        // The masked value must equal the whole day value, so a day counts as selected only when
        // all of its bits are set.
        if ((selectedDays and RepeatType.SUNDAY.value) == RepeatType.SUNDAY.value) {
            sundayIcon?.visibility = View.VISIBLE
        }
        if ((selectedDays and RepeatType.MONDAY.value) == RepeatType.MONDAY.value) {
            mondayIcon?.visibility = View.VISIBLE
        }
        if ((selectedDays and RepeatType.TUESDAY.value) == RepeatType.TUESDAY.value) {
            tuesdayIcon?.visibility = View.VISIBLE
        }
        if ((selectedDays and RepeatType.WEDNESDAY.value) == RepeatType.WEDNESDAY.value) {
            wednesdayIcon?.visibility = View.VISIBLE
        }
        if ((selectedDays and RepeatType.THURSDAY.value) == RepeatType.THURSDAY.value) {
            thursdayIcon?.visibility = View.VISIBLE
        }
        if ((selectedDays and RepeatType.FRIDAY.value) == RepeatType.FRIDAY.value) {
            fridayIcon?.visibility = View.VISIBLE
        }
        if ((selectedDays and RepeatType.SATURDAY.value) == RepeatType.SATURDAY.value) {
            saturdayIcon?.visibility = View.VISIBLE
        }
    }

}
