/*
 * Shows a list of past sweep tasks under totals for area, time and count, all fed by a
 * SweepTaskViewModel scoped to the host activity. onAttach gets the host and the model,
 * onCreateView builds the list and subscribes the views to the model's streams on the main thread,
 * and onDestroyView disposes those subscriptions and drops every view reference. A cell click
 * stores the chosen task and values derived from it in the model, then tells the host. A detail
 * request fetches the task's detail into the cell's holder, and failures are routed to host
 * warnings or alert dialogs.
 */
package app.sweep

import account.ui.DividerDecoration
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.alexa.ErrorMapper
import app.alexa.UnitConverter
import app.binding.SweepHistorySumBinding
import app.config.AppConfig
import app.feedback.AppUtils
import app.api.ApiErrorCode
import app.api.LoginExpiredException
import com.dorrinia.android.robohome.views.settings.sweep_history.SweepHistoryActivity
import com.tesla.android.vacuum.goog.R
import java.lang.ref.WeakReference
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.math.ceil
import kotlin.math.floor
import io.reactivex.rxkotlin.subscribeBy

class SweepHistorySumFragment : Fragment(), SweepHistoryViewHolder.CellListener {

    /**
     * Held weakly so the fragment does not keep the activity alive, and every call through it is
     * skipped once the activity has been collected.
     */
    private var hostRef: WeakReference<SweepHistorySumFragmentInterface>? = null
    /**
     * Collects the Rx subscriptions tied to the view's lifetime so onDestroyView can drop them
     * together.
     */
    private val disposables = io.reactivex.disposables.CompositeDisposable()
    private var areaView: TextView? = null
    private var timeView: TextView? = null
    private var countView: TextView? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: SweepHistoryAdapter? = null
    private var viewModel: SweepTaskViewModel? = null

    interface SweepHistorySumFragmentInterface {
        fun onDataUpdated()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement the callback interface, and a failed cast is rethrown with a
        // message naming the activity.
        hostRef = try {
            WeakReference(activity as SweepHistorySumFragmentInterface)
        } catch (e: ClassCastException) {
            throw ClassCastException(
                activity.toString() + " must implement SweepHistorySumFragmentInterface"
            )
        }

        // Scoped to the activity, so the same instance is shared with whatever else requests it
        // from that activity, and the values written in onCellClick are visible there.
        viewModel = ViewModelProvider(requireActivity()).get(SweepTaskViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = SweepHistorySumBinding.inflate(inflater, container, false)
        areaView = binding.textDataTotalArea
        timeView = binding.textDataTotalTime
        countView = binding.textDataCount
        recyclerView = binding.recyclerHistory

        // Only the totals background colour depends on this flag.
        if (AppConfig.FeatureFlags.getLazyInstance().isNotRobohome) {
            binding.layoutTotalData.setBackgroundColor(Color.parseColor("#fee5e6"))
        }

        val localAdapter = SweepHistoryAdapter(this)
        recyclerView?.setLayoutManager(LinearLayoutManager(context, RecyclerView.VERTICAL, false))
        recyclerView?.setAdapter(localAdapter)
        recyclerView?.addItemDecoration(DividerDecoration())
        this.adapter = localAdapter

        // If the model is missing, the view shows the list and unit label but no totals or items.
        viewModel?.let { model ->
            disposables.add(
                model.cleanedAreaText.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeBy(
                    onNext = { area -> areaView?.setText(area) },
                )
            )
            disposables.add(
                model.cleanedTimeText.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeBy(
                    onNext = { time -> timeView?.setText(time) },
                )
            )
            disposables.add(
                model.cleanedAmountText.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeBy(
                    onNext = { count -> countView?.setText(count) },
                )
            )

            model.tasksSubject.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeBy(
                onNext = { list -> this.adapter?.setItems(list) },
            )
        }

        binding.textAreaUnit.text = UnitConverter.getAreaUnitLabel(requireContext())
        return binding.root
    }

    /**
     * clear() disposes the subscriptions but leaves the container usable, so a later onCreateView
     * can add new ones, and disposing first keeps late emissions from reaching the views nulled
     * below.
     */
    override fun onDestroyView() {
        disposables.clear()
        areaView = null
        timeView = null
        countView = null
        recyclerView = null
        adapter = null
        super.onDestroyView()
    }

    override fun onCellClick(viewHolder: SweepHistoryViewHolder) {
        // Both are null between onDestroyView and the next onCreateView, so a click arriving then
        // is ignored.
        if (adapter == null || recyclerView == null) return
        val position = recyclerView!!.getChildAdapterPosition(viewHolder.itemView)
        // NO_POSITION is returned when the holder's view is not currently bound to an adapter
        // position, so there is no item to read.
        if (position == RecyclerView.NO_POSITION) return

        val item = adapter!!.getItem(position) ?: return
        if (viewModel != null) {
            viewModel?.selectedTask = item
        }

        val detail = item.taskDetail
        if (detail != null) {
            // The area is rounded up before conversion, e.g. 12.3 becomes 13, and the converted
            // value is stored as a string in mapId.
            if (detail.area != null) {
                viewModel?.mapId = (
                    UnitConverter.convertArea(
                        ceil(detail.area!!.toDouble()).toInt()
                    ).toString()
                )
            }
            // Example: a duration of 150000 ms gives 150000 / 60 / 1000 = 2.5, which is floored to
            // 2 and stored as "2" in sweepId.
            if (detail.duration != null) {
                // duration is in milliseconds, shown as whole minutes
                viewModel?.sweepId = (
                    floor(detail.duration!!.toLong() / 60.0 / 1000.0).toInt().toString()
                )
            }
        }

        // Called last, so the host sees selectedTask, mapId and sweepId already updated.
        hostRef?.get()?.onDataUpdated()
    }

    /**
     * Fetches the detail for taskId and binds it into the given holder on the main thread, adding
     * the subscription to disposables so it is dropped with the view.
     */
    override fun onCellDetail(holder: SweepHistoryViewHolder, taskId: String) {
        if (viewModel != null) {
            disposables.add(
                viewModel!!.fetchSweepDetail(taskId).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeBy(
                    onSuccess = { holder.bindDetail(it) },
                    onError = { error: Throwable ->
                        val activityRef = hostRef?.get() as? SweepHistoryActivity
                        if (error is retrofit2.HttpException) {
                            // If the mapper yields no code, errorCode is null and none of the
                            // comparisons match, so the final else shows the network error.
                            val errorCode = ErrorMapper.map(error)?.code
                            // Order of HTTP checks: server-side failure codes get a generic
                            // dialog, then auth codes get the login-expired warning, then
                            // FORBIDDEN gets a dialog that leaves the device screen, and any other
                            // code is treated as a network error.
                            if (errorCode == ApiErrorCode.SERVER_INTERNAL_ERROR ||
                                errorCode == ApiErrorCode.SERVER_NOT_IMPLEMENTED ||
                                errorCode == ApiErrorCode.SERVER_BAD_GETAWAY
                            ) {
                                AppUtils.showAlertDialog(requireContext(), R.string.warning_server_error)
                            } else if (
                                errorCode == ApiErrorCode.INVALID_USER_ID || errorCode == ApiErrorCode.INVALID_REFRESH_TOKEN || errorCode == ApiErrorCode.NO_LOGIN_INFO
                            ) {
                                activityRef?.showLoginExpiredWarning()
                            } else if (errorCode == ApiErrorCode.FORBIDDEN) {
                                // The trial-expired text is chosen only when the model's flag is
                                // on and the current device reports isTrial true, and every other
                                // case gets the revoked-permission text.
                                val messageId =
                                    if (viewModel!!.isFlagEnabled()) {
                                        if (viewModel!!.robotContainer?.get()?.getDevice()!!
                                                .isTrial == true
                                        ) {
                                            R.string.activity_random_try_warning_trial_expired
                                        } else {
                                            R.string.warning_device_owner_revoked_access_permission
                                        }
                                    } else {
                                        R.string.warning_device_owner_revoked_access_permission
                                    }
                                // The dialog's button callback re-reads the host at click time and
                                // asks it to finish the device center.
                                AppUtils.showAlertDialog(
                                    requireContext(),
                                    messageId
                                ) { dialog, which ->
                                    (hostRef?.get() as? SweepHistoryActivity)?.finishDeviceCenter()
                                }
                            } else {
                                activityRef?.showNetworkError()
                            }
                        } else if (error is SocketTimeoutException) {
                            activityRef?.showNetworkTimeout()
                        } else if (error is UnknownHostException) {
                            activityRef?.showNetworkError()
                        } else if (error is LoginExpiredException) {
                            activityRef?.showLoginExpiredWarning()
                        } else if (error is ConnectException) {
                            // A refused connection gets the timeout text, shown as a plain dialog
                            // instead of through the host.
                            AppUtils.showAlertDialog(requireContext(), R.string.warning_network_timeout)
                        } else {
                            AppUtils.showAlertDialog(requireContext(), R.string.warning_internal_error)
                        }
                    },
                )
            )
        }
    }
}
