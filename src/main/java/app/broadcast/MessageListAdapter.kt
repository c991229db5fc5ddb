/*
 * Shows the message center's fixed three-row summary, one MessageItem per row, with an icon, type
 * name, unread badge, description and date. setDeviceItem fills row 0, setShareItem row 1 and
 * setBroadcastItem row 2, and each redraws the whole list; setIcons only swaps the bitmap lists,
 * so new icons appear on the next bind. Every MessageViewHolder receives the weak listener
 * reference.
 */
package app.broadcast

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.config.AppConfig
import app.feedback.DateUtils
import com.tesla.android.vacuum.goog.R
import java.lang.ref.WeakReference

class MessageListAdapter(private val listener: WeakReference<ClickListener>) :
    RecyclerView.Adapter<MessageViewHolder>() {

    /**
     * Always three entries, so getItemCount is 3; rows are default MessageItem objects until a
     * setter replaces them.
     */
    private var items = arrayOf(MessageItem(), MessageItem(), MessageItem())
    /**
     * Both bitmap lists start empty and are indexed by row position, so setIcons has to supply at
     * least three bitmaps in each list that is used before any row is bound.
     */
    private var icons: ArrayList<Bitmap>
    private var noMsgIcons: ArrayList<Bitmap>

    init {
        icons = ArrayList()
        noMsgIcons = ArrayList()
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        // With isNotRobohome true the icon follows the red dot, icons for a row with a dot and
        // noMsgIcons otherwise; with it false icons is always used.
        if (AppConfig.FeatureFlags.instances().isNotRobohome) {
            if (items.get(position).isRedDotVisible) {
                holder.iconImage.setImageBitmap(icons.get(position));
            } else {
                holder.iconImage.setImageBitmap(noMsgIcons.get(position));
            }
        } else {
            holder.iconImage.setImageBitmap(icons.get(position));
        }


        if (items.get(position).typeName != null) {
            holder.typeText.setText(items.get(position).typeName);
        }

        // A count of zero hides the badge; any other count shows as its decimal text, so 5 gives
        // "5".
        if (items.get(position).count == 0) {
            holder.redDotText.setVisibility(View.GONE);
        } else {
            holder.redDotText.setVisibility(View.VISIBLE);
            var redDotTextSring = items.get(position).count.toString();
            holder.redDotText.setText(redDotTextSring);
        }

        if (items.get(position).desc != null) {
            holder.descText.setText(items.get(position).desc);
        }
        // Cleared first because the holder may be recycled from a row that had a date; it stays
        // blank for a null or empty date.
        holder.dateText.setText("")
        if (items.get(position).date != null) {
            if (!items.get(position).date!!.isEmpty()) {
                holder.dateText.setText(DateUtils.convertIsoToDotDate(items.get(position).date!!))
            }
        }
        // The row position is stored as the root view's tag.
        holder.rootView.setTag(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.fragment_message_center_recyclerview_item,
            parent, false
        )

        return MessageViewHolder(view, listener)
    }

    fun setDeviceItem(deviceItem: MessageItem) {
        items.set(0, deviceItem)
        notifyDataSetChanged()
    }

    fun setIcons(icons: ArrayList<Bitmap>, noMsgIcons: ArrayList<Bitmap>) {
        this.icons = icons;
        this.noMsgIcons = noMsgIcons;
    }

    fun setBroadcastItem(broadcastItem: MessageItem) {
        items.set(2, broadcastItem)
        notifyDataSetChanged()
    }

    fun setShareItem(shareItem: MessageItem) {
        items.set(1, shareItem)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
