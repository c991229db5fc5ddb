/*
 * Shows the device messages held by an activity-scoped MessageViewModel in a list, with
 * swipe-to-refresh, paging while scrolling, and a selection mode for marking messages read or
 * deleting them. Each server call goes through the view model, is observed on the main thread, and
 * ends in a success or failure handler. Those handlers redraw the adapter, toggle the empty view
 * and show error toasts. Calls tied to the view are held in `disposables`, which onDestroyView
 * clears, while the live list stream lives in `liveDisposables` until onDestroy. The host must
 * implement DeviceMessageInteraction, and onCreate must set the view model before onCreateView
 * reads it.
 */
package app.broadcast

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.alexa.ErrorMapper
import app.api.ApiErrorCode
import app.binding.FragmentDeviceMessageBinding
import app.config.LanguageManager as LocaleManager
import app.feedback.AppUtils
import app.logging.Logger
import retrofit2.HttpException as ApiException
import app.ui.ProgressDialog
import app.broadcast.MessageAdapter as MessageListAdapter
import com.dorrinia.android.common_models.moshi.MessageContentMoshi
import com.dorrinia.android.common_models.moshi.MessageDeleteMoshi
import com.dorrinia.android.common_models.moshi.MessageReadMoshi
import com.tesla.android.vacuum.goog.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import java.lang.ref.WeakReference
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Row checks and taps arrive through the DeviceMessageListener overrides, onItemChecked and
 * onItemClicked. The adapter is given only a weak reference to this fragment.
 */
class DeviceMessageFragment : Fragment(), DeviceMessageListener {
    /**
     * The view fields from here to emptyView are set in onCreateView, and most are nulled in
     * onDestroyView, so callers reach them through `?.` except where a live view is certain.
     */
    private var refreshLayout: SwipeRefreshLayout? = null
    private var messageList: RecyclerView? = null
    private var deleteButton: Button? = null
    private var markReadButton: Button? = null
    private var emptyView: ConstraintLayout? = null
    /**
     * Comes from the activity's ViewModelProvider, so the cached list, the selected ids and the
     * page index are shared with the host and survive this fragment's view.
     */
    private lateinit var messageViewModel: MessageViewModel

    /**
     * A new adapter is built on each onCreateView and dropped in onDestroyView, so requireAdapter
     * throws while no view exists.
     */
    private var adapter: MessageListAdapter? = null
    /**
     * Shared by the mark-read and delete flows. Each success or failure handler dismisses it and
     * sets it back to null.
     */
    private var loadingDialog: ProgressDialog? = null
    /**
     * Set in onAttach. Because it is lateinit, a call to exitSelectionMode or onItemClicked before
     * attachment throws.
     */
    private lateinit var iDeviceMessageInteraction: WeakReference<DeviceMessageInteraction>
    /**
     * Read by onItemClicked to ignore taps while rows are being checked.
     */
    private var inSelectionMode = false
    private var refreshDialog: ProgressDialog? = null
    private val disposables = CompositeDisposable()
    // The repository's live list, followed while the fragment lives: onDestroyView clears only
    // `disposables`, and the fragment waits in the back stack while a message is open.
    private val liveDisposables = CompositeDisposable()
    /**
     * Replaced by the last non-empty list received. An empty result leaves it unchanged.
     */
    private var messages = mutableListOf<MessageContentMoshi>()

    /**
     * Implemented by the host context, which onAttach casts to this type. onItemClicked receives
     * the tapped adapter position, and onSelectionCleared runs whenever selection mode ends.
     */
    interface DeviceMessageInteraction {
        fun onItemClicked(position: Int)
        fun onSelectionCleared()
    }

    /**
     * Receives the list from a load or a delete and stops the swipe spinner. The `!!` holds
     * because these callbacks sit in `disposables`, which is cleared before the views are nulled.
     */
    private fun onMessagesLoaded(messages: List<MessageContentMoshi>) {
        Logger.d("get device message success")
        if (refreshLayout!!.isRefreshing) {
            refreshLayout?.isRefreshing = false
        }

        // A non-empty list replaces the adapter's rows and reapplies the view model's selection.
        // An empty one only swaps to the empty view and keeps the old rows in the adapter.
        if (messages.isNotEmpty()) {
            emptyView?.visibility = View.GONE
            refreshLayout?.visibility = View.VISIBLE
            this.messages = messages as MutableList<MessageContentMoshi>
            adapter?.setMessages(messages)
            adapter?.selectedIds = messageViewModel.selectedBroadcastIds
            adapter?.notifyDataSetChanged()
        } else {
            emptyView?.visibility = View.VISIBLE
            refreshLayout?.visibility = View.GONE
        }
    }

    /**
     * Maps the failure to a toast. An HTTP error whose mapped code is a server internal,
     * not-implemented or bad-gateway error gives the server toast, and any other HTTP error,
     * including one ErrorMapper maps to null, gives the network toast. Timeouts and refused
     * connections give the timeout toast, an unknown host gives the network toast, and anything
     * else gives the internal-error toast.
     */
    private fun onLoadMessagesFailed(throwable: Throwable) {
        Logger.e("get device message failed" + throwable.message)
        if (refreshLayout!!.isRefreshing) {
            refreshLayout?.isRefreshing = false
        }
        if (throwable is ApiException) {
            val apiException = ErrorMapper.map(throwable)
            if (apiException?.code == ApiErrorCode.SERVER_INTERNAL_ERROR || apiException?.code == ApiErrorCode.SERVER_NOT_IMPLEMENTED || apiException?.code == ApiErrorCode.SERVER_BAD_GETAWAY) {
                AppUtils.showToast(requireContext(), R.string.warning_server_error)
            } else {
                AppUtils.showToast(requireContext(), R.string.warning_network_error)
            }
        } else if (throwable is SocketTimeoutException) {
            AppUtils.showToast(requireContext(), R.string.warning_network_timeout)
        } else if (throwable is UnknownHostException) {
            AppUtils.showToast(requireContext(), R.string.warning_network_error)
        } else if (throwable is ConnectException) {
            AppUtils.showToast(requireContext(), R.string.warning_network_timeout)
        } else {
            AppUtils.showToast(requireContext(), R.string.warning_internal_error)
        }
    }

    /**
     * Does nothing but show a toast when no message is selected, so no request is made.
     */
    private fun markSelectedAsRead() {
        if (messageViewModel!!.selectedBroadcastIds.isEmpty()) {
            AppUtils.showToast(
                    requireContext(),
                    R.string.fragment_message_warning_no_selected_messages
            )
            return
        }

        val read = MessageReadMoshi()
        read.read = messageViewModel!!.selectedBroadcastIds
        // The dialog is built only once and then reused until a handler sets it back to null.
        if (loadingDialog == null) {
            loadingDialog = ProgressDialog.Builder(requireContext())
                    .setMessage(resources.getString(R.string.warning_loading))
                    .create()
        }
        disposables.add(
                messageViewModel!!.updateDeviceReadStatus(read)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                { messages: List<MessageContentMoshi> -> onMarkReadSuccess(messages) },
                                { throwable: Throwable -> onMarkReadFailed(throwable) })
        )
    }

    /**
     * The returned list goes unused. The adapter is redrawn with the rows it already holds, after
     * the view model's selection has been cleared and selection mode has ended.
     */
    private fun onMarkReadSuccess(messages: List<MessageContentMoshi>) {
        Logger.d("mark as read success")
        loadingDialog?.dismiss()
        loadingDialog = null
        messageViewModel!!.clearBroadcastSelection()
        hideActionButtons()
        exitSelectionMode()
        adapter?.notifyDataSetChanged()
    }

    /**
     * The selection is cleared on failure too, so a retry means checking the messages again. The
     * error toast uses the same mapping as onLoadMessagesFailed.
     */
    private fun onMarkReadFailed(throwable: Throwable) {
        Logger.e("mark as read failed" + throwable.message)
        messageViewModel!!.clearBroadcastSelection()
        hideActionButtons()
        exitSelectionMode()
        loadingDialog?.dismiss()
        loadingDialog = null
        adapter?.notifyDataSetChanged()
        if (throwable is ApiException) {
            val apiException = ErrorMapper.map(throwable)
            if (apiException?.code == ApiErrorCode.SERVER_INTERNAL_ERROR || apiException?.code == ApiErrorCode.SERVER_NOT_IMPLEMENTED || apiException?.code == ApiErrorCode.SERVER_BAD_GETAWAY) {
                AppUtils.showToast(requireContext(), R.string.warning_server_error)
            } else {
                AppUtils.showToast(requireContext(), R.string.warning_network_error)
            }
        } else if (throwable is SocketTimeoutException) {
            AppUtils.showToast(requireContext(), R.string.warning_network_timeout)
        } else if (throwable is UnknownHostException) {
            AppUtils.showToast(requireContext(), R.string.warning_network_error)
        } else if (throwable is ConnectException) {
            AppUtils.showToast(requireContext(), R.string.warning_network_timeout)
        } else {
            AppUtils.showToast(requireContext(), R.string.warning_internal_error)
        }
    }

    /**
     * Reloads from id 0, the value the scroll listener treats as having no further page. The
     * spinner is stopped in onMessagesLoaded or onLoadMessagesFailed.
     */
    private fun onPullRefresh() {
        Logger.d("pull down on refresh")
        loadMessages(0)
    }

    // shows a progress dialog while the repository is loading, hides it when loading has finished
    private fun onRefreshingChanged(finished: Boolean) {
        if (!finished) {
            refreshDialog = ProgressDialog.Builder(requireContext()).create()
        } else {
            refreshDialog?.dismiss()
            refreshDialog = null
        }
    }

    /**
     * An error ends the subscription to the repository's loading subject, so no later loading
     * changes reach this view. Rows already shown stay, and the empty view appears only when the
     * cached list is empty.
     */
    private fun onRefreshFailed(throwable: Throwable) {
        if (refreshDialog != null) {
            refreshDialog!!.dismiss()
            refreshDialog = null
        }

        if (messageViewModel!!.broadcastMessages.size == 0) {
            showEmptyState()
        }
    }

    /**
     * Sends nothing until the user confirms. The request body is built from the view model's
     * selected ids before the dialog opens.
     */
    private fun deleteSelected() {
        if (messageViewModel!!.selectedBroadcastIds.isEmpty()) {
            AppUtils.showToast(
                    requireContext(),
                    R.string.fragment_message_warning_no_selected_messages
            )
            return
        }
        val delete = MessageDeleteMoshi()
        delete.messages = messageViewModel!!.selectedBroadcastIds
        AppUtils.showOkCancelDialog(
                requireContext(),
                R.string.fragment_message_warning_delete_selected_messages,
                { dialog: DialogInterface, which: Int -> onDeleteConfirmed(delete, dialog, which) },
                { dialog: DialogInterface, which: Int -> onDeleteCancelled(dialog, which) }
        )
    }

    /**
     * Cancelling leaves the selection, selection mode and action buttons as they were.
     */
    private fun onDeleteCancelled(dialog: DialogInterface, which: Int) {}
    private fun onDeleteConfirmed(
            delete: MessageDeleteMoshi,
            dialog: DialogInterface,
            which: Int
    ) {
        // The confirm callback can arrive after the view is gone. Returning here skips both the
        // request and handlers that touch views.
        if (view == null) return
        if (context != null) {
            loadingDialog = ProgressDialog.Builder(
                    requireContext()
            )
                    .setMessage(R.string.warning_loading)
                    .create()
        }

        disposables.add(
                messageViewModel!!.deleteDeviceMessage(delete)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                { messages: List<MessageContentMoshi> -> onDeleteSuccess(messages) },
                                { throwable: Throwable -> onDeleteFailed(throwable) })
        )
    }

    /**
     * Unlike onMarkReadFailed, this leaves the view model's selection in place while leaving
     * selection mode. The toast uses the same mapping as onLoadMessagesFailed.
     */
    private fun onDeleteFailed(throwable: Throwable) {
        Logger.d("delete device message failed")
        loadingDialog?.dismiss()
        loadingDialog = null
        hideActionButtons()
        exitSelectionMode()
        adapter?.notifyDataSetChanged()
        if (throwable is ApiException) {
            val apiException = ErrorMapper.map(throwable)
            if (apiException?.code == ApiErrorCode.SERVER_INTERNAL_ERROR || apiException?.code == ApiErrorCode.SERVER_NOT_IMPLEMENTED || apiException?.code == ApiErrorCode.SERVER_BAD_GETAWAY) {
                AppUtils.showToast(requireContext(), R.string.warning_server_error)
            } else {
                AppUtils.showToast(requireContext(), R.string.warning_network_error)
            }
        } else if (throwable is SocketTimeoutException) {
            AppUtils.showToast(requireContext(), R.string.warning_network_timeout)
        } else if (throwable is UnknownHostException) {
            AppUtils.showToast(requireContext(), R.string.warning_network_error)
        } else if (throwable is ConnectException) {
            AppUtils.showToast(requireContext(), R.string.warning_network_timeout)
        } else {
            AppUtils.showToast(requireContext(), R.string.warning_internal_error)
        }
    }

    /**
     * The server's reply becomes the whole list through onMessagesLoaded, so deleting every
     * message shows the empty view.
     */
    private fun onDeleteSuccess(messages: List<MessageContentMoshi>) {
        Logger.d("delete device message success")
        messageViewModel!!.clearBroadcastSelection()
        loadingDialog?.dismiss()
        loadingDialog = null
        hideActionButtons()
        exitSelectionMode()
        onMessagesLoaded(messages)
    }

    private fun onUpdateReadSuccess(messages: List<MessageContentMoshi?>?) {
        Logger.d("update read success")
    }

    /**
     * Its only caller checks isAdded first, because requireContext throws once the fragment is
     * detached.
     */
    private fun onUpdateReadFailed(throwable: Throwable) {
        Logger.e("update read failed")
        if (throwable is ApiException) {
            val apiException = ErrorMapper.map(throwable)
            if (apiException?.code == ApiErrorCode.SERVER_INTERNAL_ERROR || apiException?.code == ApiErrorCode.SERVER_NOT_IMPLEMENTED || apiException?.code == ApiErrorCode.SERVER_BAD_GETAWAY) {
                AppUtils.showToast(requireContext(), R.string.warning_server_error)
            } else {
                AppUtils.showToast(requireContext(), R.string.warning_network_error)
            }
        } else if (throwable is SocketTimeoutException) {
            AppUtils.showToast(requireContext(), R.string.warning_network_timeout)
        } else if (throwable is UnknownHostException) {
            AppUtils.showToast(requireContext(), R.string.warning_network_error)
        } else if (throwable is ConnectException) {
            AppUtils.showToast(requireContext(), R.string.warning_network_timeout)
        } else {
            AppUtils.showToast(requireContext(), R.string.warning_internal_error)
        }
    }

    /**
     * Each step is null-safe, so this runs without a view. If the host has been collected, the
     * host notice is skipped.
     */
    private fun exitSelectionMode() {
        setSelectionMode(false)
        adapter?.setEditMode(false)
        val interaction = iDeviceMessageInteraction.get()
        interaction?.onSelectionCleared()
    }

    private fun showEmptyState() {
        emptyView?.visibility = View.VISIBLE
        refreshLayout?.visibility = View.GONE
    }

    /**
     * Requests one page of CONST_LOAD_MSG_SIZE messages in the app's language, starting from
     * unreadId. It needs an attached fragment for requireContext and a view model set in onCreate.
     */
    fun loadMessages(unreadId: Long) {
        val language = LocaleManager.getInstance(requireContext()).language.locale
        disposables.add(
                messageViewModel.getDeviceMessages(language.toString(), unreadId, CONST_LOAD_MSG_SIZE)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                { messages: List<MessageContentMoshi> -> onMessagesLoaded(messages) },
                                { throwable: Throwable -> onLoadMessagesFailed(throwable) })
        )
    }

    /**
     * Null-safe, so it does nothing while no view exists.
     */
    fun hideActionButtons() {
        markReadButton?.visibility = View.GONE
        deleteButton?.visibility = View.GONE
    }

    /**
     * A host that does not implement DeviceMessageInteraction crashes at attach time with a
     * RuntimeException in place of the ClassCastException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            iDeviceMessageInteraction = WeakReference(context as DeviceMessageInteraction)
        } catch (e: ClassCastException) {
            throw RuntimeException("type conversion failed")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        messageViewModel = ViewModelProvider(requireActivity()).get(
                MessageViewModel::class.java
        )
        // Same steps as the non-empty branch of onMessagesLoaded, but every view is reached
        // through `?.` and the spinner is left alone, since this can fire while no view exists.
        liveDisposables.add(
                messageViewModel!!.deviceMessagesLive.observeOn(AndroidSchedulers.mainThread())
                        .subscribeBy { messages: List<MessageContentMoshi> ->
                            if (messages.isNotEmpty()) {
                                emptyView?.visibility = View.GONE
                                refreshLayout?.visibility = View.VISIBLE
                                this.messages = messages as MutableList<MessageContentMoshi>
                                adapter?.setMessages(messages)
                                adapter?.selectedIds = messageViewModel!!.selectedBroadcastIds
                                adapter?.notifyDataSetChanged()
                            } else {
                                emptyView?.visibility = View.VISIBLE
                                refreshLayout?.visibility = View.GONE
                            }
                        }
        )
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val binding = FragmentDeviceMessageBinding.inflate(inflater, container, false)
        refreshLayout = binding.swipeRefreshLayout
        messageList = binding.deviceMessageList
        deleteButton = binding.deleteButton
        markReadButton = binding.markAsReadButton
        emptyView = binding.emptyLayout
        deleteButton?.setOnClickListener { view: View? -> onDeleteClicked(view) }
        markReadButton?.setOnClickListener { v: View? -> onMarkReadClicked(v) }
        // With a vertical layout and a divider between rows.
        messageList?.layoutManager = LinearLayoutManager(requireContext()).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        messageList?.addItemDecoration(
                DividerItemDecoration(
                        requireContext(),
                        DividerItemDecoration.VERTICAL
                )
        )
        // Asks the view model for the next page id whenever the listener reports a position
        // change. A result of 0 means nothing is requested.
        messageList?.addOnScrollListener(object : LoadMoreScrollListener() {
            override fun onPositionChanged(firstIndex: Int, lastIndex: Int) {
                Logger.d("load more")
                val unreadId = messageViewModel!!.getDevicePageIndex()
                if (unreadId == 0L) {
                    return
                }
                loadMessages(unreadId)
            }
        })
        hideActionButtons()
        // The fragment is passed weakly, so the adapter does not keep a destroyed fragment alive.
        adapter = MessageListAdapter(requireContext(), WeakReference(this))
        messageList?.adapter = adapter
        // Fills the list from the view model's cache, so a view rebuilt from the back stack shows
        // rows at once. No request is started here.
        if (messageViewModel!!.broadcastMessages.size > 0) {
            emptyView?.visibility = View.GONE
            refreshLayout?.visibility = View.VISIBLE
            adapter?.setMessages(messageViewModel!!.broadcastMessages)
            adapter?.selectedIds = messageViewModel!!.selectedBroadcastIds
            adapter?.notifyDataSetChanged()
        } else {
            emptyView?.visibility = View.VISIBLE
            refreshLayout?.visibility = View.GONE
        }
        refreshLayout?.setColorSchemeColors(
                ContextCompat.getColor(
                        requireContext(),
                        R.color.buttonMainNormal
                )
        )
        refreshLayout?.setOnRefreshListener { onPullRefresh() }
        // Follows the repository singleton's loading flag for this view only. Clearing
        // `disposables` in onDestroyView ends it.
        disposables.add(
                MessageRepository.getInstance().loadingSubject
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                { finished: Boolean -> onRefreshingChanged(finished) },
                                { throwable: Throwable ->
                                    onRefreshFailed(
                                            throwable
                                    )
                                })
        )
        return binding.root
    }

    /**
     * Clearing `disposables` cancels pending load, mark-read and delete callbacks, so their `!!`
     * view accesses never run on a destroyed view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        refreshLayout = null
        adapter = null
        messageList = null
        deleteButton = null
        markReadButton = null
        this.disposables.clear()
    }

    /**
     * Ends the live list subscription, the only one that outlives the view.
     */
    override fun onDestroy() {
        super.onDestroy()
        liveDisposables.clear()
    }

    /**
     * Stores the mode for onItemClicked and tells the adapter, if one exists.
     */
    fun setSelectionMode(mode: Boolean) {
        inSelectionMode = mode
        adapter?.setSelectionMode(mode)
    }

    fun showActionButtons() {
        markReadButton?.visibility = View.VISIBLE
        deleteButton?.visibility = View.VISIBLE
    }

    /**
     * Bounds are checked against the view model's list, not the adapter's. With 20 cached
     * messages, position 20 or NO_POSITION (-1) is ignored.
     */
    override fun onItemChecked(position: Int, checked: Boolean) {
        Logger.d("checkbox clicked")
        if (position != RecyclerView.NO_POSITION && position < messageViewModel!!.broadcastMessages.size) {
            messageViewModel!!.setBroadcastSelected(
                    messageViewModel!!.broadcastMessages[position].msgId,
                    checked
            )
        }
    }

    override fun onItemClicked(v: View, position: Int) {
        Logger.d("item clicked")
        // In selection mode a tap does nothing here, and checking goes through onItemChecked.
        // Otherwise the message is marked read on the server, and the click is passed to the host
        // without waiting for the reply. The update outlives this list's view, which the detail
        // replaces, so the cached list learns of the read mark too.
        if (!inSelectionMode && position != RecyclerView.NO_POSITION && position < messageViewModel.broadcastMessages.size) {
                    messageViewModel.updateDeviceStatus(
                            messageViewModel!!.broadcastMessages[position].msgId,
                            true
                    )
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    { messages: List<MessageContentMoshi?>? ->
                                        onUpdateReadSuccess(
                                                messages
                                        )
                                    },
                                    { throwable: Throwable ->
                                        if (isAdded) onUpdateReadFailed(
                                                throwable
                                        )
                                    })
            // The host gets the same position that indexed broadcastMessages above.
            iDeviceMessageInteraction.get()?.onItemClicked(position)
        }
    }

    private fun onDeleteClicked(view: View?) {
        deleteSelected()
    }

    private fun onMarkReadClicked(v: View?) {
        markSelectedAsRead()
    }

    /**
     * Throws a NullPointerException when called while no view exists.
     */
    fun requireAdapter(): MessageListAdapter {
        return adapter!!
    }

    companion object {
        /**
         * Page size for every loadMessages call, whether from a pull, paging or a host call. It is
         * a Long to match getDeviceMessages.
         */
        const val CONST_LOAD_MSG_SIZE = 20L
    }
}
