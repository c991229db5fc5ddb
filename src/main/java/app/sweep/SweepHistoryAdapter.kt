/*
 * Feeds a RecyclerView with sweep-history rows. Each row inflates the history cell layout, gets
 * the shared cell listener, and is bound with only the wrapped task. setItems replaces the whole
 * list and redraws every row.
 */
package app.sweep

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.tesla.android.vacuum.goog.R

internal class SweepHistoryAdapter(private val cellListener: SweepHistoryViewHolder.CellListener) : RecyclerView.Adapter<SweepHistoryViewHolder>() {

    private var items: MutableList<TaskResultWrapper> = mutableListOf()

    /**
     * Returns null when i is at or past the end, e.g. i = 3 with 3 items.
     */
    fun getItem(i: Int): TaskResultWrapper? {
        return if (i < items.size) items[i] else null
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: SweepHistoryViewHolder, position: Int) {
        // The listener is set before binding because bindTask calls onCellDetail at once; set
        // afterwards, a fresh holder would skip that first call.
        holder.setListener(cellListener)
        holder.bindTask(items[position].task)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SweepHistoryViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_sweep_history_cell, parent, false) as ViewGroup
        return SweepHistoryViewHolder(view)
    }

    fun setItems(list: List<TaskResultWrapper>) {
        // Copies into the adapter's own list, so later changes to the caller's list stay hidden
        // until setItems runs again.
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }
}
