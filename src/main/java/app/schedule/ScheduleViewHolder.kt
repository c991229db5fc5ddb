package app.schedule

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.binding.ScheduleItemBinding
import app.config.LanguageManager
import app.feedback.AppUtils
import app.feedback.DateUtils
import app.model.RepeatType
import app.model.RepeatType.*
import com.dorrinia.android.common_models.moshi.ScheduledTaskMoshi
import com.tesla.android.vacuum.goog.R
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.time.DayOfWeek
import java.time.format.TextStyle

/**
 * This is a view holder that represents an individual scheduled cleaning event.
 *
 * @param view the view to be held in this holder
 * @param listener a reference to a listener for interaction events
 */
internal class ScheduleViewHolder(
    private val view: ViewGroup, private val listener: WeakReference<ScheduleActionListener>,
) : RecyclerView.ViewHolder(view), View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private val context: Context = view.context
    private val deleteButton: ImageView
    private val startTimeText: TextView
    private val startDateText: TextView
    private val scheduleSwitch: Switch
    private val warningIcon: ImageView
    private val arrowIcon: ImageView
    /**
     * Held weakly, so the handlers do nothing once the task has been collected.
     */
    private var boundSchedule: WeakReference<ScheduledTaskMoshi>? = null
    private var expanded = false

    init {
        val binding = ScheduleItemBinding.bind(view)

        this.deleteButton = binding.deleteButton
        this.startTimeText = binding.startTimeText
        this.startDateText = binding.startDateText
        this.scheduleSwitch = binding.scheduleSwitch
        this.warningIcon = binding.warningImage
        this.arrowIcon = binding.arrowImage

        view.setOnClickListener(this)
        deleteButton.setOnClickListener(this)
        scheduleSwitch.setOnCheckedChangeListener(this)
    }

    /**
     * Toggles expanded state of an individual view item, showing the delete button and arrow
     * and hiding the switch while expanded.
     *
     * @param expanded whether this item is expanded
     */
    private fun setExpanded(expanded: Boolean) {
        this.expanded = expanded
        deleteButton.visibility = if (expanded) View.VISIBLE else View.GONE
        arrowIcon.visibility = if (expanded) View.VISIBLE else View.GONE
        scheduleSwitch.visibility = if (expanded) View.GONE else View.VISIBLE
    }

    /**
     * Loads the given scheduled task into this individual view.
     *
     * @param data the task to load
     * @param expanded whether this item is currently expanded
     * @param regionStatus the status of this scheduled task
     */
    fun bind(data: ScheduledTaskMoshi, expanded: Boolean, regionStatus: ScheduleHealth) {
        // The task, switch and warning icon are set before the date check. An unparsable start
        // date clears the texts and stops binding there.
        this.boundSchedule = WeakReference(data)

        setExpanded(expanded)

        // This fires onCheckedChanged, but because the value equals isEnabled, that handler
        // returns without acting.
        scheduleSwitch.isChecked = data.enabled

        // Any status other than FINE or WARNING shows the error icon.
        when (regionStatus) {
            ScheduleHealth.FINE -> {
                warningIcon.visibility = View.GONE
            }

            ScheduleHealth.WARNING -> {
                warningIcon.setImageResource(R.mipmap.fragment_schedule_sum_warning)
                warningIcon.visibility = View.VISIBLE
            }

            else -> {
                warningIcon.setImageResource(R.mipmap.fragment_schedule_sum_error)
                warningIcon.visibility = View.VISIBLE
            }
        }

        val date = DateUtils.parseIsoDate(data.startDate)

        if (null == date) {
            startTimeText.text = ""
            startDateText.text = ""
            return
        }

        // A 24-hour clock, e.g. 07:30 or 19:05. The same formatter is re-patterned below for
        // one-off dates.
        val simpleDateFormat = SimpleDateFormat("HH:mm")

        startTimeText.text = context.getString(
            R.string.fragment_schedule_task_text_start_time
        ) + " " + simpleDateFormat.format(date)


        val repeatDays = data.getRepeatDays()

        // Only the first entry selects the label, so an empty repeatDays throws here.
        if (repeatDays[0] === NO_REPEAT) {
            simpleDateFormat.applyPattern("yyyy-MM-dd")

            startDateText.text = simpleDateFormat.format(date)
        } else if (repeatDays[0] === EVERYDAY) {
            startDateText.text = context.getString(R.string.fragment_schedule_task_text_everyday)
        } else if (repeatDays[0] === WEEKEND) {
            startDateText.text = context.getString(R.string.fragment_schedule_task_text_weekend)
        } else if (repeatDays[0] === WORKDAY) {
            startDateText.text = context.getString(R.string.fragment_schedule_task_text_workday)
        } else {
            val languageCode = LanguageManager.getInstance(context).language
            val locale = languageCode.locale

            var dayText = ""

            // Days appear in the list's own order, each followed by a space; MONDAY, FRIDAY gives
            // "Mon Fri " in an English locale. Entries that are not single days add nothing.
            for (repeatDay: RepeatType in repeatDays) {
                when (repeatDay) {
                    SATURDAY -> dayText += DayOfWeek.SATURDAY.getDisplayName(TextStyle.SHORT, locale)
                        .toString() + " "

                    MONDAY -> dayText += DayOfWeek.MONDAY.getDisplayName(TextStyle.SHORT, locale)
                        .toString() + " "

                    TUESDAY -> dayText += DayOfWeek.TUESDAY.getDisplayName(TextStyle.SHORT, locale)
                        .toString() + " "

                    WEDNESDAY -> dayText += DayOfWeek.WEDNESDAY.getDisplayName(
                        TextStyle.SHORT,
                        locale
                    )
                        .toString() + " "

                    THURSDAY -> dayText += DayOfWeek.THURSDAY.getDisplayName(TextStyle.SHORT, locale)
                        .toString() + " "

                    FRIDAY -> dayText += DayOfWeek.FRIDAY.getDisplayName(TextStyle.SHORT, locale)
                        .toString() + " "

                    SUNDAY -> dayText += DayOfWeek.SUNDAY.getDisplayName(TextStyle.SHORT, locale)
                        .toString() + " "

                    else -> {}
                }
            }
            startDateText.text = dayText
        }
    }

    /**
     * Processes toggle events into change events.
     *
     * @param buttonView the button view
     * @param isChecked the button state
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Works on a copy, so the bound task is unchanged until the listener handles the result.
        val boundSchedule = boundSchedule?.get()?.copy() ?: return

        if (isChecked == boundSchedule.enabled) {
            return
        }

        // The switch is hidden while expanded, so changes then are ignored.
        if (expanded) {
            return
        }

        if (!boundSchedule.isUpcoming()) {
            AppUtils.showAlertDialog(
                context,
                R.string.fragment_schedule_task_warning_reopen_invalid_schedule
            )
            // Reverting re-enters this handler with isChecked equal to isEnabled, so it returns at
            // the equality check.
            scheduleSwitch.toggle()
            return
        }

        boundSchedule.enableAndReschedule(isChecked)

        listener.get()?.onScheduleChanged(boundSchedule)
    }

    /**
     * Handles clicks to the delete button and other various item-related views.
     *
     * @param v The view that was clicked.
     */
    override fun onClick(v: View?) {
        // Taps act only when expanded; a collapsed row responds only through its switch.
        if (!expanded) {
            return
        }

        val boundSchedule = boundSchedule?.get()?.copy() ?: return

        when (v) {
            deleteButton -> {
                listener.get()?.onScheduleRemoved(boundSchedule)
            }

            null -> return

            else -> {
                listener.get()?.onScheduleSelected(boundSchedule)
            }
        }
    }
}
