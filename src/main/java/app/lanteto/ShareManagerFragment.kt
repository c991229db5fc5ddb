/*
 * Shows who a device is shared with in one RecyclerView backed by the activity-scoped
 * LanteToViewModel, with invitations listed first and device users after them. When the view is
 * created it asks the view model for counts, and the result switches between the list and an empty
 * layout and then redraws the adapter. Tapping a row's button asks for confirmation, maps the row
 * position back to an invitation or a user, and calls the matching ShareActionListener method,
 * whose success callbacks reload the counts. Every subscription goes into one CompositeDisposable,
 * which onDestroyView clears along with the progress dialog.
 */
package app.lanteto

import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binding.ShareManagerBinding
import app.logging.Logger
import app.ui.ProgressDialog
import com.dorrinia.android.common_models.moshi.DeviceUserMoshi
import com.dorrinia.android.common_models.moshi.InvitationMoshi
import com.dorrinia.android.common_models.moshi.InvitationStatus
import com.tesla.android.vacuum.goog.R

class ShareManagerFragment : Fragment() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var shareManagerEmpty: ConstraintLayout
    /**
     * Obtained from the activity's ViewModelProvider, so it outlives this fragment's view and
     * holds the lists that the adapter reads.
     */
    private lateinit var viewModel: LanteToViewModel
    private var adapter: ShareAdapter? = null
    /**
     * clear() in onDestroyView cancels pending callbacks but leaves the container usable, so
     * loadShareCount can add to it again after the view is recreated.
     */
    private val disposables = io.reactivex.disposables.CompositeDisposable()
    /**
     * Created when a removal is confirmed; each success or error callback dismisses it.
     */
    private var dialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity())[LanteToViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val binding = ShareManagerBinding.inflate(inflater, container, false)


        recyclerView = binding.shareManagerRecycler
        shareManagerEmpty = binding.shareManagerLayout

        val layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL

        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                activity,
                DividerItemDecoration.VERTICAL
            )
        )
        // The adapter keeps no list of its own: it reads rows straight from the view model and
        // only redraws when notifyDataSetChanged is called.
        adapter = ShareAdapter(requireActivity(), ShareActionListener())
        recyclerView.adapter = adapter
        loadShareCount()
        return binding.root
    }

    override fun onDestroyView() {
        disposables.clear()
        dialog?.dismiss()
        dialog = null
        super.onDestroyView()
    }

    private fun loadShareCount() {
        // Requires a device in the view model, because a null device or id throws before any
        // request is made; results come back on the main thread because the callbacks touch views.
        val disposable = viewModel
                .loadCounts(viewModel.getDevice()?.deviceId!!)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({ d: Int -> onShareCountLoaded(d) }
                ) { throwable: Throwable -> onShareCountError(throwable) }
        disposables.add(disposable)

    }

    private fun onShareCountLoaded(count: Int) {
        Logger.info("get share number success")
        // A count of zero or less shows the empty layout; for example, a count of 3 shows the
        // list.
        if (count <= 0) {
            updateEmptyState(true)
        } else updateEmptyState(false)
        // Redraws every row from the view model's current lists.
        adapter?.notifyDataSetChanged()
    }

    private fun onShareCountError(error: Throwable) {
        Logger.error("get share number failed" + error.message)
    }

    /**
     * After each call exactly one of the list and the empty layout is visible.
     */
    fun updateEmptyState(empty: Boolean) {
        if (empty) {
            shareManagerEmpty.setVisibility(View.VISIBLE)
            recyclerView.setVisibility(View.GONE)
        } else {
            recyclerView.setVisibility(View.VISIBLE)
            shareManagerEmpty.setVisibility(View.GONE)
        }
    }

    /**
     * The positions passed here are already relative to the matching list: an invitation index for
     * reject and a device-user index for cancel.
     */
    interface ShareItemClickListener {
        fun onCancelShare(v: View, pos: Int)
        fun onRejectInvitation(v: View, pos: Int)
    }

    inner class ShareAdapter(
            private val context: Context,
            private val itemClick: ShareItemClickListener
    ) : RecyclerView.Adapter<ShareAdapter.ShareViewHolder>() {
        /**
         * Adapter positions cover invitations first, then device users: with 2 invitations and 3
         * users, positions 0-1 bind invitations and positions 2-4 bind users at index position
         * minus 2.
         */
        override fun onBindViewHolder(holder: ShareViewHolder, position: Int) {
            val userLength = viewModel.getDeviceUsers().size
            val invitationLength = viewModel.getInvitations().size
            val length = viewModel.totalUserCount
            if (invitationLength != 0 && position < invitationLength) {
                bindInvitation(viewModel.getInvitations()[position], holder)
            }
            if (userLength != 0 && position in invitationLength..length) {
                bindDeviceUser(viewModel.getDeviceUsers()[position - invitationLength], holder)
            }
            // CancelClickListener reads this tag back, and rebinding a recycled holder rewrites it
            // for the row it now shows.
            holder.cancelButton.tag = position
        }

        /**
         * A device user always gets an enabled red cancel button.
         */
        private fun bindDeviceUser(user: DeviceUserMoshi, holder: ShareViewHolder) {
            holder.deviceText.text = String.format(
                    resources.getString(R.string.fragment_device_share_text_shared_with_user),
                    user.nickname
            )
            holder.cancelButton.isEnabled = true
            holder.cancelButton.background = ContextCompat.getDrawable(context, R.drawable.btn_hollow_bg_red)
            holder.cancelButton.text = resources.getString(
                    R.string.fragment_share_management_button_cancel_button
            )
            // Context.getColor exists only from API 23 (M), so older devices use
            // Resources.getColor.
            val color =
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) resources.getColor(R.color.buttonWarningRed) else context.getColor(
                        R.color.buttonWarningRed
                )
            holder.cancelButton.setTextColor(color)
        }

        private fun bindInvitation(invitation: InvitationMoshi, holder: ShareViewHolder) {
            holder.deviceText.text = String.format(
                    resources.getString(R.string.fragment_device_share_text_shared_with_user),
                    invitation.inviteeNickname
            )
            // Invited or accepted invitations can still be withdrawn, while rejected or dismissed
            // ones get a disabled gray button labelled as declined; any other status leaves the
            // button as the recycled holder last had it.
            if (invitation.invitationStatus == InvitationStatus.INVITED || invitation.invitationStatus == InvitationStatus.ACCEPTED) {
                holder.cancelButton.isEnabled = true
                holder.cancelButton.background = ContextCompat.getDrawable(context, R.drawable.btn_hollow_bg_red)
                holder.cancelButton.text = resources.getString(
                        R.string.fragment_share_management_button_cancel_button
                )
                val color =
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) resources.getColor(R.color.buttonWarningRed) else context.getColor(
                            R.color.buttonWarningRed
                    )
                holder.cancelButton.setTextColor(color)
            } else if (invitation.invitationStatus == InvitationStatus.REJECTED || invitation.invitationStatus == InvitationStatus.DISMISSED) {
                holder.cancelButton.isEnabled = false
                holder.cancelButton.background = ContextCompat.getDrawable(context, R.drawable.btn_hollow_bg_gray)
                holder.cancelButton.text = resources.getString(
                        R.string.fragment_invitation_messages_button_declined
                )
                val color =
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) resources.getColor(R.color.textGray) else context.getColor(
                            R.color.textGray
                    )
                holder.cancelButton.setTextColor(color)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShareViewHolder {

            // attachToRoot is false because RecyclerView adds the view itself.
            val v = LayoutInflater.from(context)
                    .inflate(R.layout.fragment_share_manager_recyclerview_item, parent, false)
            val holder = ShareViewHolder(v)
            // The listener finds its row from the button's tag at click time, not from the holder,
            // so a recycled holder needs no new listener.
            val listener = CancelClickListener()
            holder.cancelButton.setOnClickListener(listener)
            return holder
        }

        override fun getItemId(position: Int): Long {
            // The id is just the position, so it names a slot, not a particular invitation or
            // user.
            return position.toLong()
        }

        override fun getItemCount(): Int {
            // The total matches the invitations-then-users layout used in binding.
            return viewModel.getInvitations().size + viewModel.getDeviceUsers().size
        }

        inner class ShareViewHolder(private val view: View) : RecyclerView.ViewHolder(
                view
        ) {
            /**
             * With findViewById and !!, a layout that lacks any of these ids fails as soon as the
             * holder is built.
             */
            var deviceIcon: ImageView = view.findViewById(R.id.share_manager_device_icon)!!
            var deviceText: TextView = view.findViewById(R.id.share_manager_device_text)!!
            var cancelButton: Button = view.findViewById(R.id.share_manager_cancel_btn)!!

        }

        inner class CancelClickListener : View.OnClickListener {
            override fun onClick(view: View) {
                // The removal runs only after the user confirms; Cancel does nothing.
                val confirmDialog =
                        AlertDialog.Builder(requireContext())
                                .setMessage(
                                        R.string.fragment_device_share_warning_cancel_share
                                )
                                .setPositiveButton(
                                        android.R.string.ok,
                                        DialogInterface.OnClickListener { dialog: DialogInterface?, id: Int ->
                                            if (this@ShareManagerFragment.dialog != null) {
                                                // Any progress dialog still showing is dismissed
                                                // before a new one replaces it.
                                                if (this@ShareManagerFragment.dialog!!.isShowing) {
                                                    this@ShareManagerFragment.dialog!!.dismiss()
                                                    this@ShareManagerFragment.dialog = null
                                                }
                                            }
                                            this@ShareManagerFragment.dialog = ProgressDialog.Builder(requireContext()).create()
                                            // The tag holds the adapter position set in
                                            // onBindViewHolder; for example, with 2 invitations,
                                            // tag 3 maps to device-user index 1.
                                            val pos = view.tag as Int
                                            val invitationLength = viewModel.getInvitations().size
                                            val userLength = viewModel.getDeviceUsers().size
                                            // Invitations are listed first, device users follow them
                                            if (invitationLength != 0 && pos < invitationLength) {
                                                itemClick.onRejectInvitation(view, pos)
                                            }
                                            // The upper bound is exclusive, so with 2 invitations
                                            // and 3 users, tag 5 matches neither branch.
                                            if (userLength != 0 && pos in invitationLength until invitationLength + userLength) {
                                                itemClick.onCancelShare(view, pos - invitationLength)
                                            }
                                        })
                                .setNegativeButton(
                                        android.R.string.cancel
                                ) { dialog: DialogInterface?, id: Int -> }
                confirmDialog.show()
            }
        }
    }

    /**
     * Runs the confirmed removals and reloads the counts on success; both error paths only log and
     * close the progress dialog.
     */
    inner class ShareActionListener : ShareItemClickListener {
        override fun onCancelShare(v: View, pos: Int) {
            // Looks up the user id by index in the current device-user list, so a null device or
            // an index past the list's end throws here before any request.
            var disposable = viewModel
                    .refreshTrialAuthority(
                            viewModel.getDevice()!!.deviceId, viewModel
                            .getDeviceUsers()[pos].userId
                    )
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            disposables.add(
                    disposable.subscribe(
                            { onUnbindSuccess() }
                    ) { throwable: Throwable -> onUnbindError(throwable) }
            )
        }

        override fun onRejectInvitation(v: View, pos: Int) {
            // With no device or an empty id, this returns without a request and leaves the
            // progress dialog open.
            if(viewModel.getDevice()?.deviceId.isNullOrEmpty()){
                return
            }
            // Removes the invitee of the selected invitation; the response body is handed on but
            // never read.
            val disposable = viewModel
                    .removeDeviceUser(viewModel.getDevice()!!.deviceId, viewModel
                            .getInvitations()[pos].inviteeId)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            disposables.add(
                    disposable.subscribe(
                            { body: okhttp3.ResponseBody -> onCancelShareSuccess(body) }
                    ) { throwable: Throwable -> onRejectError(throwable) }
            )
        }

        private fun onCancelShareSuccess(body: okhttp3.ResponseBody) {
            Logger.info("cancel share  success")
            dialog?.dismiss()
            // Reloading the counts ends in notifyDataSetChanged, so rows are redrawn from the view
            // model's lists.
            loadShareCount()

        }

        private fun onUnbindSuccess() {
            Logger.info("unbind success")
            dialog?.dismiss()
            // Same refresh as after a cancelled share, so both removal kinds end in one redraw
            // path.
            loadShareCount()

        }

        private fun onUnbindError(error: Throwable) {
            Logger.error("unbind failed" + error.message)
            // The list is not reloaded on failure, so rows keep what they showed before the
            // attempt.
            dialog?.dismiss()
        }

        private fun onRejectError(error: Throwable) {
            Logger.error("reject failed" + error.message)
            dialog?.dismiss()
        }
    }
}
