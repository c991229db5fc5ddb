package app.broadcast

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tesla.android.vacuum.goog.R
import java.lang.ref.WeakReference

/**
 * One invitation row. The buttons carry the row position as their tag (set by the adapter) and
 * hand it to the listener, which is held weakly.
 */
class InvitationViewHolder(view: View, private val listener: WeakReference<InvitationListener>) :
    RecyclerView.ViewHolder(view) {
    val dateText: TextView = view.findViewById<TextView>(R.id.text_invitation_date)!!
    val fromText: TextView = view.findViewById<TextView>(R.id.text_invitation_from)!!
    val titleText: TextView = view.findViewById<TextView>(R.id.text_invitation_title)!!
    val agreeButton: Button = view.findViewById<Button>(R.id.btn_invitation_agree)!!
    val rejectButton: Button = view.findViewById<Button>(R.id.btn_invitation_reject)!!

    init {
        agreeButton.setOnClickListener { v -> listener.get()?.onAccept(v.tag as Int) }
        rejectButton.setOnClickListener { v -> listener.get()?.onDecline(v.tag as Int) }
    }
}
