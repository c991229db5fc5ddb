/*
 * Caches the views of one message-center row and reports a tap on the whole row to a weakly held
 * ClickListener, passing the row's tag as its position.
 */
package app.broadcast

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tesla.android.vacuum.goog.R
import java.lang.ref.WeakReference

class MessageViewHolder(view: View, listener: WeakReference<ClickListener>) : RecyclerView.ViewHolder(view), View.OnClickListener {
    private val listenerRef: WeakReference<ClickListener>

    val rootView: View
    val typeText: TextView
    val iconImage: ImageView
    val redDotText: TextView
    val descText: TextView
    val dateText: TextView

    init {
        rootView = view
        listenerRef = listener
        // Each id must be present in the row layout; a missing one makes the constructor throw.
        typeText = view.findViewById(R.id.text_message_type)!!
        iconImage = view.findViewById(R.id.iv_message_center_icon)!!
        redDotText = view.findViewById(R.id.text_message_red_dot_tip)!!
        descText = view.findViewById(R.id.text_message_desc)!!
        dateText = view.findViewById(R.id.text_message_date)!!
        view.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // The tag must already hold the row's Int position; a null or non-Int tag makes this cast
        // throw.
        val position = v?.tag as Int
        listenerRef.get()?.onItemClicked(v, position)
    }
}
