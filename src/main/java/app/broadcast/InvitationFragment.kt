package app.broadcast

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.alexa.ErrorMapper
import app.binding.FragmentInvitationBinding
import app.api.ApiError
import app.api.ApiErrorCode
import app.feedback.AppUtils
import app.logging.Logger
import app.state.UserManager
import com.dorrinia.android.common_models.moshi.InvitationMoshi
import com.tesla.android.vacuum.goog.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.subscribeBy
import java.lang.ref.WeakReference
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.ArrayList
import okhttp3.ResponseBody
import retrofit2.HttpException

/**
 * Shows the current user's pending device-share invitations as a list. It implements
 * InvitationListener so adapter rows can report an accept or decline by position. Data arrives two
 * ways: a long-lived view-model stream subscribed in onCreate, and one-shot fetches through
 * loadInvitations. Both paths update the same views and the same invitations field.
 */
class InvitationFragment : Fragment(), InvitationListener {
    /**
     * The three view fields are set in onCreateView and stay nullable, so stream updates that
     * arrive while no view exists do nothing through the ?. calls.
     */
    private var emptyView: ConstraintLayout? = null
    private var refreshLayout: SwipeRefreshLayout? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Assigned in onCreate. onCreateView reads it, which relies on the fragment lifecycle calling
     * onCreate first.
     */
    private lateinit var messageViewModel: MessageViewModel
    private var adapter: InvitationListAdapter? = null
    /**
     * Holds the one-shot requests: loads, accepts and declines. It is cleared in onDestroyView, so
     * their callbacks never touch a destroyed view.
     */
    private var disposables: CompositeDisposable
    /**
     * Kept apart from disposables so that clearing in onDestroyView does not end it. It lives from
     * onCreate until onDestroy.
     */
    private var invitationsSubscription: Disposable? = null
    /**
     * Adapter positions index into this list. Every update assigns the same list the adapter
     * receives, so position n in onAccept or onDecline names the row the user tapped.
     */
    private var invitations: MutableList<InvitationMoshi>

    /**
     * Runs a single fetch and switches the result to the main thread, because both callbacks
     * change views.
     */
    fun loadInvitations() {
        val disposable: Disposable = messageViewModel.getInvitations().observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<List<InvitationMoshi>> { this.onInvitationsLoaded(it) }, Consumer<Throwable> { this.onInvitationsError(it) })
        this.disposables.add(disposable)
    }


    override fun onCreate(inState: Bundle?) {
        super.onCreate(inState)
        val act: FragmentActivity = this.requireActivity()
        // Using the activity as the provider scopes the view model to the activity. Its cached
        // invitations therefore survive recreation of this fragment's view.
        this.messageViewModel = ViewModelProvider(act).get(MessageViewModel::class.java)
        val invitationsObservable: Observable<List<InvitationMoshi>> = this.messageViewModel.getInvitationsObservable().observeOn(AndroidSchedulers.mainThread())
        // Only onNext is supplied. Each emission switches the empty view and the list, the same
        // way onInvitationsLoaded does.
        val invitationsDisposable: Disposable = invitationsObservable.subscribeBy(onNext = { invitations ->
            if (invitations.isNotEmpty()) {
                emptyView?.visibility = View.GONE
                refreshLayout?.visibility = View.VISIBLE
                // This emission is kept as the position source only when it is non-empty. An empty
                // emission leaves the previous list in place and only hides it.
                this.invitations = invitations as MutableList<InvitationMoshi>
                adapter?.setInvitations(invitations)
                adapter?.notifyDataSetChanged()
            } else {
                emptyView?.visibility = View.VISIBLE
                refreshLayout?.visibility = View.GONE
            }
        })
        // Stored so onDestroy can end this subscription. Because it is outside disposables, it
        // keeps receiving updates while the view is torn down and rebuilt.
        this.invitationsSubscription = invitationsDisposable
    }

    override fun onDestroy() {
        this.invitationsSubscription?.dispose()
        super.onDestroy()
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, inState: Bundle?): View {
        // Passing false leaves attaching to the fragment manager, which adds the returned root
        // view itself.
        val binding: FragmentInvitationBinding = FragmentInvitationBinding.inflate(inflater, container, false)
        this.emptyView = binding.emptyLayout
        this.refreshLayout = binding.swipeRefreshLayout
        this.recyclerView = binding.recyclerView
        val linearLayoutManager: LinearLayoutManager = LinearLayoutManager(this.activity)
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL)
        this.recyclerView?.setLayoutManager(linearLayoutManager)
        this.recyclerView?.addItemDecoration(DividerItemDecoration(this.activity, RecyclerView.VERTICAL))
        // The adapter gets only a weak reference to this fragment as its listener, so it does not
        // keep the fragment reachable.
        this.adapter = InvitationListAdapter(this.requireActivity(), WeakReference<InvitationListener>(this))
        this.recyclerView?.setAdapter(this.adapter)
        this.refreshLayout?.setColorSchemeColors(ContextCompat.getColor(this.requireActivity(), R.color.buttonMainNormal))
        // The first state comes from the view model's cached list, not from a new request. A
        // recreated view therefore shows known invitations at once. For example, two cached
        // invitations hide the empty layout and show two rows.
        if (this.messageViewModel.invitations.size > 0) {
            emptyView?.visibility = android.view.View.GONE
            refreshLayout?.visibility = android.view.View.VISIBLE
            this.invitations = this.messageViewModel.invitations as MutableList<InvitationMoshi>
            this.adapter?.setInvitations(this.messageViewModel.invitations)
            this.adapter?.notifyDataSetChanged()
        } else {
            emptyView?.visibility = android.view.View.VISIBLE
            refreshLayout?.visibility = android.view.View.GONE
        }
        // A pull-to-refresh starts a new fetch. The success and error handlers both stop the
        // spinner.
        this.refreshLayout?.setOnRefreshListener { onRefresh() }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear() disposes every subscription held, but not the one made in onCreate, and unlike
        // dispose() it leaves the container usable for later add() calls.
        this.disposables.clear()
    }

    /**
     * Chooses the user id to send, then asks the server to accept the share for the device of the
     * invitation at this position. On success the list is reloaded.
     */
    override fun onAccept(position: Int) {
        val details = UserManager
        var uid: String?
        // A migrated secondary user without a valid e-mail uses the primary user's id
        if (!details.secondaryUser.hasValidEmail() && details.secondaryUser.migrated) {
            uid = details.primaryUser.userId
        } else {
            uid = details.secondaryUser.userId
        }
        // With no user id available, only an OK dialog appears and no request is sent.
        if (uid == null) {
            AlertDialog.Builder(requireContext()).setMessage(R.string.warning_internal_error).setPositiveButton(android.R.string.ok) { _, _ ->
            }.show()
            return
        }
        val disposable: Disposable = this.messageViewModel.acceptDeviceShare(this.invitations.get(position).deviceId, uid).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<ResponseBody> { this.onAcceptShareSuccess(it) }, Consumer<Throwable> { this.onAcceptShareError(it) })
        this.disposables.add(disposable)
    }

    /**
     * Mirrors onAccept, with the same user-id choice and null handling, but rejects the share and
     * reports through the reject callbacks.
     */
    override fun onDecline(position: Int) {
        val details = UserManager
        var uid: String?
        // A migrated secondary user without a valid e-mail uses the primary user's id
        if (!details.secondaryUser.hasValidEmail() && details.secondaryUser.migrated) {
            uid = details.primaryUser.userId
        } else {
            uid = details.secondaryUser.userId
        }
        if (uid == null) {
            AlertDialog.Builder(requireContext()).setMessage(R.string.warning_internal_error).setPositiveButton(android.R.string.ok) { _, _ ->
            }.show()
            return
        }
        val disposable: Disposable = this.messageViewModel.rejectDeviceShare(this.invitations.get(position).deviceId, uid).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<ResponseBody> { this.onRejectShareSuccess(it) }, Consumer<Throwable> { this.onRejectShareError(it) })
        this.disposables.add(disposable)
    }

    /**
     * Runs on the main thread after a fetch succeeds. It dereferences refreshLayout with !!, which
     * holds because clearing disposables in onDestroyView stops these callbacks once the view is
     * gone.
     */
    private fun onInvitationsLoaded(invitations: List<InvitationMoshi>) {
        Logger.info("get invitation success")
        // The spinner is stopped only if it is showing. Loads started by an accept, a decline or a
        // cancelled-invitation reload never started it.
        if (this.refreshLayout!!.isRefreshing()) {
            this.refreshLayout?.setRefreshing(false)
        }
        if (invitations.isNotEmpty()) {
            this.emptyView?.setVisibility(View.GONE)
            this.refreshLayout?.setVisibility(View.VISIBLE)
        } else {
            this.emptyView?.setVisibility(View.VISIBLE)
            this.refreshLayout?.setVisibility(View.GONE)
        }
        // Unlike the stream handler, this replaces the position source even with an empty list,
        // keeping it equal to what the adapter holds.
        this.invitations = invitations as MutableList<InvitationMoshi>
        this.adapter?.setInvitations(invitations)
        this.adapter?.notifyDataSetChanged()
    }

    private fun onInvitationsError(e: Throwable) {
        Logger.error("get invitation failed" + e.message)
        if (this.refreshLayout!!.isRefreshing()) {
            this.refreshLayout?.setRefreshing(false)
        }
        // For HTTP errors, any mapped code other than the three server codes shows the
        // network-error message. This includes a null mapping, since null?.code differs from each
        // code. Timeouts and ConnectException show the timeout message, UnknownHostException shows
        // the network error, and anything else shows the internal error.
        if (e is HttpException) {
            val apiError: ApiError? = ErrorMapper.map(e)
            if (apiError?.code != ApiErrorCode.SERVER_INTERNAL_ERROR && apiError?.code != ApiErrorCode.SERVER_NOT_IMPLEMENTED && apiError?.code != ApiErrorCode.SERVER_BAD_GETAWAY) {
                AppUtils.showOkCancelDialog(this.requireContext(), R.string.warning_network_error)
            } else {
                AppUtils.showOkCancelDialog(this.requireContext(), R.string.warning_server_error)
            }
        } else if (e is SocketTimeoutException) {
            AppUtils.showOkCancelDialog(this.requireContext(), R.string.warning_network_timeout)
        } else if (e is UnknownHostException) {
            AppUtils.showOkCancelDialog(this.requireContext(), R.string.warning_network_error)
        } else if (e is ConnectException) {
            AppUtils.showOkCancelDialog(this.requireContext(), R.string.warning_network_timeout)
        } else {
            AppUtils.showOkCancelDialog(this.requireContext(), R.string.warning_internal_error)
        }
    }

    /**
     * Reloads after the server accepts, so the list shows the server's current invitations.
     */
    private fun onAcceptShareSuccess(it: ResponseBody) {
        Logger.info("accept share invitation success")
        this.loadInvitations()
    }

    private fun onAcceptShareError(e: Throwable) {
        Logger.error("accept share invitation failed")
        if (e is HttpException) {
            val apiError: ApiError? = ErrorMapper.map(e)
            // NOT_FOUND shows the invitation-cancelled warning and reloads, so the row for an
            // invitation the server no longer has is dropped. All other errors follow the same
            // mapping as onInvitationsError.
            if (apiError?.code == ApiErrorCode.NOT_FOUND) {
                AppUtils.showOkCancelDialog(this.requireContext(), R.string.fragment_message_share_warning_invitation_cancelled)
                this.loadInvitations()
            } else if (apiError?.code != ApiErrorCode.SERVER_INTERNAL_ERROR && apiError?.code != ApiErrorCode.SERVER_NOT_IMPLEMENTED && apiError?.code != ApiErrorCode.SERVER_BAD_GETAWAY) {
                AppUtils.showOkCancelDialog(this.requireContext(), R.string.warning_network_error)
            } else {
                AppUtils.showOkCancelDialog(this.requireContext(), R.string.warning_server_error)
            }
        } else if (e is SocketTimeoutException) {
            AppUtils.showOkCancelDialog(this.requireContext(), R.string.warning_network_timeout)
        } else if (e is UnknownHostException) {
            AppUtils.showOkCancelDialog(this.requireContext(), R.string.warning_network_error)
        } else if (e is ConnectException) {
            AppUtils.showOkCancelDialog(this.requireContext(), R.string.warning_network_timeout)
        } else {
            AppUtils.showOkCancelDialog(this.requireContext(), R.string.warning_internal_error)
        }
    }

    /**
     * Reloads after a successful reject, as onAcceptShareSuccess does after an accept.
     */
    private fun onRejectShareSuccess(it: ResponseBody) {
        Logger.info("reject device share success ")
        this.loadInvitations()
    }

    /**
     * Same error mapping as onAcceptShareError, including the NOT_FOUND reload. The log line here
     * also carries the error message.
     */
    private fun onRejectShareError(e: Throwable) {
        Logger.error("reject device share failed " + e.message)
        if (e is HttpException) {
            val apiError: ApiError? = ErrorMapper.map(e)
            if (apiError?.code == ApiErrorCode.NOT_FOUND) {
                AppUtils.showOkCancelDialog(this.requireContext(), R.string.fragment_message_share_warning_invitation_cancelled)
                this.loadInvitations()
            } else if (apiError?.code != ApiErrorCode.SERVER_INTERNAL_ERROR && apiError?.code != ApiErrorCode.SERVER_NOT_IMPLEMENTED && apiError?.code != ApiErrorCode.SERVER_BAD_GETAWAY) {
                AppUtils.showOkCancelDialog(this.requireContext(), R.string.warning_network_error)
            } else {
                AppUtils.showOkCancelDialog(this.requireContext(), R.string.warning_server_error)
            }
        } else if (e is SocketTimeoutException) {
            AppUtils.showOkCancelDialog(this.requireContext(), R.string.warning_network_timeout)
        } else if (e is UnknownHostException) {
            AppUtils.showOkCancelDialog(this.requireContext(), R.string.warning_network_error)
        } else if (e is ConnectException) {
            AppUtils.showOkCancelDialog(this.requireContext(), R.string.warning_network_timeout)
        } else {
            AppUtils.showOkCancelDialog(this.requireContext(), R.string.warning_internal_error)
        }
    }

    /**
     * Handles pull-to-refresh by reusing the one-shot fetch, so its result goes through
     * onInvitationsLoaded or onInvitationsError.
     */
    private fun onRefresh() {
        this.loadInvitations()
    }


    /**
     * Runs at construction, before any lifecycle callback. It gives both non-null properties their
     * values, so onAccept and loadInvitations can use them without checks.
     */
    init {
        this.invitations = ArrayList<InvitationMoshi>()
        this.disposables = CompositeDisposable()
    }
}
