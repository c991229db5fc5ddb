/*
 * Shows and edits a device's time-limited share settings (permission, user limit, daily start and
 * end time, and expiry interval), all held in an activity-scoped LanteToViewModel. onCreateView
 * fills the labels from the view model when it holds authorities, and otherwise shows the empty
 * view with default labels. Tapping a row opens a bottom sheet or time picker, whose choice is
 * written to the view model and mirrored into the label. deleteTrialDevice calls unbindDevice; on
 * success saveTrialConfig sends updateTrialConfig, then fetchTrialConfig runs and the host gets
 * onShareConfigSaved. stopLanteTo calls unbindDeviceAndReset and, on success, returns the screen
 * to its empty look, while every subscription sits in disposables until the view is destroyed.
 */
package app.lanteto

import android.app.TimePickerDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.api.ApiError
import app.api.ApiErrorCode
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.dorrinia.android.common_models.moshi.TrialAuthority
import com.dorrinia.android.common_models.moshi.TrialDeviceConfigMoshi
import com.tesla.android.vacuum.goog.R
import app.binding.FragmentLanteToBinding
import app.alexa.ErrorMapper
import app.logging.Logger
import okhttp3.ResponseBody
import app.feedback.AppUtils
import retrofit2.HttpException
import java.net.ConnectException
import java.net.SocketTimeoutException

/**
 * Acts as its own click listener: every clickable row and the exit button route to onClick, which
 * tells them apart by view id.
 */
class LanteToFragment : Fragment(), View.OnClickListener {

    /**
     * Obtained from the activity's ViewModelProvider, so any other fragment of the same activity
     * that asks for LanteToViewModel gets the same instance, and it outlives this fragment's view
     * being recreated.
     */
    private lateinit var viewModel: LanteToViewModel
    /**
     * Assigned in onAttach and used only by success and error callbacks, to report a saved config
     * and to change the toolbar title.
     */
    private lateinit var iLanteToInteraction: ILanteToInteraction
    /**
     * View references stay null until onCreateView binds them, so every ?. call on them before
     * that does nothing.
     */
    private var permissionText : TextView? = null
    private var userLimitText : TextView? = null
    private var allowTimeText : TextView? = null
    private var startTimeText : TextView? = null
    private var endTimeText: TextView? = null
    private var exitShareButton: Button? = null
    private var emptyView: TextView? = null
    private var contentView: ConstraintLayout? = null

    private var authorityLayout: ConstraintLayout? = null
    private var userLimitLayout: ConstraintLayout? = null
    private var startTimeLayout: ConstraintLayout? = null
    private var endTimeLayout: ConstraintLayout? = null
    private var allowTimeLayout: ConstraintLayout? = null

    /**
     * Collects every request subscription started here so that onDestroyView can cancel any still
     * in flight.
     */
    private val disposables: io.reactivex.disposables.CompositeDisposable = io.reactivex.disposables.CompositeDisposable()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The host activity must implement ILanteToInteraction. Any other host makes
            // attach fail with a RuntimeException.
            iLanteToInteraction = requireActivity() as ILanteToInteraction
        } catch (e: ClassCastException) {
            throw RuntimeException("type conversion failed")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity()).get(LanteToViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated with attachToParent false, because the fragment manager adds the returned root
        // to container itself.
        val binding: FragmentLanteToBinding = FragmentLanteToBinding.inflate(inflater, container, false)

        contentView = binding.contentView
        permissionText = binding.permissionText
        userLimitText = binding.userLimitText
        allowTimeText = binding.allowTimeText
        startTimeText = binding.startTimeText
        endTimeText = binding.endTimeText
        exitShareButton = binding.exitShareButton
        emptyView = binding.emptyView
        authorityLayout = binding.authorityLayout
        userLimitLayout = binding.userLimitLayout
        startTimeLayout = binding.startTimeLayout
        endTimeLayout = binding.endTimeLayout
        allowTimeLayout = binding.allowTimeLayout

        authorityLayout?.setOnClickListener(this)
        userLimitLayout?.setOnClickListener(this)
        startTimeLayout?.setOnClickListener(this)
        endTimeLayout?.setOnClickListener(this)
        allowTimeLayout?.setOnClickListener(this)
        exitShareButton?.setOnClickListener(this)

        // A non-empty authority list means a share is set up. setEmptyState(true) shows the
        // content view and hides the empty view.
        if (viewModel.getAuthorities().isNotEmpty()) {
            setEmptyState(true)
            // Start and end labels take getStartTime and getEndTime as given; unlike the pickers,
            // they are not passed through formatTime.
            startTimeText?.setText(viewModel.getStartTime())
            endTimeText?.setText(viewModel.getEndTime())
            // Only the first authority picks the permission label. A first entry that is neither
            // VIEW nor OPERATE leaves the label as inflated.
            if (viewModel.getAuthorities()[0] == TrialAuthority.VIEW) {
                permissionText?.setText(resources.getString(R.string.fragment_device_share_text_radnom_share_permission_view_only))
            } else if (viewModel.getAuthorities()[0] == TrialAuthority.OPERATE) {
                permissionText?.setText(resources.getString(R.string.fragment_device_share_text_random_share_permission_operate_permitted))
            }

            // The user-limit value is read with getSnoozeMinutes, and only 1, 3, 5 and 10 have
            // labels. Any other value, such as 2, leaves the text as inflated.
            when (viewModel.getSnoozeMinutes()) {
                1 -> userLimitText?.setText(resources.getString(R.string.random_share_user_limit_one))
                3 -> userLimitText?.setText(resources.getString(R.string.random_share_user_limit_three))
                5 -> userLimitText?.setText(resources.getString(R.string.random_share_user_limit_five))
                10 -> userLimitText?.setText(resources.getString(R.string.random_share_user_limit_ten))
            }

            // Only 15, 30 and 60 map to labels. A value of 45, for example, matches no branch, and
            // the text keeps its inflated value.
            when (viewModel.getIntervalMinutes()) {
                15 -> allowTimeText?.setText(resources.getString(R.string.random_share_allow_time_fifteen))
                30 -> allowTimeText?.setText(resources.getString(R.string.random_share_allow_time_thirty))
                60 -> allowTimeText?.setText(resources.getString(R.string.random_share_allow_time_one_hour))
            }
        } else {
            // With no authorities, the empty view is shown and the hidden content gets the same
            // defaults used after a share is stopped.
            setEmptyState(false)
            resetViews()
        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancel pending requests
        if (!disposables.isDisposed) {
            // clear, unlike dispose, keeps the container usable, so subscriptions added after a
            // new view is created are still tracked. isDisposed stays false because dispose is
            // never called on it here.
            disposables.clear()
        }
    }

    /**
     * true shows the content view and hides the empty view, false does the reverse, and views not
     * yet bound are skipped.
     */
    fun setEmptyState(isOn: Boolean) {
        if (isOn) {
            contentView?.visibility = View.VISIBLE
            emptyView?.visibility = View.GONE
        } else {
            emptyView?.visibility = View.VISIBLE
            contentView?.visibility = View.GONE
        }
    }

    /**
     * Writes labels only. Nothing here changes the view model's stored values.
     */
    fun resetViews() {
        startTimeText?.setText("09:00")
        endTimeText?.setText("16:00")
        permissionText?.setText(resources.getString(R.string.fragment_device_share_text_random_share_permission_operate_permitted))
        userLimitText?.setText(resources.getString(R.string.random_share_user_limit_five))
        allowTimeText?.setText(resources.getString(R.string.random_share_allow_time_thirty))
    }

    /**
     * A null view is ignored, and ids matching no branch do nothing. The time pickers open at the
     * hour and minute the view model currently holds.
     */
    override fun onClick(v: View?) {
        if (v == null) {
            return
        }

        when (v.id) {
            R.id.fragment_random_share_authority_constraint ->  {
                showAuthorityDialog()
            }

            R.id.fragment_random_share_user_limit_constraint ->  {
                showUserLimitDialog()
            }

            R.id.fragment_random_share_start_time_constraint ->  {
                showStartTimePicker(viewModel.startHour, viewModel.startMinute)
            }

            R.id.fragment_random_share_end_time_constraint ->  {
                showEndTimePicker(viewModel.endHour, viewModel.endMinute)
            }

            R.id.fragment_random_share_allow_time_constraint ->  {
                showAllowTimeDialog()
            }

            R.id.random_share_exit_share_btn ->  {
                stopLanteTo()
            }

        }
    }

    /**
     * A fresh bottom sheet is built on every tap, and setCancelable(true) lets back or an outside
     * tap close it with no change. Each option dismisses the sheet, stores the authority in the
     * view model and updates the label.
     */
    private fun showAuthorityDialog() {
        // Inflated without a parent; setContentView below attaches the view to the sheet.
        val view: View = layoutInflater.inflate(R.layout.dialog_random_share_authority, null)

        val bottomSheetDialog = BottomSheetDialog(requireContext())
        bottomSheetDialog.setCancelable(true)

        bottomSheetDialog.setContentView(view)

        // The !! makes a layout missing either id fail with NullPointerException while the sheet
        // is being built.
        val allowSweep = view.findViewById<TextView>(R.id.random_share_authority_allow_sweep)!!
        val viewOnly = view.findViewById<TextView>(R.id.random_share_authority_view_only)!!

        allowSweep.setOnClickListener {
            bottomSheetDialog.dismiss()
            viewModel.setAuthority(TrialAuthority.OPERATE)
            permissionText?.setText(resources.getString(R.string.fragment_device_share_text_random_share_permission_operate_permitted))
        }

        viewOnly.setOnClickListener {
            bottomSheetDialog.dismiss()
            viewModel.setAuthority(TrialAuthority.VIEW)
            permissionText?.setText(resources.getString(R.string.fragment_device_share_text_radnom_share_permission_view_only))
        }

        bottomSheetDialog.show()
    }

    /**
     * Same pattern as showAuthorityDialog. The chosen count is stored through setSnoozeMinutes,
     * and saveTrialConfig later sends it as maxTrialUsers.
     */
    private fun showUserLimitDialog() {
        val view: View = layoutInflater.inflate(R.layout.dialog_random_share_user_limit, null)

        val bottomSheetDialog = BottomSheetDialog(requireContext())
        bottomSheetDialog.setCancelable(true)
        bottomSheetDialog.setContentView(view)

        val one = view.findViewById<TextView>(R.id.random_share_user_limit_one)!!
        val three = view.findViewById<TextView>(R.id.random_share_user_limit_three)!!
        val five = view.findViewById<TextView>(R.id.random_share_user_limit_five)!!
        val ten = view.findViewById<TextView>(R.id.random_share_user_limit_ten)!!

        one.setOnClickListener {
            bottomSheetDialog.dismiss()
            viewModel.setSnoozeMinutes(1)
            userLimitText?.setText(resources.getString(R.string.random_share_user_limit_one))
        }

        three.setOnClickListener {
            bottomSheetDialog.dismiss()
            viewModel.setSnoozeMinutes(3)
            userLimitText?.setText(resources.getString(R.string.random_share_user_limit_three))
        }

        five.setOnClickListener {
            bottomSheetDialog.dismiss()
            viewModel.setSnoozeMinutes(5)
            userLimitText?.setText(resources.getString(R.string.random_share_user_limit_five))
        }

        ten.setOnClickListener {
            bottomSheetDialog.dismiss()
            viewModel.setSnoozeMinutes( 10)
            userLimitText?.setText(resources.getString(R.string.random_share_user_limit_ten))
        }

        bottomSheetDialog.show()
    }

    /**
     * Opens a picker in 24-hour mode (last argument true) at the given hour and minute.
     */
    private fun showStartTimePicker(hour : Int, minute: Int) {
        // The lambda's minute shadows the parameter. The stored string is not zero-padded, so
        // picking 09:05 stores "9:5", while the label shows whatever formatTime(9, 5) returns.
        val onTimeSetListener: TimePickerDialog.OnTimeSetListener = TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
            viewModel.setStartTime("$hourOfDay:$minute")
            startTimeText?.setText(viewModel.formatTime(hourOfDay, minute))
        }
        val timePickerDialog =
            TimePickerDialog(requireContext(), onTimeSetListener, hour, minute, true)
        timePickerDialog.show()
    }

    /**
     * Mirror of showStartTimePicker for the end time, with the same unpadded stored string.
     */
    private fun showEndTimePicker(hour : Int, minute: Int) {
        val onTimeSetListener: TimePickerDialog.OnTimeSetListener = TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
            viewModel.setEndTime("$hourOfDay:$minute")
            endTimeText?.setText(viewModel.formatTime(hourOfDay, minute))
        }
        val timePickerDialog =
            TimePickerDialog(requireContext(), onTimeSetListener, hour, minute, true)
        timePickerDialog.show()
    }

    /**
     * Choices are 15, 30 and 60. Each is stored through setIntervalMinutes, and saveTrialConfig
     * sends it as expirationInMinutes.
     */
    private fun showAllowTimeDialog() {
        val view: View = layoutInflater.inflate(R.layout.dialog_random_share_allow_time, null)

        val bottomSheetDialog = BottomSheetDialog(requireContext())
        bottomSheetDialog.setCancelable(true)
        bottomSheetDialog.setContentView(view)

        val fifteen = view.findViewById<TextView>(R.id.random_share_authority_allow_time_fifteen)!!
        val thirty = view.findViewById<TextView>(R.id.random_share_allow_time_thirty)!!
        val oneHour = view.findViewById<TextView>(R.id.random_share_allow_time_one_hour)!!

        fifteen.setOnClickListener {
            bottomSheetDialog.dismiss()
            viewModel.setIntervalMinutes(15)
            allowTimeText?.setText(resources.getString(R.string.random_share_allow_time_fifteen))
        }

        thirty.setOnClickListener {
            bottomSheetDialog.dismiss()
            viewModel.setIntervalMinutes(30)
            allowTimeText?.setText(resources.getString(R.string.random_share_allow_time_thirty))
        }

        oneHour.setOnClickListener {
            bottomSheetDialog.dismiss()
            viewModel.setIntervalMinutes(60)
            allowTimeText?.setText(resources.getString(R.string.random_share_allow_time_one_hour))
        }

        bottomSheetDialog.show()
    }

    /**
     * Does nothing unless the view model holds a config and at least one authority. The device id
     * is taken with !!, so a null device or id throws before any request starts. Results are
     * observed on the main thread because both callbacks touch views and dialogs.
     */
    private fun stopLanteTo() {
        if (viewModel.getConfig() != null && viewModel.getAuthorities().isNotEmpty()) {
            disposables.add(
                viewModel.unbindDeviceAndReset(viewModel.getDevice()?.deviceId!!)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(
                        { responseBody -> onStopShareSuccess(this, responseBody) },
                        { error -> onStopShareError(this, error) }
                    )
            )
        }
    }

    /**
     * Second step of the chain started by deleteTrialDevice, run from onDeleteTrialDeviceSuccess.
     * Being public, it can also be called on its own.
     */
    fun saveTrialConfig() {
        val config = TrialDeviceConfigMoshi()
        val authorities: ArrayList<TrialAuthority> = ArrayList()

        // Default to operate permission when none is pending
        if (viewModel.getPendingAuthorities().isNotEmpty()) {
            config.authorities = viewModel.getPendingAuthorities()
        } else {
            // The local list is used only in this branch, so the default sent is a one-item list
            // holding OPERATE.
            authorities.add(TrialAuthority.OPERATE)
            config.authorities = authorities
        }

        // Start and end go out as the view model's startMinutes and endMinutes, not as the label
        // text.
        config.startMinuteOfDay = viewModel.startMinutes
        config.endMinuteOfDay = viewModel.endMinutes
        config.expirationInMinutes = viewModel.getIntervalMinutes()
        // The user-limit choice, stored via setSnoozeMinutes, fills maxTrialUsers; picking the
        // "five" option sends 5.
        config.maxTrialUsers = viewModel.getSnoozeMinutes()
        // On success the config is fetched again and the host is told; on failure,
        // onSetTrialDeviceError picks an alert by error type.
        disposables.add(
            viewModel.updateTrialConfig(viewModel.getDevice()?.deviceId!!, config)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                    { responseBody -> onSetTrialDeviceSuccess(this, responseBody) },
                    { error -> onSetTrialDeviceError(this, error) }
                )
        )
    }

    /**
     * Contract the host activity must meet, enforced in onAttach. onShareConfigSaved follows a
     * save plus re-fetch, and setToolbarTitle follows a stopped share or a BAD_REQUEST on delete.
     */
    interface ILanteToInteraction {
        fun onShareConfigSaved()
        fun setToolbarTitle(toolbarTitle: String)
    }

    /**
     * Only logs: no alert is shown and the host is not told, so a failed fetch after a successful
     * save gives the user no sign.
     */
    private fun onTrialConfigError(error: Throwable) {
        Logger.error("get user trial device failed" + error.message)
    }

    /**
     * Runs only after both the upload and the follow-up fetch succeed, and its sole effect is
     * notifying the host through onShareConfigSaved.
     */
    private fun onTrialConfigLoaded(
        fragment: LanteToFragment,
        trialDeviceConfig: TrialDeviceConfigMoshi
    ) {
        fragment.iLanteToInteraction.onShareConfigSaved()
    }

    /**
     * Socket timeouts and connect failures both show the timeout message. An HttpException whose mapped
     * ApiError is null, or has an unlisted code, falls through to the generic network error.
     */
    private fun onSetTrialDeviceError(fragment: LanteToFragment, error: Throwable) {
        Logger.error("set trial device failed")
        // Checked in order: timeout, then HTTP, then connect failure, and anything else counts as
        // an internal error.
        if(error is SocketTimeoutException){
            AppUtils.showAlertDialog(fragment.requireContext(), R.string.warning_network_timeout)
        } else if (error is HttpException) {
            val apiError: ApiError? = ErrorMapper.toApiError(error)
            if (apiError?.code == ApiErrorCode.SERVER_INTERNAL_ERROR
                || apiError?.code == ApiErrorCode.SERVER_NOT_IMPLEMENTED
                || apiError?.code == ApiErrorCode.SERVER_BAD_GETAWAY) {
                AppUtils.showAlertDialog(fragment.requireContext(), R.string.warning_server_error)
            } else if (apiError?.code == ApiErrorCode.INVALID_REFRESH_TOKEN
                || apiError?.code == ApiErrorCode.INVALID_USER_ID
                || apiError?.code == ApiErrorCode.NO_LOGIN_INFO) {
                AppUtils.showAlertDialog(fragment.requireContext(), R.string.warning_failed_to_connect_the_server)
            } else {
                AppUtils.showAlertDialog(fragment.requireContext(), R.string.warning_network_error)
            }
        } else if(error is ConnectException){
            AppUtils.showAlertDialog(fragment.requireContext(), R.string.warning_network_timeout)
        } else {
            AppUtils.showAlertDialog(fragment.requireContext(), R.string.warning_internal_error)
        }
    }

    /**
     * A successful upload starts a fetch of the config for the same device, again forcing the
     * device id with !!. Its results go to onTrialConfigLoaded or onTrialConfigError.
     */
    private fun onSetTrialDeviceSuccess(
        fragment: LanteToFragment,
        responseBody: ResponseBody
    ) {
        Logger.info("set trial device success")

        disposables.add(fragment.viewModel.fetchTrialConfig(fragment.viewModel.getDevice()?.deviceId!!)
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(
                {
                        trialDeviceConfig: TrialDeviceConfigMoshi -> onTrialConfigLoaded(
                    fragment,
                    trialDeviceConfig
                )
                },
                {
                        error: Throwable -> onTrialConfigError(
                    error
                )
                }
            )
        )
    }

    /**
     * Same mapping as onSetTrialDeviceError, plus BAD_REQUEST. That case switches to the empty
     * view without an alert and without resetting labels or the toolbar title.
     */
    private fun onStopShareError(fragment: LanteToFragment, error: Throwable) {
        Logger.error("delete trial device failed")
        if(error is SocketTimeoutException) {
            AppUtils.showAlertDialog(fragment.requireContext(), R.string.warning_network_timeout)
        } else if (error is HttpException) {
            val apiError: ApiError? = ErrorMapper.toApiError(error)
            if (apiError?.code == ApiErrorCode.SERVER_INTERNAL_ERROR
                || apiError?.code == ApiErrorCode.SERVER_NOT_IMPLEMENTED
                || apiError?.code == ApiErrorCode.SERVER_BAD_GETAWAY) {
                AppUtils.showAlertDialog(fragment.requireContext(), R.string.warning_server_error)
            } else if ((apiError?.code == ApiErrorCode.INVALID_REFRESH_TOKEN)
                || (apiError?.code == ApiErrorCode.INVALID_USER_ID)
                || apiError?.code == ApiErrorCode.NO_LOGIN_INFO) {
                AppUtils.showAlertDialog(fragment.requireContext(), R.string.warning_failed_to_connect_the_server)
            } else if (apiError?.code == ApiErrorCode.BAD_REQUEST) {
                setEmptyState(false)
            } else {
                AppUtils.showAlertDialog(fragment.requireContext(), R.string.warning_network_error)
            }
        } else if(error is ConnectException){
            AppUtils.showAlertDialog(fragment.requireContext(), R.string.warning_network_timeout)
        } else {
            AppUtils.showAlertDialog(fragment.requireContext(), R.string.warning_internal_error)
        }
    }

    /**
     * Returns the screen to its unconfigured look: empty view shown, default labels written, and
     * the host's toolbar title set to the share title.
     */
    private fun onStopShareSuccess(
        fragment: LanteToFragment,
        responseBody: ResponseBody
    ) {
        Logger.info("delete trial device success")
        setEmptyState(false)
        resetViews()

        fragment.iLanteToInteraction.setToolbarTitle(fragment.resources.getString(R.string.fragment_random_share_toolbar_share))
    }

    /**
     * Differs from onStopShareError only for BAD_REQUEST, where it also sets the toolbar title.
     * Any failure here ends the chain, so saveTrialConfig does not run.
     */
    private fun onDeleteTrialDeviceError(fragment: LanteToFragment, error: Throwable) {
        Logger.error("delete trial device failed")
        if (error is SocketTimeoutException) {
            AppUtils.showAlertDialog(fragment.requireContext(), R.string.warning_network_timeout)
        } else if (error is HttpException) {
            val apiError: ApiError? = ErrorMapper.toApiError(error)
            if (apiError?.code == ApiErrorCode.SERVER_INTERNAL_ERROR
                || apiError?.code == ApiErrorCode.SERVER_NOT_IMPLEMENTED
                || apiError?.code == ApiErrorCode.SERVER_BAD_GETAWAY) {
                AppUtils.showAlertDialog(fragment.requireContext(), R.string.warning_server_error)
            } else if (apiError?.code == ApiErrorCode.INVALID_REFRESH_TOKEN
                || apiError?.code == ApiErrorCode.INVALID_USER_ID
                || apiError?.code == ApiErrorCode.NO_LOGIN_INFO) {
                AppUtils.showAlertDialog(fragment.requireContext(), R.string.warning_failed_to_connect_the_server)
            } else if (apiError?.code == ApiErrorCode.BAD_REQUEST) {
                setEmptyState(false)
                fragment.iLanteToInteraction.setToolbarTitle(fragment.resources.getString(R.string.fragment_random_share_toolbar_share))
            } else {
                AppUtils.showAlertDialog(fragment.requireContext(), R.string.warning_network_error)
            }
        } else if(error is ConnectException){
            AppUtils.showAlertDialog(fragment.requireContext(), R.string.warning_network_timeout)
        } else {
            AppUtils.showAlertDialog(fragment.requireContext(), R.string.warning_internal_error)
        }
    }

    /**
     * First step of the save chain: calls unbindDevice, and on success runs saveTrialConfig. A
     * null device or deviceId makes !! throw before any request is made.
     */
    fun deleteTrialDevice() {
        disposables.add(
            viewModel.unbindDevice(viewModel.getDevice()?.deviceId!!)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                    { responseBody -> onDeleteTrialDeviceSuccess(this, responseBody) },
                    { error -> onDeleteTrialDeviceError(this, error) }
                )
        )
    }

    /**
     * Any successful response, whatever its body, moves straight on to saving the new config.
     */
    private fun onDeleteTrialDeviceSuccess(
        fragment: LanteToFragment,
        responseBody: ResponseBody
    ) {
        Logger.info("delete trial device success")
        fragment.saveTrialConfig()
    }
}
