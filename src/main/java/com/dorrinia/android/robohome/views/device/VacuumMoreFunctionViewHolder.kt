/*
 * Holds one "more function" row and turns a tap on its container into a listener call. The call
 * carries the MoreFuncCell that the adapter stored in the container's tag. The listener is held
 * weakly, so taps are dropped once it has been collected.
 */
package com.dorrinia.android.robohome.views.device

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.robohome.devicepresenter.MoreFuncCell
import app.robohome.devicepresenter.MoreFuncListener
import com.tesla.android.vacuum.goog.R
import java.lang.ref.WeakReference

internal class VacuumMoreFunctionViewHolder(private val rootView: View, private val listener: WeakReference<MoreFuncListener>) : RecyclerView.ViewHolder(rootView), View.OnClickListener {

    /**
     * The !! throws during holder creation if the inflated layout lacks any of these ids.
     */
    val icon: ImageView = rootView.findViewById<ImageView>(R.id.vacuum_more_item_iv)!!
    val title: TextView = rootView.findViewById<TextView>(R.id.vacuum_more_item_tv)!!
    val container: ConstraintLayout = rootView.findViewById<ConstraintLayout>(R.id.vacuum_more_item_constraint)!!

    init {
        container.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.vacuum_more_item_constraint -> {
                // A container that was never bound has no MoreFuncCell tag and is ignored.
                val cell = view?.tag as? MoreFuncCell ?: return
                listener.get()?.let {
                    it.onCellClick(cell)
                }
            }
        }
    }
}
