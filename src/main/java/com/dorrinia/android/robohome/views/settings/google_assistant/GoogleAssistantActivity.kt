/*
 * Shows a settings screen with one button that, when a device id comes in the launch intent,
 * builds shortcuts for that device and checks them through the shortcut service. The button is
 * enabled or greyed out from the list of dynamic shortcuts: onCreate and every successful check
 * call updateButtonState, and a failed check shows an error dialog. Rx subscriptions collect in
 * one CompositeDisposable that onDestroy disposes.
 */
package com.dorrinia.android.robohome.views.settings.google_assistant

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.Button
import activity.BaseActivity
import androidx.appcompat.app.AlertDialog
import app.binding.GoogleAssistantBinding
import app.device.DeviceSessionManager
import app.shortcut.ShortcutManager as ShortcutService
import app.shortcut.ShortcutOperation
import app.shortcut.toShortcutAction
import app.ui.ProgressDialog
import app.ui.TitleBarListener
import app.ui.TitleBarPart
import com.tesla.android.vacuum.goog.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy

class GoogleAssistantActivity : BaseActivity(), TitleBarListener, View.OnClickListener {
    private lateinit var binding: GoogleAssistantBinding

    /**
     * Read once in onCreate from the intent extra; while it is null, addShortcuts returns without
     * doing anything.
     */
    private var deviceId: String? = null
    /**
     * Holds the most recent progress dialog so that addShortcuts and updateButtonState can dismiss
     * the previous one or replace it.
     */
    private var loadingDialog: ProgressDialog? = null

    private lateinit var addShortcutsButton: Button

    /**
     * Each shortcut subscription is added here so that it is cut off when the activity is
     * destroyed.
     */
    private val disposables = CompositeDisposable()

    override fun onTitleBarAction(element: TitleBarPart) {
        if (element == TitleBarPart.BACK)
            finish()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.button_add_shortcuts -> {
                addShortcuts()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = GoogleAssistantBinding.inflate(layoutInflater)
        addShortcutsButton = binding.buttonAddShortcuts
        setContentView(binding.root)
        binding.toolbar.setDelegate(this)

        deviceId = intent.getStringExtra("INTENT.INTENT_DEVICE_ID")

        /*
         * Register event listeners.
         */
        binding.buttonAddShortcuts.setOnClickListener(this)

        updateButtonState()
    }

    private fun addShortcuts() {
        // Both guards return silently: with no id in the intent, or no device found for it, no
        // dialog is made and no request is sent.
        val deviceId = deviceId ?: return
        val device = DeviceSessionManager.getInstance().findDeviceRefById(deviceId) ?: return

        loadingDialog?.dismiss()
        val dialog = ProgressDialog.Builder(this).create()
        loadingDialog = dialog

        // Falls back to the label "vacuum" when the device reference or its name is null.
        val shortcuts = ShortcutService.buildShortcuts(deviceId, device.get()?.device?.deviceName ?: "vacuum")
        // Results are moved to the main thread because both branches dismiss the dialog and may
        // touch views. An error and a false result both end in the same error dialog, and only
        // true refreshes the button.
        val subscription = ShortcutService.hasShortcuts(shortcuts).observeOn(AndroidSchedulers.mainThread()).subscribeBy(onError = {
            dialog.dismiss()
            onShortcutFailure()
        }) { success ->
            dialog.dismiss()
            if (success)
                onShortcutSuccess()
            else
                onShortcutFailure()
        }

        disposables.add(subscription)
    }

    private fun onShortcutSuccess() {
        updateButtonState()
    }

    private fun onShortcutFailure() {
        showErrorDialog()
    }

    private fun updateButtonState() {
        val shortcuts = ShortcutService.listDynamicShortcuts()
        var matchingCount = 0

       // With four or more dynamic shortcuts a progress dialog is created, and both branches below
       // dismiss it once counting ends.
       if(shortcuts.size >= 4) {
           loadingDialog = ProgressDialog.Builder(this).create()
       }

        // Count the shortcuts that carry a device and one of the four cleaning operations.
        for(shortcut in shortcuts) {
            // A shortcut that gives no action leaves a null device id and is skipped.
            val action = shortcut.toShortcutAction()
            val shortcutDeviceId = action?.deviceId
            val operation = action?.operation
            if(shortcutDeviceId != null) {
                 if(operation == ShortcutOperation.START ||
                     operation == ShortcutOperation.PAUSE ||
                     operation == ShortcutOperation.RESUME ||
                     operation == ShortcutOperation.STOP) {
                    matchingCount++
                }
            }
        }
        // The button is disabled only when exactly four shortcuts match. For example, START, PAUSE
        // and STOP with a device id count 3 and leave it enabled, and five matches, such as two
        // STARTs, count 5 and also leave it enabled.
        if(matchingCount == 4){
            disableButton()
            loadingDialog?.dismiss()
        } else {
            enableButton()
            loadingDialog?.dismiss()
        }
    }

    private fun disableButton() {
        addShortcutsButton.setBackgroundResource(R.drawable.btn_bg_gray)
        addShortcutsButton.isEnabled = false
    }

    private fun enableButton() {
        addShortcutsButton.setBackgroundResource(R.drawable.button_main)
        addShortcutsButton.isEnabled = true
    }

    private fun showErrorDialog() {
        AlertDialog.Builder(this)
            .setMessage(R.string.warning_internal_error)
            .setPositiveButton(android.R.string.ok, this::onErrorDialogOk)
            .show()
    }

    private fun onErrorDialogOk(di: DialogInterface, i: Int) {
        // Nothing to do.
    }

    /**
     * Disposing pending subscriptions here stops result callbacks from dismissing dialogs or
     * changing the button after the screen is gone.
     */
    override fun onDestroy() {
        if (!disposables.isDisposed)
            disposables.dispose()

        super.onDestroy()
    }
}
