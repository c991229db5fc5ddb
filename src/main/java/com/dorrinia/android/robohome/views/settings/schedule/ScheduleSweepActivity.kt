/*
 * Hosts the schedule screens for one device in a single fragment container and drives their
 * navigation, toolbar and saving. Starting from the summary list, fragment callbacks replace the
 * container with the edit screen or with pickers for duration, weekdays, map regions or smart
 * sweep rooms, each pushed on the back stack. The toolbar's right button acts on whichever
 * fragment is on top: picker results are written into the presenter's current schedule, which the
 * edit screen and submitSchedule then read. Saving sends an add or update request through the
 * presenter and turns any failure into an alert dialog.
 */
package com.dorrinia.android.robohome.views.settings.schedule

import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import activity.BaseActivity
import app.feedback.AppUtils as DialogHelper
import app.api.ApiErrorCode
import com.dorrinia.android.common_models.moshi.ScheduleInfo
import com.dorrinia.android.common_models.moshi.ScheduleRegionData
import com.dorrinia.android.common_models.moshi.ScheduleRegionInfo
import com.dorrinia.android.common_models.moshi.ScheduledTaskMoshi
import com.dorrinia.android.robohome.views.controls.CenterToolbar
import com.tesla.android.vacuum.goog.R
import app.binding.ScheduleSweepBinding
import app.device.DeviceSessionManager
import app.model.ScheduleMode
import retrofit2.HttpException as ApiException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import app.alexa.ErrorMapper
import app.schedule.ScheduleEditFragment
import app.schedule.ScheduleItemListener
import app.schedule.ScheduleMapFragment
import app.schedule.ScheduleScreenCallbacks
import app.schedule.ScheduleSmartSweepFragment
import app.schedule.ScheduleSumFragment
import app.schedule.SchedulePresenter
import app.schedule.SweepTimeFragment
import app.schedule.WeekdaySelectFragment
import app.ui.ProgressDialog
import app.ui.TitleBarListener
import app.ui.TitleBarPart
import io.reactivex.rxkotlin.subscribeBy

class ScheduleSweepActivity: BaseActivity(), TitleBarListener, ScheduleItemListener, ScheduleScreenCallbacks {
    /**
     * Its right button label is reset on every navigation so that it matches the fragment now on
     * top: Edit or Done on the summary, Save on the edit screen, OK on pickers.
     */
    private var toolbar: CenterToolbar? = null

    /**
     * Progress dialog of the latest save request; each submit dismisses the previous one before
     * building a new one.
     */
    private var loadingDialog: ProgressDialog? = null

    /**
     * Holds the device reference and the schedule being edited; every screen of this activity
     * reads and writes that one schedule object.
     */
    private lateinit var viewModel: SchedulePresenter

    /**
     * Whether the summary list allows selection; flipped by the right button on the summary and
     * reset to false when the edit screen is left.
     */
    private var inEditMode = false

    /**
     * Keeps save subscriptions so that onDestroy can dispose them and their callbacks stop
     * reaching a finished activity.
     */
    private val disposables = io.reactivex.disposables.CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = ScheduleSweepBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Scoped to this activity, so the presenter and its schedule outlive configuration
        // changes.
        viewModel = ViewModelProvider(this).get(SchedulePresenter::class.java)
        val deviceId = intent.getStringExtra("INTENT.INTENT_DEVICE_ID")
        // Without the extra, containerRef keeps its current value; later reads through it use safe
        // calls.
        if (deviceId != null) {
            viewModel.containerRef = DeviceSessionManager.instance.findDeviceRefById(deviceId)
        }

        toolbar = binding.toolbar
        toolbar?.setDelegate(this)
        toolbar?.setRightButtonText(R.string.activity_device_center_button_edit)

        // The summary also goes on the back stack, but goBackOrFinish finishes the activity when
        // the summary is on top instead of popping it.
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.fragment_container, ScheduleSumFragment())
            addToBackStack("sum")
        }.commit()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Release runs before the pending requests are disposed.
        viewModel.release()
        disposables.clear()
    }

    override fun onBackPressed() {
        goBackOrFinish()
    }

    /**
     * Shared by the system back key, the toolbar back button and the success and picker paths.
     * Popping a picker returns to the edit screen, so the label goes back to Save; popping the
     * edit screen returns to the summary.
     */
    private fun goBackOrFinish() {
        // The last fragment in the manager's list is treated as the visible one; with none, the
        // else branch finishes the activity.
        val fragment = supportFragmentManager.fragments.lastOrNull()
        when (fragment) {
            is ScheduleEditFragment -> {
                supportFragmentManager.popBackStack()
                // The summary's list comes back without selection, so edit mode starts over.
                inEditMode = false
                toolbar?.setRightButtonText(R.string.activity_device_center_button_edit)
            }
            is SweepTimeFragment -> {
                supportFragmentManager.popBackStack()
                toolbar?.setRightButtonText(R.string.activity_device_button_save)
            }
            is WeekdaySelectFragment -> {
                supportFragmentManager.popBackStack()
                toolbar?.setRightButtonText(R.string.activity_device_button_save)
            }
            is ScheduleMapFragment -> {
                supportFragmentManager.popBackStack()
                toolbar?.setRightButtonText(R.string.activity_device_button_save)
            }
            is ScheduleSmartSweepFragment -> {
                supportFragmentManager.popBackStack()
                toolbar?.setRightButtonText(R.string.activity_device_button_save)
            }
            else -> {
                finish()
            }
        }
    }

    /**
     * The right button means something different for each top fragment: toggle selection, save, or
     * accept a picker's value.
     */
    override fun onTitleBarAction(element: TitleBarPart) {
        if (element == TitleBarPart.BACK) {
            goBackOrFinish()
        } else if (element == TitleBarPart.RIGHT_TEXT) {
            val c = supportFragmentManager.fragments.lastOrNull() ?: return
            when (c) {
                is ScheduleSumFragment -> {
                    // From false, the first press turns selection on and shows Done; the next
                    // press turns it off and shows Edit again.
                    inEditMode = !inEditMode
                    c.setSelectionEnabled(inEditMode)
                    toolbar?.setRightButtonText(
                        if (inEditMode) R.string.activity_device_center_button_done
                        else R.string.activity_device_center_button_edit
                    )
                }
                is ScheduleEditFragment -> {
                    // Compared with false, so a null schedule or a null result skips this check
                    // and goes on.
                    if (viewModel.schedule?.isUpcoming() == false) {
                        DialogHelper.showAlertDialog(this, R.string.fragment_schedule_task_warning_invalid_schedule_time)
                        return
                    }
                    // Region and smart tasks first let the edit fragment prepare their data; a
                    // true result shows a warning and submission then happens only from the
                    // dialog's button callback.
                    val save: () -> Unit = {
                        if (viewModel.schedule?.task == ScheduleMode.REGION.value) {
                            if (c.prepareRegionSchedule()) {
                                DialogHelper.showAlertDialog(
                                    this,
                                    R.string.fragment_schedule_task_warning_no_region_selected
                                ) { _, _ -> submitSchedule() }
                            } else {
                                submitSchedule()
                            }
                        } else if (viewModel.schedule?.task == ScheduleMode.SMART.value) {
                            if (c.prepareSmartSweepSchedule()) {
                                DialogHelper.showAlertDialog(
                                    this,
                                    R.string.fragment_schedule_task_text_not_choose_smart_sweep_warnning
                                ) { _, _ -> submitSchedule() }
                            } else {
                                submitSchedule()
                            }
                        } else {
                            submitSchedule()
                        }
                    }
                    // A conflict asks for confirmation: OK runs save, Cancel does nothing and
                    // stays on the edit screen.
                    if (viewModel.hasConflict()) {
                        DialogHelper.showOkCancelDialog(
                            this,
                            R.string.fragment_schedule_task_warning_got_schedule_in_an_hour,
                            { _, _ -> save() },
                            { _, _ -> })
                    } else {
                        save()
                    }
                }
                is SweepTimeFragment -> {
                    // A null limit keeps the old duration, yet the picker is still closed.
                    c.getSelectedLimit()?.let {
                        viewModel.schedule?.maxDurationMinutes = it.minutes
                    }
                    goBackOrFinish()
                }
                is WeekdaySelectFragment -> {
                    viewModel.schedule?.repeat = c.getSelectedDays()
                    goBackOrFinish()
                }
                is ScheduleMapFragment -> {
                    // regions without an id are left out
                    val regionData = c.getPendingSweepRegions()?.map { region ->
                        region.id?.let { ScheduleRegionData(it.toInt(), region.count) }
                    }?.filterNotNull()
                    // For example, three pending regions where one has no id give a list of two
                    // entries, and the task becomes REGION.
                    if (regionData != null && regionData.size > 0) {
                        viewModel.schedule?.task = ScheduleMode.REGION.value
                        viewModel.schedule?.setScheduleInfo(ScheduleInfo(ScheduleRegionInfo(regionData)))
                        goBackOrFinish()
                    } else {
                        // When nothing usable was picked, confirming the warning falls back to a
                        // SWEEP task but still stores the region info built from the list.
                        DialogHelper.showAlertDialog(
                            this,
                            R.string.fragment_schedule_task_warning_no_region_selected
                        ) { _, _ ->
                            viewModel.schedule?.task = ScheduleMode.SWEEP.value
                            viewModel.schedule?.setScheduleInfo(ScheduleInfo(ScheduleRegionInfo(regionData)))
                            goBackOrFinish()
                        }
                    }
                }
                is ScheduleSmartSweepFragment -> {
                    val smartSweep = c.scheduleSmartSweepInfo
                    // If the fragment gives no info or no room list, nothing happens and the
                    // picker stays open.
                    smartSweep?.smartSweep?.rooms?.let { rooms ->
                        val hasAvailable = rooms.count {
                            it.count > 0
                        } > 0
                        if (hasAvailable) {
                            viewModel.schedule?.task = ScheduleMode.SMART.value
                            viewModel.schedule?.setSmartSweepInfo(smartSweep)
                            goBackOrFinish()
                        } else {
                            // Confirming the warning switches the task to SWEEP while keeping the
                            // chosen smart sweep info.
                            DialogHelper.showAlertDialog(
                                this,
                                R.string.fragment_schedule_task_text_not_choose_smart_sweep_warnning
                            ) { _, _ ->
                                viewModel.schedule?.task = ScheduleMode.SWEEP.value
                                viewModel.schedule?.setSmartSweepInfo(smartSweep)
                                goBackOrFinish()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Closes the top screen the same way the back button does.
     */
    override fun onSaveClicked() {
        goBackOrFinish()
    }

    /**
     * Sends the presenter's current schedule; on success the edit screen is popped, on failure an
     * alert explains why and the user stays on the edit screen.
     */
    private fun submitSchedule() {
        // Stops with a permission warning when the presenter reports active before any request is
        // made.
        if (viewModel.isActive()) {
            DialogHelper.showAlertDialog(this, R.string.activity_random_try_warning_no_operate_permission)
            return
        }
        val schedule = viewModel.schedule
        if (schedule === null) {
            // Without a schedule there is nothing to send; confirming the alert leaves the current
            // screen.
            DialogHelper.showAlertDialog(this, R.string.warning_internal_error) { _, _ -> goBackOrFinish() }
            return
        }
        // Every saved schedule is sent enabled, whatever its previous state.
        schedule.enabled = true
        loadingDialog?.dismiss()
        // Built only after both checks pass, and dismissed in both subscription callbacks.
        val dialog = ProgressDialog.Builder(this).create()
        loadingDialog = dialog

        // a schedule that already has an id is updated, otherwise it is created
        val request = if (schedule.taskId != null) {
            viewModel.updateSchedule(schedule)
        } else {
            viewModel.addSchedule(schedule)
        }
        // Results are observed on the main thread because both callbacks touch dialogs and
        // fragments.
        val disposable = request.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeBy(
            {
                dialog.dismiss()
                if (it is ApiException) {
                    // The mapper may return null; then every code comparison fails and the else
                    // branch shows the network error.
                    val error = ErrorMapper.map(it)
                    // These three codes all lead to onBackClicked, which shows the login expired
                    // warning.
                    if (error?.code == ApiErrorCode.INVALID_USER_ID
                            || error?.code == ApiErrorCode.INVALID_REFRESH_TOKEN
                            || error?.code == ApiErrorCode.NO_LOGIN_INFO) {
                        onBackClicked()
                    } else {
                        when (error?.code) {
                            ApiErrorCode.FORBIDDEN -> {
                                // The presenter is asked again when the error arrives; only then
                                // can a trial device get the trial expired message, otherwise the
                                // revoked access one is shown.
                                val labelId = if (viewModel.isActive()) {
                                    val dev = viewModel.containerRef?.get()?.device
                                    if (dev!!.isTrial == true) {
                                        R.string.activity_random_try_warning_trial_expired
                                    } else {
                                        R.string.warning_device_owner_revoked_access_permission
                                    }
                                } else {
                                    R.string.warning_device_owner_revoked_access_permission
                                }
                                // Confirming leaves the device center through finishDeviceCenter.
                                DialogHelper.showAlertDialog(this, labelId) { _, _ -> finishDeviceCenter() }
                            }
                            ApiErrorCode.SCHEDULED_TASK_UPDATE_CONFLICT -> {
                                DialogHelper.showAlertDialog(
                                    this,
                                    R.string.fragment_schedule_task_warning_update_confliect
                                )
                            }
                            ApiErrorCode.SCHEDULED_TASK_NOT_FOUND -> {
                                DialogHelper.showAlertDialog(
                                    this,
                                    R.string.warning_scheduled_task_not_found
                                )
                            }
                            else -> {
                                // Unmatched codes are split by HTTP status: 404 shows the network
                                // error, while 503 shows the server error.
                                if (error == null || error.statusCode < 500) {
                                    DialogHelper.showAlertDialog(
                                        this,
                                        R.string.warning_network_error
                                    )
                                } else {
                                    DialogHelper.showAlertDialog(
                                        this,
                                        R.string.warning_server_error
                                    )
                                }
                            }
                        }
                    }
                } else if (it is SocketTimeoutException) {
                    // Timeouts and refused connections share the timeout message; an unknown host
                    // gets its own message.
                    DialogHelper.showAlertDialog(
                        this,
                        R.string.warning_network_timeout
                    )
                } else if (it is UnknownHostException) {
                    DialogHelper.showAlertDialog(
                        this,
                        R.string.warning_network_request_failed
                    )
                } else if (it is ConnectException) {
                    DialogHelper.showAlertDialog(
                        this,
                        R.string.warning_network_timeout
                    )
                } else {
                    // Any other failure type gets the internal error message.
                    DialogHelper.showAlertDialog(
                        this,
                        R.string.warning_internal_error
                    )
                }
            },
            {
                // Success pops the edit screen, which also returns the toolbar to Edit.
                dialog.dismiss()
                goBackOrFinish()
            }
        )
        disposables.add(disposable)
    }

    override fun onCancelClicked() {
        // go map picker
        supportFragmentManager.beginTransaction().apply {
            // The same enter and exit animations are passed for popping, so going back slides the
            // same way.
            setCustomAnimations(
                R.anim.fragment_from_right,
                R.anim.fragment_leave_to_right,
                R.anim.fragment_from_right,
                R.anim.fragment_leave_to_right
            )
            // The map picker's regions are read back when the right button is pressed in
            // onTitleBarAction.
            replace(R.id.fragment_container, ScheduleMapFragment())
            addToBackStack("region")
        }.commit()
        // Every picker shows OK; popping back to the edit screen restores Save.
        toolbar?.setRightButtonText(android.R.string.ok)
    }

    override fun onAddClicked() {
        // go settings of days
        supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(
                R.anim.fragment_from_right,
                R.anim.fragment_leave_to_right,
                R.anim.fragment_from_right,
                R.anim.fragment_leave_to_right
            )
            // The chosen days become the schedule's repeat value when OK is pressed.
            replace(R.id.fragment_container, WeekdaySelectFragment())
            addToBackStack("repeat")
        }.commit()
        toolbar?.setRightButtonText(android.R.string.ok)
    }

    /**
     * Opens the duration picker, whose limit is stored in minutes on OK.
     */
    override fun onRefreshRequested() {
        supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(
                R.anim.fragment_from_right,
                R.anim.fragment_leave_to_right,
                R.anim.fragment_from_right,
                R.anim.fragment_leave_to_right
            )
            replace(R.id.fragment_container, SweepTimeFragment())
            addToBackStack("duration")
        }.commit()
        toolbar?.setRightButtonText(android.R.string.ok)
    }

    /**
     * Opens the edit screen for the tapped schedule.
     */
    override fun onScheduleClicked(schedule: ScheduledTaskMoshi) {
        // The schedule's smart sweep info is parsed into the device store first, only when a
        // container reference with a store exists.
        viewModel.containerRef?.get()?.deviceStore?.apply {
            val smartSweepInfo = schedule.parseScheduleSmartSweepInfo()
            smartSweepData = smartSweepInfo
        }
        // The edit screen and all pickers work on this object, so it must be set before the edit
        // fragment is shown.
        viewModel.schedule = schedule
        supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(
                R.anim.fragment_from_right,
                R.anim.fragment_leave_to_right,
                R.anim.fragment_from_right,
                R.anim.fragment_leave_to_right
            )
            replace(R.id.fragment_container, ScheduleEditFragment())
            addToBackStack("setting")
        }.commit()
        toolbar?.setRightButtonText(R.string.activity_device_button_save)
    }

    /**
     * Opens the smart sweep room picker; its rooms are checked on OK.
     */
    override fun onDeleteClicked() {
        supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(
                R.anim.fragment_from_right,
                R.anim.fragment_leave_to_right,
                R.anim.fragment_from_right,
                R.anim.fragment_leave_to_right
            )
            replace(R.id.fragment_container, ScheduleSmartSweepFragment())
            addToBackStack("region")
        }.commit()
        toolbar?.setRightButtonText(android.R.string.ok)
    }

    /**
     * Reached from the save path when the error code points to missing or invalid login data.
     */
    override fun onBackClicked() {
        showLoginExpiredWarning()
    }
}
