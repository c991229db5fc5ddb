package app.broadcast

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.feedback.DateUtils
import com.dorrinia.android.common_models.moshi.MessageContentMoshi
import com.tesla.android.vacuum.goog.R
import java.lang.ref.WeakReference

/**
 * The rows of the device-message list and of the notification list (the device list names it
 * MessageListAdapter): title, short description and date, a dot while the message is unread and,
 * in edit mode, a check box. Taps and check-box changes go to the listener with the row's position.
 */
class MessageAdapter(
    private val context: Context,
    private val listener: WeakReference<DeviceMessageListener>
) : RecyclerView.Adapter<MessageAdapter.MessageRowHolder>() {

    private var messages: List<MessageContentMoshi> = ArrayList()

    /**
     * The ids whose rows are checked. The screens hand in their view model's selection list
     * itself, so a "select all" made there shows here on the next bind.
     */
    var selectedIds: List<Long> = ArrayList()

    private var editMode = false
    private var selectionMode = false

    /**
     * The list is kept, not copied. No change notification is sent here.
     */
    fun setMessages(data: List<MessageContentMoshi>) {
        messages = data
    }

    fun setData(data: List<MessageContentMoshi>) = setMessages(data)

    /**
     * Shows or hides the rows' check boxes.
     */
    fun setEditMode(mode: Boolean) {
        editMode = mode
        notifyDataSetChanged()
    }

    /**
     * While on, tapping a row checks or unchecks it instead of opening it.
     */
    fun setSelectionMode(mode: Boolean) {
        selectionMode = mode
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageRowHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.message_list_recycler_view_item, parent, false)
        return MessageRowHolder(view)
    }

    override fun onBindViewHolder(holder: MessageRowHolder, position: Int) {
        val message = messages[position]
        holder.titleText.text = message.title
        holder.descText.text = message.shortDesc
        holder.dateText.text = DateUtils.convertIsoToDotDateTime(message.created)
        holder.unreadDot.visibility = if (message.read) View.GONE else View.VISIBLE
        // The listener is removed while the box is set from the selection, so binding reports
        // nothing.
        holder.checkBox.setOnCheckedChangeListener(null)
        holder.checkBox.visibility = if (editMode) View.VISIBLE else View.GONE
        holder.checkBox.isChecked = selectedIds.contains(message.msgId)
        holder.checkBox.setOnCheckedChangeListener { _, checked ->
            listener.get()?.onItemChecked(holder.adapterPosition, checked)
        }
        holder.itemView.setOnClickListener { v ->
            if (selectionMode) {
                holder.checkBox.toggle()
            } else {
                listener.get()?.onItemClicked(v, holder.adapterPosition)
            }
        }
    }

    override fun getItemCount(): Int {
        return messages.size
    }

    class MessageRowHolder(view: View) : RecyclerView.ViewHolder(view) {
        val checkBox: CheckBox = view.findViewById<CheckBox>(R.id.check_message_item)!!
        val unreadDot: ImageView = view.findViewById<ImageView>(R.id.iv_message_item_unread)!!
        val titleText: TextView = view.findViewById<TextView>(R.id.text_message_item_title)!!
        val descText: TextView = view.findViewById<TextView>(R.id.text_message_item_desc)!!
        val dateText: TextView = view.findViewById<TextView>(R.id.text_message_item_date)!!
    }
}
