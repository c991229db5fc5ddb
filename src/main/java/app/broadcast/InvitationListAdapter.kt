/*
 * Renders sharing invitations in a RecyclerView, one row per InvitationMoshi, showing a date, the
 * device name, a title built from the owner's nickname and a pair of agree and decline buttons
 * whose look follows the invitation's status. The list starts empty and is replaced wholesale
 * through setInvitations, and nothing here notifies the adapter, so the caller has to.
 * onCreateViewHolder inflates each row and hands the weak listener reference to
 * InvitationViewHolder, while onBindViewHolder fills the row and stores its position on both
 * buttons.
 */
package app.broadcast

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.feedback.DateUtils
import com.dorrinia.android.common_models.moshi.InvitationMoshi
import com.dorrinia.android.common_models.moshi.InvitationStatus
import com.tesla.android.vacuum.goog.R
import java.lang.ref.WeakReference

/**
 * context supplies inflation, strings, drawables and colors; the listener is held through a
 * WeakReference, so the adapter and its holders do not keep it reachable.
 */
class InvitationListAdapter(
    private var context: Context,
    private val listener: WeakReference<InvitationListener>
) :
    RecyclerView.Adapter<InvitationViewHolder>() {

    /**
     * getItemCount reads this list's size, so an empty list shows no rows.
     */
    private var invitations: MutableList<InvitationMoshi> = ArrayList()

    override fun onBindViewHolder(holder: InvitationViewHolder, position: Int) {
        if (invitations.isNotEmpty()) {
            // Binding is skipped when the position lies past the end of the current list, for
            // example after setInvitations shrank it before the adapter was notified.
            if (position < invitations.size) {
                holder.dateText.setText(DateUtils.convertIsoToDotDateTime(invitations[position].lastUpdated));
                holder.fromText.setText(invitations[position].deviceName?:"");
                holder.titleText.setText(
                    String.format(context.resources.getString(R.string.fragment_message_share_text_share_device_to_user),
                        invitations[position].ownerNickname))

                // Each branch sets visibility, text, background and text color again because a
                // recycled holder may still carry another status's styling: INVITED shows both
                // buttons, ACCEPTED only a gray agreed button, REJECTED or DISMISSED only a gray
                // declined button.
                if (invitations[position].invitationStatus == InvitationStatus.INVITED) {
                    holder.rejectButton.visibility = View.VISIBLE;
                    holder.agreeButton.visibility = View.VISIBLE;
                    holder.rejectButton.text = context.resources.getString(R.string.fragment_invitation_messages_button_decline);
                    holder.agreeButton.text = context.resources.getString(R.string.fragment_invitation_messages_button_agree);
                    holder.agreeButton.setBackgroundResource(R.drawable.btn_hollow_bg_blue);
                    holder.rejectButton.setBackgroundResource(R.drawable.btn_hollow_bg_gray);

                    holder.agreeButton.setTextColor(
                        ContextCompat.getColor(context, R.color.buttonMainNormal)
                    )
                    holder.rejectButton.setTextColor(
                        ContextCompat.getColor(context, R.color.textGray)
                    )
                } else if(invitations[position].invitationStatus == InvitationStatus.ACCEPTED) {
                    holder.agreeButton.visibility = View.VISIBLE;
                    holder.agreeButton.text = context.getString(R.string.fragment_invitation_messages_button_agreed);
                    holder.agreeButton.setBackgroundResource(R.drawable.btn_hollow_bg_gray);
                    holder.agreeButton.setTextColor(
                        ContextCompat.getColor(context, R.color.textGray)
                    )
                    holder.rejectButton.visibility = View.GONE;
                } else if((invitations[position].invitationStatus == InvitationStatus.REJECTED)
                    || invitations[position].invitationStatus == InvitationStatus.DISMISSED) {
                    holder.rejectButton.visibility = View.VISIBLE;
                    holder.rejectButton.text = context.resources.getText(R.string.fragment_invitation_messages_button_declined);
                    holder.rejectButton.setBackgroundResource(R.drawable.btn_hollow_bg_gray);

                    holder.rejectButton.setTextColor(
                        ContextCompat.getColor(context, R.color.textGray)
                    )

                    holder.agreeButton.visibility = View.GONE;
                }
                // The adapter position goes into both buttons' tags, where a click handler can
                // read it to find the invitation in the list.
                holder.agreeButton.setTag(position);

                holder.rejectButton.setTag(position);
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InvitationViewHolder {
        val view = LayoutInflater.from(context).inflate(
            R.layout.share_message_recycler_view_item,
            parent, false
        )
        return InvitationViewHolder(view, listener)
    }

    override fun getItemCount(): Int {
        return invitations.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    fun setInvitations(data: List<InvitationMoshi>) {
        // Keeps the given list itself through a cast rather than a copy, so later changes the
        // caller makes to it show up on the next bind.
        this.invitations = data as MutableList<InvitationMoshi>
    }
}
