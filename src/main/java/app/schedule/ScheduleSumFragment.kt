/*
 * Shows the device's scheduled tasks in a list and passes list actions to the hosting activity and
 * a shared presenter. On attach it gets the presenter scoped to the activity and keeps the
 * activity, as a ScheduleItemListener, behind a weak reference. View creation wires a RecyclerView
 * to a ScheduleAdapter that calls back into this fragment. Each resume sends region and smart-area
 * ids to the adapter and reloads the schedules, while deletes and edits from the adapter go
 * through the presenter, and their results update the adapter on the main thread. Failures become
 * alert dialogs, or send the user back when the login is no longer valid.
 */
package app.schedule

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.alexa.ErrorMapper
import app.api.ApiErrorCode
import retrofit2.HttpException as ApiException
import app.model.RepeatType
import app.model.ScheduleDuration
import app.model.ScheduleMode
import app.feedback.AppUtils
import app.feedback.DateUtils
import app.binding.ScheduleSumBinding
import app.ui.ProgressDialog
import account.ui.DividerDecoration
import com.dorrinia.android.common_models.moshi.ScheduledTaskMoshi
import com.dorrinia.android.robohome.views.settings.schedule.ScheduleSweepActivity
import com.tesla.android.vacuum.goog.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import java.lang.ref.WeakReference
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Calendar

/**
 * Receives row actions from the adapter as a ScheduleActionListener and clicks on the add button
 * as a View.OnClickListener.
 */
class ScheduleSumFragment : androidx.fragment.app.Fragment(), ScheduleActionListener, View.OnClickListener {

    /**
     * Set in onAttach, so every callback below needs the fragment to be attached first. The weak
     * reference means the fragment does not keep the activity alive, and get() may return null,
     * which turns the forwarding calls into no-ops.
     */
    private lateinit var listener: WeakReference<ScheduleItemListener>

    private lateinit var viewModel: SchedulePresenter

    private var recyclerView: RecyclerView? = null

    private var adapter: ScheduleAdapter? = null

    private var sweepButton: Button? = null

    private var loadingDialog: ProgressDialog? = null

    /**
     * Collects every request subscription made through the add extension. It is cleared, not
     * disposed, in onDestroyView, so it still accepts new subscriptions after the view is created
     * again.
     */
    private val disposables = CompositeDisposable()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Scoping to the activity gives this fragment the same presenter instance as the activity
        // and its other fragments.
        viewModel = ViewModelProvider(requireActivity()).get(SchedulePresenter::class.java)

        try {
            val activity = requireActivity()
            // If the activity does not implement the interface, the cast throws, and the exception
            // is rethrown so that attaching fails at once.
            listener = WeakReference(activity as ScheduleItemListener)
        } catch (e: ClassCastException) {
            throw RuntimeException("Activity must implement IScheduleSumFragmentInteraction.")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val binding = ScheduleSumBinding.inflate(inflater, container, false)

        recyclerView = binding.scheduleRecycler
        sweepButton = binding.addNewScheduleButton

        // Clicks come to onClick, which tells the views apart by comparing them with the stored
        // sweepButton.
        binding.addNewScheduleButton?.setOnClickListener(this)

        recyclerView?.let {
            it.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
            // The adapter gets a weak reference back to this fragment for row actions, and also()
            // keeps it in the field used by the refresh and edit paths.
            it.adapter = ScheduleAdapter(WeakReference(this)).also { s -> adapter = s }
            it.addItemDecoration(DividerDecoration())
        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposing pending requests stops their callbacks from updating the adapter or calling
        // requireContext after the view is gone.
        disposables.clear()

        loadingDialog?.dismiss()
        loadingDialog = null
        recyclerView = null
        sweepButton = null
    }

    override fun onResume() {
        super.onResume()

        // Any null in this chain skips the update, and regions without an id are dropped by
        // mapNotNull.
        viewModel.containerRef?.get()?.getDeviceStore()?.regions?.let {
            adapter?.setRegions(
                    it.mapNotNull {
                        it.id
                    }
            )
        }

        // Unlike the region ids, these ids are passed on as they are, with nothing filtered.
        viewModel.containerRef?.get()?.getDeviceStore()?.smartAreaProperty?.areas?.let {
            adapter?.setSmartSweeps(
                    it.map {
                        it.id
                    }
            )
        }

        // The previous dialog is closed before a new one is kept, so the field holds at most one.
        loadingDialog?.dismiss()
        val dialog = ProgressDialog.Builder(requireContext()).create()
        loadingDialog = dialog

        // This runs on every resume, so the list is reloaded each time the fragment comes back to
        // the front. Results are observed on the main thread because both handlers touch views.
        viewModel.fetchSchedules()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    dialog.dismiss()

                    if (it is ApiException) {

                        // ErrorMapper may return null. Then none of the code checks match, and the
                        // final branch shows the network-error message.
                        val error = ErrorMapper.map(it)
                        if (error?.code == ApiErrorCode.INVALID_USER_ID ||
                                error?.code == ApiErrorCode.INVALID_REFRESH_TOKEN || error?.code == ApiErrorCode.NO_LOGIN_INFO) {

                            listener.get()?.onBackClicked()

                        } else if (error?.code == ApiErrorCode.FORBIDDEN) {

                            // This is the default. Only while the presenter reports isActive is it
                            // replaced, by the trial-expired text if the device has expired, or
                            // else by the same revoked-access text.
                            var errorMessage = R.string.warning_device_owner_revoked_access_permission

                            if (viewModel.isActive()) {
                                val device = viewModel.containerRef?.get()?.getDevice()

                                errorMessage = if (device!!.hasExpired()) {
                                    R.string.activity_random_try_warning_trial_expired
                                } else {
                                    R.string.warning_device_owner_revoked_access_permission
                                }
                            }

                            // Pressing the dialog button calls closeActivity.
                            AppUtils.showAlertDialog(requireContext(), errorMessage,
                                    DialogInterface.OnClickListener { i, action -> closeActivity(i, action) })
                        } else {

                            // For example, a status of 503 shows the server-error text, while a
                            // 404 or a null mapping shows the network-error text.
                            if (error != null && error.statusCode >= 500) {
                                AppUtils.showAlertDialog(requireContext(), R.string.warning_server_error)
                            } else {
                                AppUtils.showAlertDialog(requireContext(), R.string.warning_network_error)
                            }
                        }
                    } else if (it is SocketTimeoutException) {
                        // A socket timeout and a refused connection share the same timeout
                        // message.
                        AppUtils.showAlertDialog(requireContext(), R.string.warning_network_timeout)
                    } else if (it is UnknownHostException) {
                        AppUtils.showAlertDialog(requireContext(), R.string.warning_network_request_failed)
                    } else if (it is ConnectException) {
                        AppUtils.showAlertDialog(requireContext(), R.string.warning_network_timeout)
                    } else {
                        AppUtils.showAlertDialog(requireContext(), R.string.warning_internal_error)
                    }

                },
                onSuccess = {
                    dialog.dismiss()
                    adapter?.setSchedules(it)
                }
            ).add()
    }

    /**
     * Rebinding every row after switching the mode lets each visible row redraw its selection
     * state.
     */
    fun setSelectionEnabled(enabled: Boolean) {
        adapter?.setEditMode(enabled)
        adapter?.notifyDataSetChanged()
    }

    override fun onClick(v: View?) {
        // Compared by identity with the stored button. After onDestroyView the field is null, so
        // no view matches.
        if (v == sweepButton) {
            // New schedule defaults to one hour from now
            val now = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, get(Calendar.HOUR_OF_DAY) + 1)
            }
            // The draft is only handed to the activity, and nothing is saved here. Calendar is
            // lenient by default, so a start of 23:30 moves to 00:30 on the next day. The draft is
            // an enabled sweep with no repeat and unlimited duration.
            listener.get()?.onScheduleClicked(ScheduledTaskMoshi(
                    task = ScheduleMode.SWEEP.value,
                    startDate = DateUtils.formatIsoDate(now.time),
                    enabled = true,
                    repeat = RepeatType.NO_REPEAT.value,
                    maxDurationMinutes = ScheduleDuration.UNLIMITED.minutes
            ))
        }
    }

    /**
     * While the presenter reports isActive, removal is refused with a no-permission alert and no
     * request is sent.
     */
    override fun onScheduleRemoved(schedule: ScheduledTaskMoshi) {

        if (viewModel.isActive()) {
            AppUtils.showAlertDialog(requireContext(), R.string.activity_random_try_warning_no_operate_permission)
            return
        }

        // Closes any dialog still open from an earlier request before this one starts.
        loadingDialog?.dismiss()
        val dialog = ProgressDialog.Builder(requireContext()).create()

        // The success value goes to setSchedules, so the list shown afterwards is whatever the
        // delete call returns.
        viewModel.deleteSchedule(schedule)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    dialog.dismiss()

                    if (it is ApiException) {

                        val error = ErrorMapper.map(it)
                        if (error?.code == ApiErrorCode.INVALID_USER_ID ||
                                error?.code == ApiErrorCode.INVALID_REFRESH_TOKEN || error?.code == ApiErrorCode.NO_LOGIN_INFO) {

                            listener.get()?.onBackClicked()

                        } else if (error?.code == ApiErrorCode.FORBIDDEN) {

                            var errorMessage = R.string.warning_device_owner_revoked_access_permission

                            if (viewModel.isActive()) {
                                val device = viewModel.containerRef?.get()?.getDevice()

                                errorMessage = if (device!!.hasExpired()) {
                                    R.string.activity_random_try_warning_trial_expired
                                } else {
                                    R.string.warning_device_owner_revoked_access_permission
                                }
                            }

                            AppUtils.showAlertDialog(requireContext(), errorMessage,
                                    DialogInterface.OnClickListener { i, action -> closeActivity(i, action) })
                        } else {

                            if (error != null && error.statusCode >= 500) {
                                AppUtils.showAlertDialog(requireContext(), R.string.warning_server_error)
                            } else {
                                AppUtils.showAlertDialog(requireContext(), R.string.warning_network_error)
                            }
                        }
                    } else if (it is SocketTimeoutException) {
                        AppUtils.showAlertDialog(requireContext(), R.string.warning_network_timeout)
                    } else if (it is UnknownHostException) {
                        AppUtils.showAlertDialog(requireContext(), R.string.warning_network_request_failed)
                    } else if (it is ConnectException) {
                        AppUtils.showAlertDialog(requireContext(), R.string.warning_network_timeout)
                    } else {
                        AppUtils.showAlertDialog(requireContext(), R.string.warning_internal_error)
                    }

                },
                onSuccess = {
                    dialog.dismiss()
                    adapter?.setSchedules(it)
                }
            ).add()
    }

    /**
     * Same isActive guard as removal, and on success only the returned schedule is passed to the
     * adapter, not the whole list.
     */
    override fun onScheduleChanged(schedule: ScheduledTaskMoshi) {

        if (viewModel.isActive()) {
            AppUtils.showAlertDialog(requireContext(), R.string.activity_random_try_warning_no_operate_permission)
            return
        }

        loadingDialog?.dismiss()
        val dialog = ProgressDialog.Builder(requireContext()).create()

        viewModel.updateSchedule(schedule)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
            onSuccess = {
                dialog.dismiss()
                adapter?.updateSchedule(it)
            },

            onError = {
                dialog.dismiss()
                adapter?.notifyDataSetChanged()

                if (it is ApiException) {
                    val error = ErrorMapper.map(it)
                    if (error?.code == ApiErrorCode.INVALID_USER_ID ||
                            error?.code == ApiErrorCode.INVALID_REFRESH_TOKEN || error?.code == ApiErrorCode.NO_LOGIN_INFO) {

                        listener.get()?.onBackClicked()

                    } else if (error?.code == ApiErrorCode.FORBIDDEN) {
                        var errorMessage = R.string.warning_device_owner_revoked_access_permission

                        if (viewModel.isActive()) {
                            val device = viewModel.containerRef?.get()?.getDevice()

                            errorMessage = if (device!!.hasExpired()) {
                                R.string.activity_random_try_warning_trial_expired
                            } else {
                                R.string.warning_device_owner_revoked_access_permission
                            }
                        }

                        AppUtils.showAlertDialog(requireContext(), errorMessage,
                                DialogInterface.OnClickListener { i, action -> closeActivity(i, action) })

                    } else if (error?.code == ApiErrorCode.SCHEDULED_TASK_UPDATE_CONFLICT) {
                        AppUtils.showAlertDialog(requireContext(), R.string.fragment_schedule_task_warning_update_confliect)
                    } else if (error?.code == ApiErrorCode.SCHEDULED_TASK_NOT_FOUND) {
                        AppUtils.showAlertDialog(requireContext(), R.string.warning_scheduled_task_not_found)
                    } else {
                        if (error != null && error.statusCode >= 500) {
                            AppUtils.showAlertDialog(requireContext(), R.string.warning_server_error)
                        } else {
                            AppUtils.showAlertDialog(requireContext(), R.string.warning_network_error)
                        }
                    }
                } else if (it is SocketTimeoutException) {
                    AppUtils.showAlertDialog(requireContext(), R.string.warning_network_timeout)
                } else if (it is UnknownHostException) {
                    AppUtils.showAlertDialog(requireContext(), R.string.warning_network_request_failed)
                } else if (it is ConnectException) {
                    AppUtils.showAlertDialog(requireContext(), R.string.warning_network_timeout)
                } else {
                    AppUtils.showAlertDialog(requireContext(), R.string.warning_internal_error)
                }
            }
        ).add()
    }

    /**
     * Selecting a row only forwards the schedule to the activity, and no request is made here.
     */
    override fun onScheduleSelected(schedule: ScheduledTaskMoshi) {
        listener.get()?.onScheduleClicked(schedule)
    }

    /**
     * Acts only when the listener is a ScheduleSweepActivity. For any other activity, or a cleared
     * reference, the dialog button does nothing more than close the dialog.
     */
    private fun closeActivity(i: DialogInterface, action: Int) {
        val interaction = listener.get()
        val activity = if (interaction is ScheduleSweepActivity) interaction else null
        activity?.finishDeviceCenter()
    }

    /**
     * Ties the subscription to this fragment's CompositeDisposable, so onDestroyView cancels it.
     */
    private fun Disposable.add() {
        disposables.add(this)
    }

}
