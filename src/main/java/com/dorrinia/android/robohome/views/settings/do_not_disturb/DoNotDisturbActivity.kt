/*
 * Edits a device's do-not-disturb setting, made of an on/off switch and a start and end time. The
 * presenter holds these values in subjects. Switch clicks and time picks push new values into the
 * subjects and then save straight away through setDoNotDisturb. Subscriptions made in onCreate
 * copy each subject value back into the switch, the time row and the time labels on the main
 * thread. Pressing back with unsaved changes offers exit or save-and-exit, and onDestroy tears
 * down the subscriptions, any pending save and the presenter.
 */
package com.dorrinia.android.robohome.views.settings.do_not_disturb

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker
import androidx.lifecycle.ViewModelProvider
import app.binding.DoNotDisturbBinding
import app.config.AppConfig
import app.config.LanguageManager
import app.device.DeviceSessionManager
import app.feedback.AppUtils
import app.feedback.DateUtils
import fenveto.DoNotDisturbPresenter
import app.ui.ProgressDialog
import app.ui.TitleBarListener
import app.ui.TitleBarPart
import activity.BaseActivity
import com.dorrinia.android.robohome.views.controls.CenterToolbar
import com.tesla.android.vacuum.goog.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy

class DoNotDisturbActivity : BaseActivity(), TitleBarListener {

    private lateinit var viewModel: DoNotDisturbPresenter

    private lateinit var toolbar: CenterToolbar
    private lateinit var switchDND: Switch
    private lateinit var textStartTime: TextView
    private lateinit var textEndTime: TextView
    private lateinit var timeContent: LinearLayout
    private lateinit var textFuncDesc: TextView
    private var dialog: ProgressDialog? = null
    private var disposable: Disposable? = null
    private val compositeDisposable = CompositeDisposable()

    /**
     * Reads the switch after the click has already toggled it, publishes the new state, then saves
     * without closing the screen.
     */
    private fun onSwitchChanged() {
        val enabled = switchDND.isChecked
        viewModel.enabledSubject.onNext(enabled)
        setDoNotDisturb(false)
    }

    /**
     * finish is true only on the save-and-exit path, and the activity then closes only if the save
     * emits true.
     */
    private fun setDoNotDisturb(finish: Boolean) {
        // When the presenter reports the flag, the user gets a no-permission toast. The saved
        // values are restored, which the enabled subscription mirrors back onto the switch, and
        // nothing is saved.
        if (viewModel.isDeviceFlagSet()) {
            AppUtils.showToast(this, R.string.activity_random_try_warning_no_operate_permission)
            viewModel.restoreSaved()
            return
        }

        // Any dialog left over from an earlier save is dismissed before a new one is created.
        if (dialog != null && dialog!!.isShowing) {
            dialog!!.dismiss()
            dialog = null
        }
        dialog = ProgressDialog.Builder(this).create()

        // Disposes the previous save subscription, so a late result from it cannot dismiss the new
        // dialog or finish the activity.
        if (disposable != null) {
            disposable!!.dispose()
        }
        // The dialog is dismissed on every emission, whether the result is true or false.
        disposable = viewModel.save().observeOn(AndroidSchedulers.mainThread()).subscribeBy(onNext = {
                dialog?.dismiss()
                if (it && finish) {
                    this@DoNotDisturbActivity.finish()
                }
        })
    }

    private fun showStartTimePicker() {
        showTimePicker(true)
    }

    private fun showEndTimePicker() {
        showTimePicker(false)
    }

    /**
     * The click handlers take the activity as an explicit argument. The listeners set in onCreate
     * and showTimePicker forward to them.
     */
    companion object {
        private fun onStartTimeClicked(self: DoNotDisturbActivity, v: View) {
            self.showStartTimePicker()
        }

        private fun onStartTimeIconClicked(self: DoNotDisturbActivity, v: View) {
            self.showStartTimePicker()
        }

        private fun onEndTimeClicked(self: DoNotDisturbActivity, v: View) {
            self.showEndTimePicker()
        }

        private fun onEndTimeIconClicked(self: DoNotDisturbActivity, v: View) {
            self.showEndTimePicker()
        }

        private fun onSwitchClicked(self: DoNotDisturbActivity, v: View) {
            self.onSwitchChanged()
        }

        private fun onSaveClicked(self: DoNotDisturbActivity, dialog: DialogInterface, which: Int) {
            self.setDoNotDisturb(true)
        }

        private fun onExitClicked(self: DoNotDisturbActivity, dialog: DialogInterface, which: Int) {
            self.finish()
        }

        /**
         * The picked hour and minute go through the presenter's formatTime into the start or end
         * subject, whose subscription updates the label, and the change is then saved at once.
         */
        private fun onTimeSet(
            isStartButton: Boolean, self: DoNotDisturbActivity, view: TimePicker, hourOfDay: Int, minuteOfHour: Int
        ) {
            if (isStartButton) {
                self.viewModel.startTimeSubject.onNext(
                    self.viewModel.formatTime(hourOfDay, minuteOfHour)
                )
            } else {
                self.viewModel.endTimeSubject.onNext(
                    self.viewModel.formatTime(hourOfDay, minuteOfHour)
                )
            }
            self.setDoNotDisturb(false)
        }
    }

    /**
     * Seeds the picker from the current label text. For example, "22:30" splits into 22 and 30 and
     * opens a 24-hour picker at that time. Text that does not split into exactly two parts opens
     * no picker, and a part that is not numeric makes toInt throw.
     */
    private fun showTimePicker(isStartButton: Boolean) {
        val listener = TimePickerDialog.OnTimeSetListener { view, hourOfDay, minuteOfHour ->
            onTimeSet(isStartButton, this, view, hourOfDay, minuteOfHour)
        }
        val time = (if (isStartButton) textStartTime.text.toString() else textEndTime.text.toString())
        val timeString = DateUtils.normalizeTimeString(time)
        val splitTimeString = timeString.split(":")
        if (splitTimeString.size != 2) {
            return
        }
        val hour = splitTimeString.first().toInt()
        val minute = splitTimeString.last().toInt()
        val dialog = TimePickerDialog(this, listener, hour, minute, true)
        dialog.show()
    }

    override fun onTitleBarAction(element: TitleBarPart) {
        when (element) {
            TitleBarPart.BACK -> {
                // The exit button discards the unsaved edits, while save-and-exit saves with
                // finish set to true.
                if (viewModel.hasChanges()) {
                    AppUtils.showDialogWithButtons(
                        this,
                        R.string.activity_do_not_disturb_warning_setting_not_saved,
                        R.string.activity_do_not_disturb_button_exit,
                        R.string.activity_do_not_disturb_button_save_and_exit,
                        { dialog, which -> onExitClicked(this, dialog, which) },
                        { dialog, which -> onSaveClicked(this, dialog, which) }
                    )
                } else {
                    finish()
                }
            }
            else -> {}
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = DoNotDisturbBinding.inflate(layoutInflater)
        setContentView(binding.root)

        this.viewModel = ViewModelProvider(this).get(DoNotDisturbPresenter::class.java)

        this.toolbar = binding.toolbar
        this.switchDND = binding.switchDnd
        this.textStartTime = binding.textStartTime
        this.textEndTime = binding.textEndTime
        this.timeContent = binding.viewTimeContent
        this.textFuncDesc = binding.textDesc

        this.toolbar.setDelegate(this)

        // A missing, empty or unknown id leaves the presenter unattached.
        val deviceId = intent?.getStringExtra("INTENT.INTENT_DEVICE_ID")
        if (deviceId != null && deviceId.isNotEmpty()) {
            val ref = DeviceSessionManager.getInstance().findDeviceRefById(deviceId)
            if (ref != null) {
                this.viewModel.attach(ref)
            }
        }

        // The text and its icon both open the same picker, for the start time here and for the end
        // time below.
        this.textStartTime.setOnClickListener {
            onStartTimeClicked(this, it)
        }
        binding.textStartTimeIcon.setOnClickListener {
            onStartTimeIconClicked(this, it)
        }
        this.textEndTime.setOnClickListener {
            onEndTimeClicked(this, it)
        }
        binding.textEndTimeIcon.setOnClickListener {
            onEndTimeIconClicked(this, it)
        }
        this.switchDND.setOnClickListener {
            onSwitchClicked(this, it)
        }
        val functionFlags = AppConfig.getInstance()
        // The description is rewritten only for a custom brand with English selected.
        if (functionFlags.isCustomBrand()) {
            val lm = LanguageManager.getInstance(this)
            val lang = lm.language
            if (lang == LanguageManager.Language.ENGLISH) {
                // Put the brand name in place of the first five characters of the description
                val text = textFuncDesc.text
                textFuncDesc.text = text.replaceRange(0, 5, "Brightmop")
            }
        }

        // When disabled, the time row uses INVISIBLE rather than GONE, so it keeps its layout
        // space. Setting isChecked here is also what moves the switch back after restoreSaved.
        compositeDisposable.add(
            viewModel.enabledSubject.observeOn(AndroidSchedulers.mainThread()).subscribeBy(onNext = {
                val enabled = it
                timeContent.visibility = if (enabled) View.VISIBLE else View.INVISIBLE
                switchDND.isChecked = enabled
            })
        )

        compositeDisposable.add(
            viewModel.startTimeSubject.observeOn(AndroidSchedulers.mainThread()).subscribeBy(onNext = {
                val time = it
                textStartTime.text = time
            })
        )

        compositeDisposable.add(
            viewModel.endTimeSubject.observeOn(AndroidSchedulers.mainThread()).subscribeBy(onNext = {
                val time = it
                textEndTime.text = time
            })
        )

        // Runs last, once the views are subscribed to the presenter's subjects.
        this.viewModel.refreshContainer()
    }

    /**
     * Clears the view subscriptions and disposes any in-flight save before the presenter is
     * released.
     */
    override fun onDestroy() {
        super.onDestroy()
        compositeDisposable.clear()
        disposable?.dispose()
        viewModel.release()
    }
}
