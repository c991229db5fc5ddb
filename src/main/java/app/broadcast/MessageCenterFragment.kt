/*
 * Shows a three-row message summary for devices, share invitations and notifications, where each
 * row previews the first item of its source with a time, red dot and count, or shows a
 * no-new-messages placeholder. When the view is created it builds the list and adapter and starts
 * three independent view-model requests, whose results arrive on the main thread and are pushed
 * into the adapter one row at a time. onResume rebuilds all three rows from the view model's
 * cached lists and counts. All subscriptions live in one CompositeDisposable that is cleared, and
 * the adapter dropped, when the view is destroyed. Row taps come back through ClickListener and
 * are routed by position to the host, which must implement MessageCenterListener.
 */
package app.broadcast

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.alexa.ErrorMapper
import app.binding.FragmentMessageCenterBinding
import app.config.LanguageManager as LocaleManager
import app.config.AppConfig
import app.feedback.AppUtils
import retrofit2.HttpException as ApiException
import app.logging.Logger
import app.api.ApiErrorCode
import com.dorrinia.android.common_models.moshi.InvitationMoshi
import com.dorrinia.android.common_models.moshi.MessageContentMoshi
import com.tesla.android.vacuum.goog.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.lang.ref.WeakReference
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class MessageCenterFragment : Fragment(), ClickListener {
    /**
     * Created in onCreateView and set back to null in onDestroyView; every update goes through ?.
     * so a result arriving with no view is dropped.
     */
    private var adapter: MessageListAdapter? = null
    private val disposables = CompositeDisposable()
    /**
     * Obtained with the activity as owner, so the instance is shared with the activity's other
     * fragments and outlives this fragment's view, which lets refreshMessageTips read its cached
     * lists and counts.
     */
    private lateinit var messageViewModel: MessageViewModel

    private lateinit var recyclerView: RecyclerView
    /**
     * Held weakly, so get() can return null, and a click then does nothing.
     */
    private lateinit var iMessageCenterInteraction: WeakReference<MessageCenterListener>

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host that does not implement MessageCenterListener fails attachment with a
            // RuntimeException instead of the ClassCastException.
            iMessageCenterInteraction = WeakReference(context as MessageCenterListener)
        } catch (e: ClassCastException) {
            throw RuntimeException("type conversion failed")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        messageViewModel = ViewModelProvider(requireActivity()).get(MessageViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentMessageCenterBinding.inflate(inflater, container, false)
        recyclerView = binding.recyclerView
        val bitmapList: ArrayList<Bitmap> = ArrayList()
        val bitmapGrey: ArrayList<Bitmap> = ArrayList()
        // Both icon lists use the same index order of device, share, notification, matching click
        // positions 0, 1 and 2 in onItemClicked.
        bitmapList.add(BitmapFactory.decodeResource(resources, R.mipmap.fragment_message_center_item_device_icon))
        bitmapList.add(BitmapFactory.decodeResource(resources, R.mipmap.fragment_message_center_item_share_icon))
        bitmapList.add(BitmapFactory.decodeResource(resources, R.mipmap.fragment_message_center_item_notification_icon))
        // Grey variants, one per row in the same order as bitmapList.
        bitmapGrey.add(BitmapFactory.decodeResource(resources, R.mipmap.fragment_message_center_item_device_no_msg_icon))
        bitmapGrey.add(BitmapFactory.decodeResource(resources, R.mipmap.fragment_message_center_item_share_no_msg_icon))
        bitmapGrey.add(BitmapFactory.decodeResource(resources, R.mipmap.fragment_message_center_item_notification_no_msg_icon))
        val linearLayoutManager = LinearLayoutManager(requireContext())
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.addItemDecoration(DividerItemDecoration(requireContext(), LinearLayoutManager.VERTICAL))
        adapter = MessageListAdapter(WeakReference(this))
        recyclerView.adapter = adapter
        adapter?.setIcons(bitmapList, bitmapGrey)

        // The three requests run independently and each callback updates only its own row, so rows
        // can fill in any order.
        loadBroadcastMessages()
        loadInvitations()
        loadDeviceMessages()
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // With the adapter gone, any callback still delivered finds nothing to update.
        adapter = null
        // Clearing rather than disposing keeps the CompositeDisposable usable, so a recreated view
        // can add new subscriptions to it.
        disposables.clear()
    }

    private fun loadBroadcastMessages() {
        // Asks for the first page: start at id 0, at most 20 messages.
        val startId = 0L
        val maxCount = 20L
        // The broadcast request takes its locale from AppConfig, while the device request uses
        // the user's LocaleManager setting.
        val locale = AppConfig.FeatureFlags.getLazyInstance().name
        // Results are observed on the main thread because the callbacks touch the adapter and
        // resources.
        val disposable = messageViewModel.getBroadcastMessages(startId, maxCount, locale)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onBroadcastLoaded(it) }, { onBroadcastError(it) })
        disposables.add(disposable)
    }

    private fun loadDeviceMessages() {
        val startId = 0L
        val maxCount = 20L
        val lang = LocaleManager.getInstance(requireContext()).language.locale.toString()
        val disposable =
                messageViewModel.getDeviceMessages(lang, startId, maxCount)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ onDeviceMessagesLoaded(it) }, { onDeviceMessagesError(it) })
        disposables.add(disposable)
    }

    private fun loadInvitations() {
        val disposable = messageViewModel.getInvitations()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onInvitationsLoaded(it) }, { onInvitationsError(it) })
        disposables.add(disposable)
    }

    private fun onBroadcastLoaded(messageList: List<MessageContentMoshi>) {
        Logger.i("get broadcast msg success")
        // Only the first message feeds the row: a list of five shows its first entry's title and
        // created time, with the red dot on and a count taken from the view model rather than from
        // the list size.
        if (messageList.isNotEmpty()) {
            val title = resources.getString(R.string.fragment_message_notification_title)
            val content = messageList[0].title
            val time = messageList[0].created
            val messageTotalNum = messageViewModel.deviceTotalCount
            adapter?.setBroadcastItem(MessageItem(true, title, content, time, messageTotalNum))
        } else {
            // An empty list gives the placeholder row: red dot off, empty date, count 0.
            val title = resources.getString(R.string.fragment_message_notification_title)
            val content = resources.getString(R.string.fragment_message_center_text_no_new_messages)
            adapter?.setBroadcastItem(MessageItem(false, title, content, "", 0))
        }
    }

    private fun onDeviceMessagesLoaded(messageList: List<MessageContentMoshi>) {
        Logger.i("get device msg success")
        if (messageList.isNotEmpty()) {
            val title = resources.getString(R.string.fragment_messages_devices_title)
            // The device row previews shortDesc, while the broadcast row previews title.
            val content = messageList[0].shortDesc
            val time = messageList[0].created
            val messageTotalNum = messageViewModel.broadcastTotalCount
            adapter?.setDeviceItem(MessageItem(true, title, content, time, messageTotalNum))
        } else {
            val title = resources.getString(R.string.fragment_messages_devices_title)
            val content = resources.getString(R.string.fragment_message_center_text_no_new_messages)
            adapter?.setDeviceItem(MessageItem(false, title, content, "", 0))
        }
    }

    private fun onInvitationsLoaded(messageList: List<InvitationMoshi>) {
        Logger.i("get invitation of user success")
        // The branch depends on the view model's pending count, not on the size of the received
        // list; the first invitation's owner nickname fills the share-from format string.
        if (messageViewModel.broadcastPendingCount > 0) {
            val title = resources.getString(R.string.fragment_invitation_messages_title)
            val content = String.format(
                resources.getString(R.string.activity_device_center_text_share_from), messageList[0].ownerNickname)
            val time = messageList[0].created
            val messageNum = messageViewModel.broadcastPendingCount
            adapter?.setShareItem(MessageItem(true, title, content, time, messageNum))
        } else {
            val title = resources.getString(R.string.fragment_invitation_messages_title)
            val content = resources.getString(R.string.fragment_message_center_text_no_new_messages)
            adapter?.setShareItem(MessageItem(false, title, content, "", 0))
        }
    }

    /**
     * Rebuilds all three rows from cached view-model state without issuing requests; on the first
     * resume the loads started in onCreateView may still be pending, so their callbacks can
     * overwrite these rows afterwards.
     */
    private fun refreshMessageTips() {

        // Each of the three blocks follows the same rule as the load callbacks: a non-empty source
        // previews its first entry, otherwise the placeholder row is shown.
        if (messageViewModel.broadcastPendingCount > 0) {
            val title = resources.getString(R.string.fragment_invitation_messages_title)
            val content = String.format(
                resources.getString(R.string.activity_device_center_text_share_from),
                messageViewModel.invitations[0].ownerNickname)
            val time = messageViewModel.invitations[0].created
            val messageNum = messageViewModel.broadcastPendingCount
            adapter?.setShareItem(MessageItem(true, title, content, time, messageNum))
        } else {
            val title = resources.getString(R.string.fragment_invitation_messages_title)
            val content = resources.getString(R.string.fragment_message_center_text_no_new_messages)
            adapter?.setShareItem(MessageItem(false, title, content, "", 0))
        }

        if (messageViewModel.broadcastMessages.size > 0) {
            val title = resources.getString(R.string.fragment_messages_devices_title)
            val content = messageViewModel.broadcastMessages[0].shortDesc
            val time = messageViewModel.broadcastMessages[0].created
            val messageTotalNum = messageViewModel.broadcastTotalCount
            adapter?.setDeviceItem(MessageItem(true, title, content, time, messageTotalNum))
        } else {
            val title = resources.getString(R.string.fragment_messages_devices_title)
            val content = resources.getString(R.string.fragment_message_center_text_no_new_messages)
            adapter?.setDeviceItem(MessageItem(false, title, content, "", 0))
        }

        if (messageViewModel.deviceMessages.size > 0) {
            val title = resources.getString(R.string.fragment_message_notification_title)
            val content = messageViewModel.deviceMessages[0].title
            val time = messageViewModel.deviceMessages[0].created
            val messageTotalNum = messageViewModel.deviceTotalCount
            adapter?.setBroadcastItem(MessageItem(true, title, content, time, messageTotalNum))
        } else {
            val title = resources.getString(R.string.fragment_message_notification_title)
            val content = resources.getString(R.string.fragment_message_center_text_no_new_messages)
            adapter?.setBroadcastItem(MessageItem(false, title, content, "", 0))
        }
    }

    private fun onBroadcastError(throwable: Throwable) {
        Logger.e("get broadcast msg failed" + throwable.message)
        // A failed broadcast load falls back to the same placeholder as an empty result.
        val title = resources.getString(R.string.fragment_message_notification_title)
        val content = resources.getString(R.string.fragment_message_center_text_no_new_messages)
        adapter?.setBroadcastItem(MessageItem(false, title, content, "", 0))
    }

    private fun onDeviceMessagesError(throwable: Throwable) {
        // Only logs; the device row keeps whatever it last showed.
        Logger.e("get device msg failed" + throwable.message)
    }

    private fun onInvitationsError(throwable: Throwable) {
        Logger.e("get invitation of user failed" + throwable.message)
        // Turns the failure into a toast: HTTP errors go through ErrorMapper, and the other cases
        // are chosen by exception type.
        when (throwable) {
            is ApiException -> {
                val error = ErrorMapper.map(throwable)
                // If ErrorMapper returns null, every comparison is false and the network-error
                // toast is shown; a mapped SERVER_NOT_IMPLEMENTED code gives the server-error
                // toast.
                if (error?.code == ApiErrorCode.SERVER_INTERNAL_ERROR ||
                    error?.code == ApiErrorCode.SERVER_NOT_IMPLEMENTED ||
                    error?.code == ApiErrorCode.SERVER_BAD_GETAWAY) {
                    AppUtils.showToast(requireContext(), R.string.warning_server_error)
                } else {
                    AppUtils.showToast(requireContext(), R.string.warning_network_error)
                }
            }
            is SocketTimeoutException -> {
                // Timeouts and refused connections share the timeout text, while an unresolved
                // host gets the network-error text.
                AppUtils.showToast(requireContext(), R.string.warning_network_timeout)
            }
            is UnknownHostException -> {
                AppUtils.showToast(requireContext(), R.string.warning_network_error)
            }
            is ConnectException -> {
                AppUtils.showToast(requireContext(), R.string.warning_network_timeout)
            }
            else -> {
                // Any other throwable shows the internal-error text.
                AppUtils.showToast(requireContext(), R.string.warning_internal_error)
            }
        }
    }

    // Item positions: 0 = devices, 1 = share invitations, 2 = notifications
    override fun onItemClicked(v: View, position: Int) {
        // Positions outside 0 to 2 are ignored, and a cleared listener reference makes every
        // branch a no-op.
        when (position) {
            0 -> iMessageCenterInteraction.get()?.onDeviceClick()
            1 -> iMessageCenterInteraction.get()?.onShareClick()
            2 -> iMessageCenterInteraction.get()?.onNotificationClick()
        }
    }

    override fun onResume() {
        super.onResume()
        refreshMessageTips()
    }

    /**
     * Must be implemented by the host activity, as enforced in onAttach; it receives the row taps
     * routed by onItemClicked.
     */
    interface MessageCenterListener {
        fun onNotificationClick()
        fun onDeviceClick()
        fun onShareClick()
    }
}
