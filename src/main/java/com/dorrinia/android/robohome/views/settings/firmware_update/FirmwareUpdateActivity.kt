/*
 * Shows firmware update status and controls for a single device. The device id from the intent is
 * resolved to a container and bound to a FirmwareUpdateChecker view model, which also reports
 * results back through onUpdateResult. Each onStart runs checkUpdate behind a progress dialog,
 * then showUpdateInfo picks between the update panel and the no-update text. The update button
 * goes through safety and eligibility checks before calling viewModel.startUpdate, while the
 * device store's progress stream drives the bar. All subscriptions share one CompositeDisposable,
 * which is disposed in onDestroy together with viewModel.release.
 */
package com.dorrinia.android.robohome.views.settings.firmware_update

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import app.binding.ActivityFirmwareUpdateBinding
import app.device.DeviceSessionManager
import app.device.TaskResult
import app.feedback.AppUtils
import app.feedback.DateUtils
import app.ui.ProgressDialog
import app.ui.TitleBarListener
import app.ui.TitleBarPart
import app.version.VersionComparator
import activity.BaseActivity
import com.dorrinia.android.common_models.moshi.FirmwareMoshi
import com.dorrinia.android.common_models.utils.ComparisonResult
import com.dorrinia.android.robohome.views.controls.CenterToolbar
import com.tesla.android.vacuum.goog.R
import firmware.update.FirmwareUpdateChecker
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import app.model.DeviceState

class FirmwareUpdateActivity : BaseActivity(), TitleBarListener, FirmwareUpdateChecker.Callback {

    /**
     * Holds the progress subscription from onCreate and every check subscription from onStart;
     * once disposed in onDestroy, RxJava disposes anything added later right away.
     */
    private val disposables = CompositeDisposable()

    private lateinit var toolbar: CenterToolbar
    private lateinit var layoutUpdate: ConstraintLayout
    private lateinit var textFirmwareVersion: TextView
    private lateinit var textReleaseDate: TextView
    private lateinit var buttonUpdate: Button
    private lateinit var textUpdateNote: TextView
    private lateinit var textNoUpdate: TextView
    private lateinit var progressFirmware: ProgressBar

    /**
     * Replaced with a new dialog on every onStart, so it only refers to the most recent check.
     */
    private var dialog: ProgressDialog? = null

    private lateinit var viewModel: FirmwareUpdateChecker

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityFirmwareUpdateBinding.inflate(this.layoutInflater)
        this.setContentView(binding.root)

        this.viewModel = ViewModelProvider(this)[FirmwareUpdateChecker::class.java]
        // Set before the device is bound so that result callbacks reach this activity.
        viewModel.resultListener = this

        this.toolbar = binding.toolbar
        this.layoutUpdate = binding.layoutUpdate
        this.buttonUpdate = binding.buttonUpdate
        this.textFirmwareVersion = binding.textFirmwareVersion
        this.textReleaseDate = binding.textReleaseData
        this.progressFirmware = binding.progressFirmware
        this.textUpdateNote = binding.textUpdateNote
        this.textNoUpdate = binding.textNoUpdate

        buttonUpdate.setOnClickListener { startUpdate() }
        toolbar.setDelegate(this)

        // If the extra is missing or empty, or no device matches it, no container is bound; every
        // later container lookup then yields null and the screen stays on the no-update text.
        if (intent != null) {
            val deviceId: String? = intent.getStringExtra("INTENT.INTENT_DEVICE_ID")
            if (!deviceId.isNullOrEmpty()) {
                DeviceSessionManager.getInstance().findDeviceRefById(deviceId)?.let {
                    viewModel.bindContainer(it)
                }
            }
        }

        val firmwareUpdateProcess: Observable<Double>? =
            viewModel.container?.get()?.deviceStore?.firmwareUpdateProcess
        // Progress values are fractions scaled to percent, e.g. 0.42 becomes 42; they are observed
        // on the main thread because they set a view.
        firmwareUpdateProcess?.observeOn(AndroidSchedulers.mainThread())?.subscribeBy {
            progressFirmware.progress = (it * 100).toInt()
        }?.let {
            disposables.add(it)
        }

        // Starting state until checkUpdate completes and showUpdateInfo decides otherwise.
        layoutUpdate.visibility = View.INVISIBLE
        textNoUpdate.visibility = View.VISIBLE
    }

    override fun onDestroy() {
        super.onDestroy()
        this.disposables.dispose()
        this.viewModel.release()
    }

    override fun onStart() {
        super.onStart()
        // onStart runs again after the screen comes back from the background, so the check and its
        // dialog repeat each time.
        val dialog = ProgressDialog.Builder(this).create()
        this.dialog = dialog
        val disposable = viewModel
            .checkUpdate()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy({ //error
                dialog.dismiss()
            }, { //complete
                dialog.dismiss()
                showUpdateInfo()
            })
        this.disposables.add(disposable)
    }

    /**
     * click update button
     * */
    private fun startUpdate() {
        // Ignores repeated taps while an update is already running.
        if (viewModel.isUpdating) {
            return
        }

        val batteryLevel: Int? = viewModel.container?.get()?.deviceStore?.battery?.value
        val deviceState: DeviceState? = viewModel.container?.get()?.stateSubject?.value

        // check install status
        if (!viewModel.isSafeToUpdate()) {
            // Only the first matching reason is shown: a battery below 30 wins over speech
            // updating, so 29 gives the low-battery text. A null battery skips that branch
            // entirely.
            if (batteryLevel != null && batteryLevel < 30) {
                AppUtils.showAlertDialog(
                    this,
                    R.string.activity_firmware_update_warning_low_battery
                )
            } else if (deviceState == DeviceState.SPEECH_UPDATING) {
                AppUtils.showAlertDialog(
                    this,
                    R.string.activity_device_voice_warning_operate_denied
                )
            } else {
                AppUtils.showAlertDialog(
                    this,
                    R.string.activity_firmware_update_warning_wrong_device_status
                )
            }
            return
        }
        // Eligible devices must confirm the migration warning first; cancel leaves everything
        // unchanged.
        if (viewModel.isEligibleForUpdate()) {
            AlertDialog.Builder(this)
                .setMessage(R.string.activity_firmware_update_migrating_warning)
                .setNegativeButton(android.R.string.cancel, { dialog, _ ->
                    // do nothing
                })
                .setPositiveButton(android.R.string.ok, { _, _ ->
                    showUpdating(this)
                })
                .show()
        } else {
            showUpdating(this)
        }
    }

    private fun showUpdating(activity: FirmwareUpdateActivity) {
        activity.run {
            // On a false result the UI stays idle and only the internal error alert appears.
            if (viewModel.startUpdate()) {
                progressFirmware.visibility = View.VISIBLE
                buttonUpdate.text = getString(R.string.activity_firmware_update_button_updating)
            } else {
                AppUtils.showAlertDialog(this, R.string.warning_internal_error)
            }
        }
    }

    /**
     * update firmware info
     * */
    private fun showUpdateInfo() {
        val latestFirmware: FirmwareMoshi? =
            viewModel.container?.get()?.deviceStore?.latestFirmware
        val currentFirmwareVersion =
            viewModel.container?.get()?.deviceStore?.currentFirmwareVersion
        // Update details are shown only when compare(current, latest) returns ASCENDING. Missing
        // data, or any other comparison result, falls back to the no-update text.
        if (latestFirmware == null ||
            currentFirmwareVersion == null ||
            VersionComparator.compare(
                currentFirmwareVersion, latestFirmware.firmware
            ) != ComparisonResult.ASCENDING
        ) {
            this.layoutUpdate.visibility = View.INVISIBLE
            this.textNoUpdate.visibility = View.VISIBLE
            return
        }
        // check if the firmware support auto update for usage application
        if (!this.viewModel.canAutoUpdate()
            && VersionComparator.compare(
                latestFirmware.firmware, "4.0.0"
            ) != ComparisonResult.ASCENDING
        ) {
            this.layoutUpdate.visibility = View.INVISIBLE
            this.textNoUpdate.visibility = View.VISIBLE
            return
        }
        // Legacy firmware is offered only when a preferred endpoint exists.
        if (this.viewModel.isLegacyFirmware() && !this.viewModel.hasPreferredEndpoint()) {
            this.layoutUpdate.visibility = View.INVISIBLE
            this.textNoUpdate.visibility = View.VISIBLE
            return
        }

        // valid update info
        this.layoutUpdate.visibility = View.VISIBLE
        this.textNoUpdate.visibility = View.INVISIBLE

        this.textFirmwareVersion.text = latestFirmware.firmware
        val convertedDate = DateUtils.convertIsoToDotDate(latestFirmware.date)
        // Falls back to the raw date string when conversion returns null.
        this.textReleaseDate.text = convertedDate ?: latestFirmware.date
        this.textUpdateNote.text = latestFirmware.brief
        // Resets the panel to idle before checking isUpdating, so a rerun after a failed result
        // restores the normal button.
        this.progressFirmware.visibility = View.INVISIBLE
        this.buttonUpdate.text = getString(R.string.activity_firmware_update_button_update)

        // detect if it is updating firmware
        if (this.viewModel.isUpdating) {
            this.buttonUpdate.text = getString(R.string.activity_firmware_update_button_updating)
            this.progressFirmware.visibility = View.VISIBLE
        }
    }

    /**
     * [Callback] method from [FirmwareUpdateChecker].
     *
     * Check result from update process
     * @param updateStatus update status
     * @param message update message
     */
    override fun onUpdateResult(updateStatus: TaskResult, message: String) {
        // FINISHED hides the panel; any other status reruns showUpdateInfo, which restores the
        // button based on isUpdating.
        if (updateStatus == TaskResult.FINISHED) {
            this.layoutUpdate.visibility = View.INVISIBLE
            this.textNoUpdate.visibility = View.VISIBLE
        } else {
            this.showUpdateInfo()
        }
        // Refreshes the device and shows the message for every status, success or not.
        this.viewModel.container?.get()?.refresh()
        AppUtils.showMessageDialog(this, message)
    }

    override fun onTitleBarAction(element: TitleBarPart) {
        // The back element closes the screen; other title bar parts are ignored.
        if (element == TitleBarPart.BACK) {
            finish()
        }
    }

}
