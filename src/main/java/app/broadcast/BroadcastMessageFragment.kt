/*
 * Shows the broadcast message list backed by an activity-scoped MessageViewModel, which holds the
 * cached messages, the selected message ids and the paging cursor. Lists arrive two ways: a live
 * stream subscribed in onCreate that lasts until onDestroy, and one-off page loads from
 * pull-to-refresh and scrolling, handled in onBroadcastMessagesLoaded. The adapter reports taps
 * and checkbox changes back through the listener methods, which either open a message through the
 * hosting activity or record the selection in the view model. Mark-read and delete act on the
 * selected ids, then leave selection mode and hide the action buttons, and their failures become
 * toasts chosen by exception type. Requests tied to the current view go into `disposables`, which
 * onDestroyView clears.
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
import app.binding.BroadcastMessageBinding
import app.config.VendorConfig
import app.feedback.AppUtils
import app.ui.ProgressDialog as LoadingDialog
import app.broadcast.DeviceMessageListener as NotificationListener
import app.logging.Logger
import com.dorrinia.android.common_models.moshi.MessageContentMoshi
import com.dorrinia.android.common_models.moshi.MessageDeleteMoshi
import com.dorrinia.android.common_models.moshi.MessageReadMoshi
import com.tesla.android.vacuum.goog.R
import io.reactivex.rxkotlin.subscribeBy
import app.api.ApiErrorCode
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import retrofit2.HttpException as ApiException
import java.lang.ref.WeakReference
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

//广播消息列表 fragment
class BroadcastMessageFragment : Fragment(),NotificationListener {
    /**
     * Assigned in onCreate from the activity's ViewModelProvider, so selection and cached messages
     * are shared with the host and survive the view being recreated.
     */
    private lateinit var messageViewModel :MessageViewModel
    /**
     * Assigned in onCreateView; the live callback subscribed in onCreate reads it, so it must be
     * set before the first emission is delivered.
     */
    private lateinit var emptyLayout: ConstraintLayout
    /**
     * The recycler view, both buttons and the adapter are nulled in onDestroyView so a fragment
     * waiting in the back stack keeps no old views.
     */
    private var recyclerView: RecyclerView? = null
    private var deleteButton: Button? = null
    private var markReadButton: Button? = null
    private var adapter: MessageAdapter? = null
    private var refreshLayout: SwipeRefreshLayout? = null
    private var loadingDialog: LoadingDialog? = null
    /**
     * Cleared, not disposed, in onDestroyView, so the same container still accepts subscriptions
     * when the view is created again.
     */
    private val disposables = CompositeDisposable()
    // The repository's live list, followed while the fragment lives: onDestroyView clears only
    // `disposables`, and the fragment waits in the back stack while a message is open.
    private val liveDisposables = CompositeDisposable()
    /**
     * Last list received, indexed by adapter position in onItemChecked to find a msgId; each
     * delivery replaces it rather than merging.
     */
    private var messages = mutableListOf<MessageContentMoshi>()
    /**
     * Checked by onItemClicked and changed only through setSelectionMode, which also forwards it
     * to the adapter.
     */
    private var selectionMode = false
    /**
     * The host activity, held weakly and set in onAttach; calls go through get(), so they do
     * nothing once the host is collected.
     */
    private lateinit var interactionListener: WeakReference<BroadcastInteractionListener>

    /**
     * Stops the refresh spinner, switches between the empty layout and the list, and gives the
     * adapter the whole page plus the current selection, so checked boxes survive a reload. The
     * `!!` requires the view to exist, which holds because clearing `disposables` in onDestroyView
     * drops pending loads.
     */
    private fun onBroadcastMessagesLoaded(list: List<MessageContentMoshi>){
        Logger.i("get broadcast message success")
        if(refreshLayout!!.isRefreshing)
            refreshLayout?.setRefreshing(false)
        if (list.isNotEmpty()){
            emptyLayout.visibility = View.GONE
            refreshLayout?.visibility = View.VISIBLE
        }
        else{
            emptyLayout.visibility = View.VISIBLE
            refreshLayout?.visibility = View.GONE
        }
        messages = list as MutableList<MessageContentMoshi>
        adapter?.setData(list)
        // Selection lives in the view model, not the adapter, so it is copied in again on every
        // new list.
        adapter?.selectedIds = messageViewModel.getSelectedDeviceIds()
        adapter?.notifyDataSetChanged()
    }
    /**
     * Only logs and stops the spinner; the previous list stays on screen and no toast is shown.
     */
    private fun onBroadcastLoadFailed(e: Throwable){
        Logger.e("get broadcast message failed${e.message}")
        if(refreshLayout!!.isRefreshing)
            refreshLayout?.setRefreshing(false)
    }
    /**
     * With nothing selected only a toast appears and no request is sent; otherwise the selected
     * ids become the body's `read` field.
     */
    private fun markSelectedAsRead() {
        if (messageViewModel.getSelectedDeviceIds().isEmpty()) {
            AppUtils.showToast(
                requireContext(),
                R.string.fragment_message_warning_no_selected_messages
            )
            return
        }
        val body = MessageReadMoshi().apply {
            read = (messageViewModel.getSelectedDeviceIds())
        }
        // Built lazily and reused; the success and error handlers dismiss it and set it to null,
        // so the next action builds a fresh one.
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.Builder(requireContext())
                .setMessage(resources.getString(R.string.warning_loading))
                .create()
        }
        // Observed on the main thread because the handlers touch views; joining `disposables`
        // cancels it if the view is destroyed first.
        val d = messageViewModel.updateBroadcastReadStatus(body)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response: List<*> ->
                onMarkReadSuccess(
                    response
                )
            }) { e: Throwable -> onMarkReadError(e) }
        disposables.add(d)
    }
    /**
     * The response is not used. The selection is cleared in the view model before leaving
     * selection mode, so the redraw shows no checked boxes.
     */
    private fun onMarkReadSuccess(response: List<*>) {
        Logger.i("mask as read success")
        loadingDialog?.dismiss()
        loadingDialog = null
        messageViewModel.clearDeviceSelection()
        hideActionButtons()
        exitSelectionMode()
        adapter?.notifyDataSetChanged()
    }

    /**
     * Resets the screen exactly as success does, so a failed request also discards the selection,
     * then picks a toast by exception type.
     */
    private fun onMarkReadError(e: Throwable) {
        Logger.e("mask as read failed")
        loadingDialog?.dismiss()
        loadingDialog = null
        messageViewModel.clearDeviceSelection()
        adapter?.notifyDataSetChanged()
        hideActionButtons()
        exitSelectionMode()
        adapter?.notifyDataSetChanged()
        // An HTTP error that ErrorMapper maps to SERVER_INTERNAL_ERROR, SERVER_NOT_IMPLEMENTED or
        // SERVER_BAD_GETAWAY gives the server-error toast; any other HTTP error, or a null
        // mapping, gives the network-error toast. SocketTimeoutException and ConnectException give
        // the timeout toast, UnknownHostException the network-error toast, and anything else the
        // internal-error toast.
        if (e is ApiException) {
            val error = ErrorMapper.map(e)
            if (error != null && (error.code == ApiErrorCode.SERVER_INTERNAL_ERROR
                        || error.code == ApiErrorCode.SERVER_NOT_IMPLEMENTED
                        || error.code == ApiErrorCode.SERVER_BAD_GETAWAY)
            ) {
                AppUtils.showToast(requireContext(), R.string.warning_server_error)
            } else {
                AppUtils.showToast(requireContext(), R.string.warning_network_error)
            }
        } else if (e is SocketTimeoutException) {
            AppUtils.showToast(requireContext(), R.string.warning_network_timeout)
        } else if (e is UnknownHostException) {
            AppUtils.showToast(requireContext(), R.string.warning_network_error)
        } else if (e is ConnectException) {
            AppUtils.showToast(requireContext(), R.string.warning_network_timeout)
        } else {
            AppUtils.showToast(requireContext(), R.string.warning_internal_error)
        }
    }
    /**
     * Same toast mapping as the mark-read path, but it leaves selection and views untouched; it
     * handles the single read-status update sent when a message is opened.
     */
    private fun onUpdateError(e: Throwable) {
        Logger.e("update broadcast message failed")
        if (e is ApiException) {
            val error = ErrorMapper.map(e)
            if (error != null && (error.code == ApiErrorCode.SERVER_INTERNAL_ERROR
                        || error.code == ApiErrorCode.SERVER_NOT_IMPLEMENTED
                        || error.code == ApiErrorCode.SERVER_BAD_GETAWAY)
            ) {
                AppUtils.showToast(requireContext(), R.string.warning_server_error)
            } else {
                AppUtils.showToast(requireContext(), R.string.warning_network_error)
            }
        } else if (e is SocketTimeoutException) {
            AppUtils.showToast(requireContext(), R.string.warning_network_timeout)
        } else if (e is UnknownHostException) {
            AppUtils.showToast(requireContext(), R.string.warning_network_error)
        } else if (e is ConnectException) {
            AppUtils.showToast(requireContext(), R.string.warning_network_timeout)
        } else {
            AppUtils.showToast(requireContext(), R.string.warning_internal_error)
        }
    }
    /**
     * The body is built before the confirmation dialog, so the ids sent are those selected when it
     * opened; cancelling leaves selection mode and the buttons as they are.
     */
    private fun deleteSelectedMessages() {
        if (messageViewModel.getSelectedDeviceIds().isEmpty()) {
            AppUtils.showToast(
                requireContext(),
                R.string.fragment_message_warning_no_selected_messages
            )
            return
        }
        val body = MessageDeleteMoshi().apply {
            broadcasts = messageViewModel.getSelectedDeviceIds()
        }
        AppUtils.showOkCancelDialog(requireContext(),
            R.string.fragment_message_warning_delete_selected_messages,
            { dialog: DialogInterface?, which: Int ->
                onDeleteConfirmed(
                    body,
                    dialog,
                    which
                )
            },
            { dialog: DialogInterface?, which: Int -> onDeleteCancel(dialog, which) })
    }

    /**
     * The dialog and button arguments are not used; this only starts the delete request and routes
     * its outcome to onDeleteSuccess or onDeleteError.
     */
    private fun onDeleteConfirmed(
        body: MessageDeleteMoshi,
        dialog: DialogInterface?,
        which: Int
    ) {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.Builder(requireContext())
                .setMessage(R.string.warning_loading).create()
        }
        val d = messageViewModel.deleteBroadcastMessage(body)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    onDeleteSuccess(response)
                }
            ) { e -> onDeleteError(e) }
        disposables.add(d)
    }

    /**
     * The adapter's data is not changed here; the list on screen is replaced only by a later live
     * emission or page load.
     */
    private fun onDeleteSuccess(response: List<*>) {
        Logger.i("delete broadcast message success")
        loadingDialog?.dismiss()
        loadingDialog = null
        messageViewModel.clearDeviceSelection()
        hideActionButtons()
        exitSelectionMode()
        adapter?.notifyDataSetChanged()
    }

    /**
     * Leaves selection mode and hides the buttons, but the selected ids stay in the view model;
     * the toast mapping matches the other error handlers.
     */
    private fun onDeleteError(e: Throwable) {
        Logger.i("delete broadcast message failed")
        loadingDialog?.dismiss()
        loadingDialog = null
        hideActionButtons()
        exitSelectionMode()
        adapter?.notifyDataSetChanged()
        if (e is ApiException) {
            val error = ErrorMapper.map(e)
            if (error != null && (error.code == ApiErrorCode.SERVER_INTERNAL_ERROR
                        || error.code == ApiErrorCode.SERVER_NOT_IMPLEMENTED
                        || error.code == ApiErrorCode.SERVER_BAD_GETAWAY)
            ) {
                AppUtils.showToast(requireContext(), R.string.warning_server_error)
            } else {
                AppUtils.showToast(requireContext(), R.string.warning_network_error)
            }
        } else if (e is SocketTimeoutException) {
            AppUtils.showToast(requireContext(), R.string.warning_network_timeout)
        } else if (e is UnknownHostException) {
            AppUtils.showToast(requireContext(), R.string.warning_network_error)
        } else if (e is ConnectException) {
            AppUtils.showToast(requireContext(), R.string.warning_network_timeout)
        } else {
            AppUtils.showToast(requireContext(), R.string.warning_internal_error)
        }
    }
    /**
     * Turns off both the fragment flag and the adapter's edit mode, then notifies the host through
     * onSelectionModeExited.
     */
    private fun exitSelectionMode() {
        setSelectionMode(false)
        adapter?.setEditMode(false)
        interactionListener.get()?.onSelectionModeExited()
    }
    /**
     * Requests a page of 20 messages from startId, tagged with the vendor name from VendorConfig.
     * Refresh passes 0 and scrolling passes the view model's page index; each call adds one
     * subscription to `disposables`.
     */
    fun loadBroadcastMessages(startId : Long){
        val d = messageViewModel.getBroadcastMessages(
            startId,
            20L,
            VendorConfig.instance.name
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { list ->
                    onBroadcastMessagesLoaded(
                        list
                    )
                },
                { e -> onBroadcastLoadFailed(e) }
            )
       disposables.add(d)
    }
    /**
     * Also called in onCreateView, so every new view starts with both buttons hidden.
     */
    fun hideActionButtons() {
        // 隐藏操作按钮逻辑
        deleteButton?.visibility = View.GONE
        markReadButton?.visibility = View.GONE
    }
    /**
     * The hosting activity must implement this; onAttach enforces it.
     */
    interface BroadcastInteractionListener {
        fun onSelectionModeExited()
        fun onItemOpened(position: Int)
    }

    /**
     * A host that does not implement BroadcastInteractionListener fails here with a
     * RuntimeException, so the problem shows at attach time rather than on the first callback.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            interactionListener = WeakReference((context as BroadcastInteractionListener))
        }catch (e: ClassCastException) {
            throw RuntimeException("type conversion failed")
        }
    }
    /**
     * Subscribes to the live list once per fragment instance, not once per view, and keeps it in
     * liveDisposables. An empty emission only switches to the empty layout; the adapter and
     * `messages` keep their previous contents.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        messageViewModel = ViewModelProvider(requireActivity()).get(MessageViewModel::class.java) // 获取 Activity 共享的 ViewModel

        val d = messageViewModel.getBroadcastMessagesLive().observeOn(
            AndroidSchedulers.mainThread()
        ).subscribeBy(
            onNext = { list ->
                if (list.isNotEmpty()){
                    emptyLayout.visibility = View.GONE
                    refreshLayout?.visibility = View.VISIBLE
                    //在这里处理数据更新
                    messages = list as MutableList<MessageContentMoshi>
                    adapter?.setData(list)
                    adapter?.selectedIds = messageViewModel.getSelectedDeviceIds()
                    adapter?.notifyDataSetChanged()
                }
                else{
                    emptyLayout.visibility = View.VISIBLE
                    refreshLayout?.visibility = View.GONE
                }

            }
        )
        liveDisposables.add(d)
    }
    /**
     * Wires the views, scroll paging and refresh, then fills the adapter from the view model's
     * cached deviceMessages, so a recreated view shows the list at once without a request.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = BroadcastMessageBinding.inflate(inflater, container, false)
        refreshLayout = binding.notificationSwipeRefresh
        recyclerView = binding.notificationRecyclerView
        deleteButton = binding.deleteButton
        markReadButton = binding.asReadButton
        emptyLayout = binding.broadcastMessageEmpty
        deleteButton?.setOnClickListener { v: View -> onDeleteButtonClick(v) }
        markReadButton?.setOnClickListener { v: View -> onMarkReadButtonClick(v) }
        val manager = LinearLayoutManager(requireContext())
        manager.setOrientation(RecyclerView.VERTICAL)
        recyclerView?.layoutManager = manager
        recyclerView?.addItemDecoration(DividerItemDecoration(requireContext(), RecyclerView.VERTICAL))
        // 添加滚动监听，滚动时加载更多广播消息
        recyclerView?.addOnScrollListener(object : LoadMoreScrollListener() {
            override fun onPositionChanged(firstItemPosition: Int, lastItemPosition: Int) {
                //为0时不再进行加载
                val updateTime: Long = messageViewModel.getBroadcastPageIndex()
                if (updateTime != 0L) {
                    loadBroadcastMessages(updateTime)
                }
            }
        })
        hideActionButtons()
        // The adapter gets the fragment through a WeakReference and is rebuilt for every view.
        adapter = MessageAdapter(requireContext(), WeakReference(this))
        recyclerView?.adapter= adapter
        // 设置下拉刷新的颜色
        refreshLayout?.setColorSchemeColors(
            ContextCompat.getColor(
                requireContext(),
                R.color.buttonMainNormal
            )
        )
        //根据 ViewModel 中已有的消息初始化界面
        if (messageViewModel.deviceMessages.size > 0) {
            emptyLayout.visibility = View.GONE
            refreshLayout?.visibility =  View.VISIBLE
            adapter?.setData(messageViewModel.deviceMessages)
            adapter?.selectedIds = messageViewModel.getSelectedDeviceIds()
            adapter?.notifyDataSetChanged()
        }
        else{
            emptyLayout.visibility = View.VISIBLE
            refreshLayout?.visibility =  View.GONE
        }

        // 设置下拉刷新监听器
        refreshLayout?.setOnRefreshListener { this.onRefresh() }
        return binding.root
    }
    /**
     * Clearing `disposables` cancels page loads and mark-read or delete requests whose handlers
     * would touch the old views; the live subscription in liveDisposables keeps running.
     */
    override fun onDestroyView() {
        if (loadingDialog != null) {
            loadingDialog = null
        }
        deleteButton = null
        markReadButton = null
        recyclerView = null
        adapter = null
        disposables.clear()
        super.onDestroyView()
    }
    /**
     * Ends the live subscription, matching its start in onCreate.
     */
    override fun onDestroy() {
        liveDisposables.clear()
        super.onDestroy()
    }


    /**
     * Sets the flag that onItemClicked checks and passes the same value to the adapter.
     */
    fun setSelectionMode(mode: Boolean) {
        selectionMode = mode
        adapter?.setSelectionMode(selectionMode)
    }
    fun showActionButtons() {
        // 显示操作按钮逻辑
        deleteButton?.visibility = View.VISIBLE
        markReadButton?.visibility = View.VISIBLE
    }
    /**
     * Ignores NO_POSITION and positions beyond `messages`; with three messages, a checkbox
     * reported at position 5 changes nothing. Otherwise the msgId at that position is marked
     * selected or unselected in the view model.
     */
    override fun onItemChecked(position: Int, isChecked: Boolean) {
        Logger.i("checkbox click")
        if(position != RecyclerView.NO_POSITION && position < messages.size)
            messageViewModel.setDeviceSelected(messages[position].msgId, isChecked)
    }

    /**
     * The msgId comes from the view model's deviceMessages at the adapter position, while
     * onItemChecked reads the fragment's own `messages` list.
     */
    override fun onItemClicked(view: View, adapterPosition: Int) {
        //多选模式下不进入单条消息界面
        if(!selectionMode){
            // The item is opened right away without waiting for the read-status update. The update
            // outlives this list's view, which the detail replaces, so the cached list learns of the
            // read mark too. A failed update only shows a toast.
            messageViewModel.updateBroadcastStatus(messageViewModel.deviceMessages[adapterPosition].msgId,true)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ list -> onUpdateSuccess(list) },
                    { e -> if (isAdded) onUpdateError(e) })
            interactionListener.get()?.onItemOpened(adapterPosition)
        }

    }
    /**
     * Only logs; the returned list is not applied to the screen.
     */
    private fun onUpdateSuccess(list: List<*>) {
        Logger.i("update broadcast message success")
    }
    private fun onDeleteButtonClick(v: View) {
        deleteSelectedMessages()
    }

    private fun onMarkReadButtonClick(v: View) {
        markSelectedAsRead()
    }

    /**
     * Loads from start id 0, the first page; onBroadcastMessagesLoaded then replaces the whole
     * adapter list and stops the spinner.
     */
    private fun onRefresh() {
        loadBroadcastMessages(0L)
    }

    /**
     * Empty, so cancelling the delete dialog keeps the selection and the buttons.
     */
    private fun onDeleteCancel(dialog: DialogInterface?, which: Int) {
    }
    /**
     * The `!!` means callers may use this only between onCreateView and onDestroyView; at any
     * other time it throws NullPointerException.
     */
    fun getAdapter(): MessageAdapter {
        return adapter!!
    }
}
