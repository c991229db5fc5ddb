/*
 * Feeds a RecyclerView with MoreFuncCell items. onCreateViewHolder inflates one row per holder and
 * gives each holder the same weak listener, and onBindViewHolder fills the icon and title from the
 * cell at that position. It also stores the cell as the row container's tag, which the holder
 * reads back when the row is tapped. setData only swaps the list reference and calls no notify
 * method.
 */
package com.dorrinia.android.robohome.views.device

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.robohome.devicepresenter.MoreFuncCell
import app.robohome.devicepresenter.MoreFuncListener
import com.tesla.android.vacuum.goog.R
import java.lang.ref.WeakReference

internal class VacuumMoreFunctionAdapter(private val listener: WeakReference<MoreFuncListener>) : RecyclerView.Adapter<VacuumMoreFunctionViewHolder>() {

    private var cellData: ArrayList<MoreFuncCell> = arrayListOf()

    override fun onBindViewHolder(holder: VacuumMoreFunctionViewHolder, position: Int) {
        // Guards against a position past the current list, for example after setData installed a
        // shorter list before the view refreshed.
        if(position >= cellData.size) return
        val itemContext: Context = holder.icon.context
        with(cellData[position]) {
            holder.icon.setImageBitmap(bitmap(itemContext))
            holder.title.text = title(itemContext)
            // The click handler in VacuumMoreFunctionViewHolder finds the tapped cell only through
            // this tag.
            holder.container.tag = this
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VacuumMoreFunctionViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.widget_vacuum_more_function_recyclerview_item, parent, false)
        return VacuumMoreFunctionViewHolder(view, listener)
    }

    fun setData(data: ArrayList<MoreFuncCell>) {
        // Keeps the caller's list itself, so later changes to that list appear at the next bind.
        cellData = data
    }

    override fun getItemCount(): Int = cellData.size
}
