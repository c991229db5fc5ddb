/*
 * Displays one sweep-history row. bindTask fills the time, status text and icon from a task, then
 * passes the task id to the listener through onCellDetail. bindDetail fills area and duration from
 * a detail object. A tap anywhere on the cell reaches the listener through the companion's
 * handleClick. The listener must be set before bindTask, or that bind sends nothing.
 */
package app.sweep

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.alexa.AppConfigUtil
import app.alexa.AreaUnit
import app.alexa.UnitConverter
import app.feedback.DateUtils
import com.dorrinia.android.common_models.moshi.DeviceTaskStatus
import com.dorrinia.android.common_models.moshi.SweepDetailMoshi
import com.dorrinia.android.common_models.moshi.TaskMoshi
import com.dorrinia.android.robohome.BaseApplication
import com.tesla.android.vacuum.goog.R
import java.text.DateFormat
import kotlin.math.ceil
import kotlin.math.floor

class SweepHistoryViewHolder(view: ViewGroup) : RecyclerView.ViewHolder(view) {

    private val cellLayout: ConstraintLayout
    private val stateImage: ImageView
    private val timeText: TextView
    private val stateText: TextView
    private val areaText: TextView
    private val durationText: TextView
    private var listener: CellListener? = null
    /**
     * Last bound task, overwritten on each bind when the holder is reused.
     */
    private var task: TaskMoshi? = null
    private var detail: SweepDetailMoshi? = null

    init {
        // Each lookup is forced non-null, so the layout must contain all six ids or construction
        // throws.
        cellLayout = view.findViewById<ConstraintLayout>(R.id.sweep_history_cell)!!
        stateImage = view.findViewById<ImageView>(R.id.image_sweep_state)!!
        timeText = view.findViewById<TextView>(R.id.text_sweep_time)!!
        stateText = view.findViewById<TextView>(R.id.text_sweep_state)!!
        areaText = view.findViewById<TextView>(R.id.text_sweep_data_area)!!
        durationText = view.findViewById<TextView>(R.id.text_sweep_data_time)!!
        // The lambda's view shadows the constructor parameter; handleClick ignores it and forwards
        // only the holder.
        cellLayout.setOnClickListener { view->
            handleClick(this, view)
        }

    }

    fun bindTask(task: TaskMoshi) {
        this.task = task
        // On a null result the previous text stays, which on a recycled holder is an earlier
        // task's time.
        val time = DateUtils.formatDateTime(task.created, DateFormat.SHORT, DateFormat.SHORT)
        if (time != null) {
            timeText.text = time
        }
        // This when has no else branch, so any new DeviceTaskStatus value needs a branch here and
        // in the icon choice below.
        stateText.text = when (task.status) {
            DeviceTaskStatus.FINISHED ->
                BaseApplication.globalContext.getString(R.string.fragment_sweep_history_text_task_status_finished)
            DeviceTaskStatus.STOPPED ->
                BaseApplication.globalContext.getString(R.string.fragment_sweep_history_text_task_status_stopped)
            DeviceTaskStatus.RUNNING ->
                BaseApplication.globalContext.getString(R.string.fragment_sweep_history_text_task_status_running)
        }
        when (task.status) {
            DeviceTaskStatus.FINISHED ->
                stateImage
                    .setImageResource(R.mipmap.fragment_sweep_history_item_sweep_state_done)
            DeviceTaskStatus.STOPPED ->
                stateImage
                    .setImageResource(R.mipmap.fragment_sweep_history_item_sweep_state_stopped)
            DeviceTaskStatus.RUNNING ->
                stateImage
                    .setImageResource(R.mipmap.fragment_sweep_history_item_sweep_state_running)
        }
        // Fires on every bind, including rebinding the same task after scrolling; it does nothing
        // while no listener is set.
        listener?.onCellDetail(this, task.taskId)
    }

    fun bindDetail(detail: SweepDetailMoshi) {
        this.detail = detail
        // The unit is read at bind time, so rows already on screen keep the old unit until they
        // are bound again.
        val currentAreaUnit: AreaUnit = AppConfigUtil.instance.areaUnit
        val areaFormatStr: String = when (currentAreaUnit) {
            AreaUnit.UNIT_METER -> {
                BaseApplication.globalContext.getString(R.string.fragment_sweep_history_text_detail_area_meter)
            }
            AreaUnit.UNIT_FEET -> {
                BaseApplication.globalContext.getString(R.string.fragment_sweep_history_text_detail_area_feet)
            }
        }
        // Duration is floored to whole minutes, e.g. 179999 ms gives 2.
        val timeFormatStr = BaseApplication.globalContext.getString(R.string.fragment_sweep_history_text_detail_time)
        // Area is rounded up before unit conversion, e.g. 12.2 becomes 13.
        areaText.setText(String.format(areaFormatStr, UnitConverter.convertArea(ceil(detail.area.toDouble()).toInt())))
        // duration is in milliseconds, shown as whole minutes
        durationText.setText(String.format(timeFormatStr, floor(((detail.duration.toDouble()) / 60.0) / 1000.0).toInt()))
    }

    /**
     * Nothing clears this, so a reused holder keeps the last listener until it is replaced.
     */
    fun setListener(listener: CellListener) {
        this.listener = listener
    }

    /**
     * onCellClick comes from a cell tap; onCellDetail comes from every bindTask with the task id.
     */
    interface CellListener {
        fun onCellClick(holder: SweepHistoryViewHolder)
        fun onCellDetail(holder: SweepHistoryViewHolder, taskId: String)
    }

    companion object {
        /**
         * Lives in the companion and takes the holder explicitly; with no listener the tap does
         * nothing.
         */
        private fun handleClick(holder: SweepHistoryViewHolder, view: View) {
            holder.listener?.onCellClick(holder)
        }
    }
}
