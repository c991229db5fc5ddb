/*
 * Edits the one schedule held by the shared SchedulePresenter. It binds the edit-schedule layout
 * and refills the time, date, repeat, duration and room-selection rows from that schedule on each
 * resume. Picker and switch changes are written straight back into the same schedule object. Row
 * clicks either open a date or time picker here or go to the host activity through a weakly held
 * ScheduleScreenCallbacks. onAttach must run first, since every later method reads the presenter
 * and callbacks it sets.
 */
package app.schedule

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.alexa.ErrorMapper
import app.api.ApiErrorCode
import app.binding.FragmentEditScheduleBinding
import app.config.LanguageManager
import app.feedback.AppUtils
import app.feedback.DateUtils
import app.model.RepeatType
import app.model.ScheduleDuration
import app.model.ScheduleMode
import app.ui.ProgressDialog
import com.dorrinia.android.common_models.moshi.ScheduleInfo
import com.dorrinia.android.common_models.moshi.ScheduleSmartSweepInfo
import com.dorrinia.android.common_models.moshi.ScheduledTaskMoshi
import com.dorrinia.android.robohome.views.settings.schedule.ScheduleSweepActivity
import com.dorrinia.android.robohome.views.settings.sweep_partition.SweepPartitionActivity
import com.tesla.android.vacuum.goog.R
import java.lang.ref.WeakReference
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.time.DayOfWeek
import java.time.format.TextStyle
import java.util.Calendar
import java.util.Date
import java.util.Locale
import io.reactivex.rxkotlin.subscribeBy

/**
 * Acts as its own click and switch listener, so onClick tells sources apart by view reference and
 * onCheckedChanged by view id.
 */
class ScheduleEditFragment : Fragment(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Only one progress dialog is kept: deleteSchedule dismisses any earlier one before creating a
	 * new one, and onDestroyView dismisses and clears it.
	 */
	private var loadingDialog: ProgressDialog? = null
	/**
	 * Held weakly so the fragment does not keep the activity alive; each use goes through get()
	 * and does nothing once the activity is gone.
	 */
	private lateinit var listener: WeakReference<ScheduleScreenCallbacks>
	/**
	 * Taken from the activity's ViewModelProvider, so the host activity and other fragments share
	 * this instance and its schedule is edited in place.
	 */
	private lateinit var viewModel: SchedulePresenter

	/**
	 * Holds the delete subscription; clear() in onDestroyView disposes it so result callbacks do
	 * not reach a destroyed view.
	 */
	private val clickListenerRegistry = io.reactivex.disposables.CompositeDisposable()

	private var deleteButton: Button? = null
	// Container Layouts
	private var timeLayout: ConstraintLayout? = null
	/**
	 * View fields are set in onCreateView and nulled in onDestroyView, so every access uses safe
	 * calls.
	 */
	private var deviceLayout: ConstraintLayout? = null
	private var repeatLayout: ConstraintLayout? = null
	private var dateLayout: ConstraintLayout? = null
	private var durationLayout: ConstraintLayout? = null
	private var regionLayout: ConstraintLayout? = null
	private var smartSweepLayout: ConstraintLayout? = null
	private var scheduleLayout: ConstraintLayout? = null
	private var nameText: TextView? = null
	private var timeText: TextView? = null
	private var durationText: TextView? = null
	private var repeatText: TextView? = null
	private var dateText: TextView? = null
	private var regionSwitch: Switch? = null
	private var regionCountText: TextView? = null
	private var smartSweepSwitch: Switch? = null
	private var smartSweepCountText: TextView? = null
	private var dayLayout: TextView? = null

    /**
     * Refuses to delete while the presenter reports active. Otherwise it shows a progress dialog,
     * calls the presenter's delete and handles the outcome on the main thread: success tells the
     * host, and failures are sorted into auth, permission, server, timeout, host and generic
     * messages.
     */
    private fun deleteSchedule() {
        val opDisabled = this.viewModel.isActive()
        if (opDisabled) {
            AppUtils.showWarning(this.requireContext(), R.string.activity_random_try_warning_no_operate_permission)
            return
        }

        // With no schedule loaded there is nothing to delete, and no dialog is shown.
        val model = this.viewModel.schedule ?: return

        this.loadingDialog?.dismiss()
        val parentContext = this.requireContext()
        val builder = ProgressDialog.Builder(parentContext)
        val progress = builder.create()
        this.loadingDialog = progress

        val flow = this.viewModel.deleteSchedule(model)
        // The callbacks below touch views and dialogs, so results are moved to the Android main
        // thread.
        val background = flow.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())

        val disposable = background.subscribeBy(
            { error: Throwable ->
                progress.dismiss()
                // HTTP errors are first mapped to an API error; when the mapping is null, none of
                // the code checks match and the network-error text is shown. Example: a mapped
                // status 503 with no special code shows the server error, while a 404 shows the
                // network error.
                if (error is retrofit2.HttpException) {
                    val apiError = ErrorMapper.map(error)
                    val maybeCode = apiError?.code
                    // Any of these three codes sends the user back through onBackClicked instead
                    // of showing a message.
                    val isAuthFailure = maybeCode === ApiErrorCode.INVALID_USER_ID ||
                            maybeCode === ApiErrorCode.INVALID_REFRESH_TOKEN ||
                            maybeCode === ApiErrorCode.NO_LOGIN_INFO
                    if (isAuthFailure) {
                        this.listener.get()?.onBackClicked()
                    } else if (maybeCode === ApiErrorCode.FORBIDDEN) {
                        // For a forbidden reply, an active presenter chooses between the
                        // trial-expired and revoked-access texts by the device's expiry; an
                        // inactive one always shows revoked access.
                        val opActive = this.viewModel.isActive()
                        val messageId: Int
                        if (opActive) {
                            val dev = (this.viewModel.containerRef?.get())?.device
                            val expired = dev!!.hasExpired()
                            messageId = if (expired) {
                                R.string.activity_random_try_warning_trial_expired
                            } else {
                                R.string.warning_device_owner_revoked_access_permission
                            }
                        } else {
                            messageId = R.string.warning_device_owner_revoked_access_permission
                        }
                        // Closing the alert finishes the device center only when the host is a
                        // ScheduleSweepActivity; any other host gets no action.
                        AppUtils.showAlertDialog(this.requireContext(), messageId) { _, _ ->
                            val cb = this.listener.get()
                            (cb as? ScheduleSweepActivity)?.finishDeviceCenter()
                        }
                    } else if (apiError != null && apiError.statusCode >= 500) {
                        AppUtils.showWarning(this.requireContext(), R.string.warning_server_error)
                    } else {
                        AppUtils.showWarning(this.requireContext(), R.string.warning_network_error)
                    }
                } else if (error is SocketTimeoutException) {
                    AppUtils.showWarning(this.requireContext(), R.string.warning_network_timeout)
                } else if (error is UnknownHostException) {
                    AppUtils.showWarning(this.requireContext(), R.string.warning_network_request_failed)
                } else if (error is ConnectException) {
                    AppUtils.showWarning(this.requireContext(), R.string.warning_network_timeout)
                } else {
                    AppUtils.showWarning(this.requireContext(), R.string.warning_internal_error)
                }
            },
            { _: List<ScheduledTaskMoshi> ->
                progress.dismiss()
                // The returned task list is ignored; the host is told of success through
                // onSaveClicked.
                this.listener.get()?.onSaveClicked()
            }
        )

        // Registered so that onDestroyView can dispose it if the view goes away before the call
        // completes.
        this.clickListenerRegistry.add(disposable)
    }

    /**
     * Opens a date picker seeded from the schedule's start date, or from now when that text does
     * not parse. On confirmation it writes the new date back and keeps the existing time of day.
     */
    private fun showDatePicker() {
        val model = this.viewModel.schedule ?: return

        val text = model.startDate
        val parsed = DateUtils.parseIsoDate(text)
        val base = parsed ?: Date()
        val calendar = Calendar.getInstance()
        calendar.time = base

        // The picker's month is zero-based like Calendar's, so it goes into Calendar.set
        // unchanged. Hour and minute from the seed stay as they were; for example, picking another
        // day on an 08:30 schedule changes only the day part of startDate.
        val dateListener = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            calendar.set(year, month, dayOfMonth)
            val composed = calendar.time
            model.startDate = DateUtils.formatIsoDate(composed)

            // This label uses the device default locale; refreshScheduleLabels rewrites the same
            // row on the next resume.
            val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val label = formatter.format(calendar.time)
            this.dateText?.text = label

            val slot = this.viewModel.schedule
            if (slot != null) {
                val each = calendar.time
                slot.startDate = DateUtils.formatIsoDate(each)
            }
        }

        val dialogContext = this.requireContext()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        val dialog = DatePickerDialog(dialogContext, dateListener, year, month, day)

        val picker = dialog.datePicker
        // Days before the current moment are disabled, so this dialog cannot set a start date in
        // the past.
        picker.minDate = Calendar.getInstance().timeInMillis
        dialog.show()
    }

    /**
     * Same flow as showDatePicker but for hour and minute; the date part of startDate is kept.
     */
    private fun showTimePicker() {
        val model = this.viewModel.schedule ?: return

        val text = model.startDate
        val parsed = DateUtils.parseIsoDate(text)
        val base = parsed ?: Date()
        val calendar = Calendar.getInstance()
        calendar.time = base

        val timeListener = TimePickerDialog.OnTimeSetListener { _, hour, minute ->
            calendar.set(Calendar.HOUR_OF_DAY, hour)
            calendar.set(Calendar.MINUTE, minute)
            val composed = calendar.time
            model.startDate = DateUtils.formatIsoDate(composed)

            val formatter = SimpleDateFormat("HH:mm", Locale.getDefault())
            val label = formatter.format(calendar.time)
            this.timeText?.text = label

            val slot = this.viewModel.schedule
            if (slot != null) {
                val each = calendar.time
                slot.startDate = DateUtils.formatIsoDate(each)
            }
        }

        val dialogContext = this.requireContext()
        val hourOfDay = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)
        // The final true selects 24-hour input, matching the HH:mm label.
        val dialog = TimePickerDialog(dialogContext, timeListener, hourOfDay, minute, true)
        dialog.show()
    }

    /**
     * Rewrites the time, date and repeat labels from the schedule, and returns without touching
     * any label when there is no schedule.
     */
    private fun refreshScheduleLabels() {
        val model = this.viewModel.schedule ?: return

        // One formatter is reused: it parses the stored start date with this full timestamp
        // pattern, then each block below switches it to a display pattern.
        val formatter1 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault())
        val text = model.startDate
        val maybeDate = formatter1.parse(text) ?: return

        run {
            val timeLabel = this.timeText ?: return@run
            // applyPattern changes the shared formatter, so each block must set its own pattern
            // before it formats.
            formatter1.applyPattern("HH:mm")
            val s = formatter1.format(maybeDate)
            timeLabel.text = s
        }

        run {
            val dateLabel = this.dateText ?: return@run
            formatter1.applyPattern("yyyy-MM-dd")
            val s = formatter1.format(maybeDate)
            dateLabel.text = s
        }

        // Weekday names use the app's chosen language locale, not the device default that the
        // pickers use.
        val languageManager = LanguageManager.getInstance(this.requireContext())
        val locale = languageManager.language.locale

        var repeatDesc = ""
        // The text builds up in list order. A keyword type replaces everything gathered so far,
        // while a weekday appends a space and a short name. Example: MONDAY then FRIDAY gives "
        // Mon Fri" in an English locale, with a leading space; MONDAY then EVERYDAY leaves only
        // the everyday text.
        for (rt in model.getRepeatDays()) {
            when (rt) {
                RepeatType.NO_REPEAT ->
                    repeatDesc = this.getString(R.string.fragment_edit_schedule_text_only_once)

                RepeatType.WEEKEND ->
                    repeatDesc = this.getString(R.string.fragment_schedule_task_text_weekend)

                RepeatType.WORKDAY ->
                    repeatDesc = this.getString(R.string.fragment_schedule_task_text_workday)

                RepeatType.EVERYDAY ->
                    repeatDesc = this.getString(R.string.fragment_schedule_task_text_everyday)

                RepeatType.SUNDAY ->
                    repeatDesc = repeatDesc + " " + DayOfWeek.SUNDAY.getDisplayName(TextStyle.SHORT, locale)

                RepeatType.MONDAY ->
                    repeatDesc = repeatDesc + " " + DayOfWeek.MONDAY.getDisplayName(TextStyle.SHORT, locale)

                RepeatType.TUESDAY ->
                    repeatDesc = repeatDesc + " " + DayOfWeek.TUESDAY.getDisplayName(TextStyle.SHORT, locale)

                RepeatType.WEDNESDAY ->
                    repeatDesc = repeatDesc + " " + DayOfWeek.WEDNESDAY.getDisplayName(TextStyle.SHORT, locale)

                RepeatType.THURSDAY ->
                    repeatDesc = repeatDesc + " " + DayOfWeek.THURSDAY.getDisplayName(TextStyle.SHORT, locale)

                RepeatType.FRIDAY ->
                    repeatDesc = repeatDesc + " " + DayOfWeek.FRIDAY.getDisplayName(TextStyle.SHORT, locale)

                RepeatType.SATURDAY ->
                    repeatDesc = repeatDesc + " " + DayOfWeek.SATURDAY.getDisplayName(TextStyle.SHORT, locale)

                else ->
                    Unit
            }
        }

        // An empty repeat list leaves the label as an empty string.
        val repeatLabel = this.repeatText ?: return
        repeatLabel.text = repeatDesc
    }

	/**
	 * Binds the presenter and the callback reference before any view exists. A host that does not
	 * implement ScheduleScreenCallbacks fails here with a RuntimeException rather than at first
	 * use.
	 */
	override fun onAttach(context: Context) {
		super.onAttach(context)
		val activity = requireActivity()
		val modelProvider = ViewModelProvider(activity)
		val presenter = modelProvider.get(SchedulePresenter::class.java)

		this.viewModel = presenter

		try {
			val parent = this.requireActivity()
			val callbacks = parent as ScheduleScreenCallbacks
			val weakRef = WeakReference(callbacks)
			this.listener = weakRef
		} catch (exception: ClassCastException) {
			val message = "Activity must implement IScheduleSettingFragmentInteraction"
			throw RuntimeException(message)
		}
	}

	/**
	 * Keeps each row from the generated binding and routes clicks on the rows, the delete button
	 * and the region count to onClick. The switches get their listener in onResume.
	 */
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		val binding = FragmentEditScheduleBinding.inflate(inflater, container, false)
		deleteButton = binding.deleteButton
		timeLayout = binding.timeLayout
		deviceLayout = binding.deviceLayout
		repeatLayout = binding.repeatLayout
		dateLayout = binding.dateLayout
		durationLayout = binding.durationLayout
		regionLayout = binding.regionLayout
		smartSweepLayout = binding.smartSweepLayout
		scheduleLayout = binding.scheduleLayout
		nameText = binding.nameText
		timeText = binding.timeText
		durationText = binding.durationText
		repeatText = binding.repeatText
		dateText = binding.dateText
		regionSwitch = binding.regionSwitch
		regionCountText = binding.regionCountText
		smartSweepSwitch = binding.smartSweepSwitch
		smartSweepCountText = binding.smartSweepCountText
		dayLayout = binding.dayLayout
		timeLayout?.setOnClickListener(this)
		deviceLayout?.setOnClickListener(this)
		repeatLayout?.setOnClickListener(this)
		dateLayout?.setOnClickListener(this)
		regionLayout?.setOnClickListener(this)
		deleteButton?.setOnClickListener(this)
		regionCountText?.setOnClickListener(this)
		smartSweepLayout?.setOnClickListener(this)
		return binding.root
	}

	/**
	 * Disposes pending work and dismisses the progress dialog before dropping the view references,
	 * so a late delete result cannot reach cleared views.
	 */
	override fun onDestroyView() {
		super.onDestroyView()
		clickListenerRegistry.clear()
		if (loadingDialog != null) {
			loadingDialog!!.dismiss()
			loadingDialog = null
		}
		deleteButton = null
		timeLayout = null
		deviceLayout = null
		repeatLayout = null
		dateLayout = null
		durationLayout = null
		smartSweepSwitch = null
		regionLayout = null
		smartSweepLayout = null
		nameText = null
		timeText = null
		durationText = null
		repeatText = null
		dateText = null
		regionSwitch = null
		regionCountText = null
	}

	/**
	 * Rebuilds the screen from the schedule on every resume, so edits made on other screens show
	 * up on return.
	 */
	override fun onResume() {
		super.onResume()
		val sch = viewModel.schedule
		if (sch != null) {
			// A schedule without a task id cannot be deleted
			if (sch.taskId == null) deleteButton?.visibility = View.GONE
			// Schedule isnt No repeat
			if (sch.repeat != RepeatType.NO_REPEAT.value) dateLayout?.visibility = View.GONE
			// The when covers each ScheduleDuration value, so a new value needs a new branch here.
			durationText?.text = when(sch.resolveMaxDuration()) {
				ScheduleDuration.HALF_AN_HOUR -> getString(R.string.fragment_edit_schedule_text_half_an_hour)
				ScheduleDuration.AN_HOUR -> getString(R.string.fragment_edit_schedule_text_one_hour)
				ScheduleDuration.AN_HOUR_AND_A_HALF -> getString(R.string.fragment_edit_schedule_text_one_hour_and_a_half)
				ScheduleDuration.TWO_HOURS -> getString(R.string.fragment_edit_schedule_text_two_hours)
				ScheduleDuration.UNLIMITED -> getString(R.string.fragment_edit_schedule_text_unlimited)
			}

			// The listener is detached while the switch is reset to unchecked, so the reset itself
			// does not run onCheckedChanged and change the task.
			regionSwitch?.setOnCheckedChangeListener(null)
			regionSwitch?.isChecked = false
			regionSwitch?.setOnCheckedChangeListener(this)
			smartSweepSwitch?.setOnCheckedChangeListener(null)
			smartSweepSwitch?.isChecked = false
			smartSweepSwitch?.setOnCheckedChangeListener(this)
			regionCountText?.text = "0"
			smartSweepCountText?.text = "0"
			regionLayout?.visibility = View.GONE
			smartSweepLayout?.visibility = View.GONE

			// Regions are shown only when some are stored and the task is region mode, compared
			// ignoring case. Checking the switch here happens with the listener attached, so
			// onCheckedChanged runs and applies its checks.
			sch.parseScheduleInfo()?.region?.regions?.let { regions ->
				if (regions.isNotEmpty()) {
					if (sch.task.equals(ScheduleMode.REGION.value, true)) {
						regionSwitch?.isChecked = true
						regionCountText?.text = regions.size.toString()
						regionLayout?.visibility = View.VISIBLE

						// Stored region ids are checked against the device's known regions.
						// Example: three stored regions with two known ids show the partly-invalid
						// warning, and none known shows the totally-invalid one. The check is
						// skipped when the device store or its region list is missing.
						val validIds = viewModel.containerRef?.get()?.deviceStore?.regions?.mapNotNull { it.id }
						if (validIds != null) {
							val validRegions = regions.filter { r -> validIds.contains(r.regionId) }
							if (validRegions.isEmpty()) {
								AppUtils.showWarning(requireContext(), R.string.fragment_schedule_task_warning_region_schedule_data_totally_invalid)
							} else if (validRegions.size < regions.size) {
								AppUtils.showWarning(requireContext(), R.string.fragment_schedule_task_warning_region_scheduke_data_partly_invalid)
							}
						}
					}
				}
			}

			// Only rooms with a count above zero count as selected. If some are selected but the
			// presenter lacks smart sweep support, a firmware warning is shown and the room row
			// stays hidden.
			sch.parseScheduleSmartSweepInfo()?.smartSweep?.rooms?.let {
				rooms -> val nonZeroCounts = rooms.filter { r -> r.count > 0 }
				if (nonZeroCounts.isNotEmpty() && !viewModel.isSmartSweepScheduleSupported()) {
					AppUtils.showWarning(requireContext(), if (this.viewModel.containerRef?.get()?.isDefaultDevice() == true) R.string.warning_firmware_update_owner else R.string.warning_firmware_update_user)
					smartSweepSwitch?.isChecked = false
					smartSweepLayout?.visibility = View.GONE
					// Only the rooms are skipped; the status and map refresh and refreshScheduleLabels
					// below still run.
					return@let
				}  else if (nonZeroCounts.isNotEmpty() && sch.task.equals(ScheduleMode.SMART.value, true)) {
					// Checking the switch with the listener attached runs onCheckedChanged, which
					// sets the task to smart mode when its checks pass.
					smartSweepSwitch?.isChecked = true
					smartSweepCountText?.text = nonZeroCounts.size.toString()
					smartSweepLayout?.visibility = View.VISIBLE

					// Selected rooms are matched against the device's smart area ids: no match
					// gives the invalid warning, and some matches give the partly-invalid one.
					val validIds = viewModel.containerRef?.get()?.deviceStore?.smartAreaProperty?.areas?.map { it.id }
					if (validIds != null) {
						val validZones = nonZeroCounts.count { validIds.contains(it.regionId) }
						if (validZones == 0) {
							AppUtils.showWarning(requireContext(), R.string.fragment_schedule_task_text_smart_sweep_invalid_warning)
						} else if (validZones < nonZeroCounts.size) {
							AppUtils.showWarning(requireContext(), R.string.fragment_schedule_task_text_smart_sweep_partly_invalid_warning)
						}
					}
				}
			}
		}
		// Asks the shared container to refresh device status and map on every resume, even when no
		// schedule is loaded.
		viewModel.containerRef?.get()?.refreshStatus()
		viewModel.containerRef?.get()?.refreshMap()

		this.refreshScheduleLabels()
	}

	/**
	 * Keeps region and smart sweep modes exclusive and keeps the schedule's task in step with the
	 * switches. Setting isChecked in code re-enters this method whenever the state changes.
	 * Example: turning region on while smart sweep is on unchecks smart sweep; that nested call
	 * sets the task to sweep and clears the smart info, and the outer call then sets the task to
	 * region.
	 */
	override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
		val viewRegion = buttonView?.id == R.id.switch_region
		val viewSmartSweep = buttonView?.id == R.id.switch_smart_sweep
		// Turning a switch on first checks support. Unsupported firmware reverts the switch and
		// returns before the task is touched.
		if (isChecked) {
			if (viewRegion) {
				if (!this.viewModel.isRegionScheduleSupported()) {
					val wStrID = if (this.viewModel.containerRef?.get()?.isDefaultDevice() == true) R.string.warning_firmware_update_owner else R.string.warning_firmware_update_user
					AppUtils.showWarning(requireContext(), wStrID)
					regionSwitch?.isChecked = false
					regionLayout?.visibility = View.GONE
					return
				} else if (smartSweepSwitch?.isChecked == true) {
					smartSweepSwitch?.isChecked = false
					AppUtils.showWarning(requireContext(), R.string.fragment_schedule_task_text_choose_region_warning)
				}
				regionSwitch?.isChecked = true
			} else if (viewSmartSweep) {
				if (!this.viewModel.isSmartSweepScheduleSupported()) {
					val wStrID = if (this.viewModel.containerRef?.get()?.isDefaultDevice() == true) R.string.warning_firmware_update_owner else R.string.warning_firmware_update_user
					AppUtils.showWarning(requireContext(), wStrID)
					smartSweepSwitch?.isChecked = false
					smartSweepLayout?.visibility = View.GONE
					return
				} else if (!this.viewModel.isSmartSweepEnabled()) {
					// Confirming opens the partition screen for this device. The switch is turned
					// back off in either case, and the dialog's cancel action does nothing.
					val confirmCallback = DialogInterface.OnClickListener {
						_, _ -> val intent = Intent(this.requireContext(), SweepPartitionActivity::class.java)
						val deviceId = this.viewModel.containerRef?.get()?.device?.deviceId
						intent.putExtra("INTENT.INTENT_DEVICE_ID", deviceId)
						this@ScheduleEditFragment.startActivity(intent)
					}
					AppUtils.showDialogWithButtons(
						requireContext(),
						R.string.fragment_schedule_task_text_smart_sweep_not_enabled_warning,
						R.string.activity_device_setting_title,
						R.string.button_cancel,
						confirmCallback) {
						_, _ ->
					}
					smartSweepSwitch?.isChecked = false
					smartSweepLayout?.visibility = View.GONE
					return
				} else if (regionSwitch?.isChecked == true) {
					regionSwitch?.isChecked = false
					AppUtils.showWarning(requireContext(), R.string.fragment_schedule_task_text_choose_smart_sweep_warning)
				}
				smartSweepSwitch?.isChecked = true
			}
		} else {
			// When a switch triggers this call, these assignments match its new state, so no
			// further callback fires.
			if (viewRegion) {
				regionSwitch?.isChecked = false
			} else if (viewSmartSweep) {
				smartSweepSwitch?.isChecked = false
			}
		}
		// The smart sweep firmware check runs for both on and off and returns before the row and
		// task change. Turning a mode off resets the task to sweep and empties that mode's stored
		// info.
		if (viewSmartSweep) {
			if (!this.viewModel.isSmartSweepFirmwareSupported()) {
				AppUtils.showWarning(requireContext(), R.string.fragment_schedule_setting_smart_sweep_support_firmware_warning)
				return
			}
			smartSweepLayout?.visibility = if (isChecked) View.VISIBLE else View.GONE
			if (isChecked) {
				viewModel.schedule?.task = ScheduleMode.SMART.value
			} else {
				viewModel.schedule?.task = ScheduleMode.SWEEP.value
				viewModel.schedule?.setSmartSweepInfo(ScheduleSmartSweepInfo(null))
			}
		} else if (viewRegion) {
			regionLayout?.visibility = if (isChecked) View.VISIBLE else View.GONE
			if (isChecked) {
				viewModel.schedule?.task = ScheduleMode.REGION.value
			} else {
				viewModel.schedule?.task = ScheduleMode.SWEEP.value
				viewModel.schedule?.setScheduleInfo(ScheduleInfo(null))
			}
		}
	}

	/**
	 * Dispatches by view identity against the stored fields. The time, date and delete rows are
	 * handled here; the other listed rows go to the host callbacks.
	 */
	override fun onClick(it: View?) {
		val viewId = it ?: return
		when (viewId) {
			this.timeLayout -> this.showTimePicker()
			this.deviceLayout -> this.listener.get()?.onRefreshRequested()
			this.repeatLayout -> this.listener.get()?.onAddClicked()
			this.dateLayout -> this.showDatePicker()
			this.regionLayout -> this.listener.get()?.onCancelClicked()
			this.smartSweepLayout -> this.listener.get()?.onDeleteClicked()
			this.deleteButton -> this.deleteSchedule()
		}
	}

	/**
	 * Returns true only when the region switch is on but the schedule holds no regions, after
	 * setting the task to plain sweep. In every other case it returns false and leaves the task
	 * alone.
	 */
	fun prepareRegionSchedule(): Boolean {
		if (regionSwitch?.isChecked != true) {
			return false
		}
		if (viewModel.schedule?.parseScheduleInfo()?.region?.regions.isNullOrEmpty()) {
			viewModel.schedule?.task = ScheduleMode.SWEEP.value
			return true
		}
		return false
	}

	/**
	 * Same shape for smart sweep: returns true only when the switch is on and no rooms are stored,
	 * with the task set to smart mode; otherwise it returns false with no change.
	 */
	fun prepareSmartSweepSchedule(): Boolean {
		if (smartSweepSwitch?.isChecked != true) {
			return false
		}
		if (viewModel.schedule?.parseScheduleSmartSweepInfo()?.smartSweep?.rooms.isNullOrEmpty()) {
			viewModel.schedule?.task = ScheduleMode.SMART.value
			return true
		}
		return false
	}
}
