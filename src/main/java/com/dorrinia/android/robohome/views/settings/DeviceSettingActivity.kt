/*
 * Shows the settings list for one device and turns taps on its rows into checks, dialogs and
 * launches of per-feature screens. onCreate attaches the device reference named by the intent's
 * device id to a WearStatusPresenter, builds a SettingsAdapter around it and starts a consumables
 * request. The adapter reports taps back through onCellClicked. Many rows first check the
 * connection state, the isDeviceReady flag or a firmware flag, then start a screen with the device
 * id as an extra. Renaming and unbinding run Rx requests through the presenter, and the
 * CompositeDisposable that collects every subscription is disposed in onDestroy.
 */
package com.dorrinia.android.robohome.views.settings

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import activity.BaseActivity
import app.alexa.ErrorMapper
import app.binding.DeviceSettingBinding
import app.config.AppConfig
import app.device.DeviceCatalog
import app.device.DeviceSessionManager
import app.device.Generation
import app.device.IqModel
import app.feedback.AppUtils
import app.ui.GenericCell
import app.ui.ProgressDialog
import app.ui.TitleBarListener
import app.ui.TitleBarPart
import app.wear.WearStatusPresenter
import com.dorrinia.android.robohome.views.controls.CenterToolbar
import com.dorrinia.android.robohome.views.help.HelpActivity
import com.dorrinia.android.robohome.views.settings.adatpive_floor_detection.AdaptiveFloorDetectionActivity
import com.dorrinia.android.robohome.views.settings.consumable.ConsumableItemActivity
import com.dorrinia.android.robohome.views.settings.device_info.DeviceInfoActivity
import com.dorrinia.android.robohome.views.settings.device_voice.DeviceVoiceActivity
import com.dorrinia.android.robohome.views.settings.do_not_disturb.DoNotDisturbActivity
import com.dorrinia.android.robohome.views.settings.firmware_update.FirmwareUpdateActivity
import com.dorrinia.android.robohome.views.settings.google_assistant.GoogleAssistantActivity
import com.dorrinia.android.robohome.views.settings.google_home.GoogleHomeServiceActivity
import com.dorrinia.android.robohome.views.settings.kids_mode.KidsModeActivity
import com.dorrinia.android.robohome.views.settings.load_map.LoadMapActivity
import com.dorrinia.android.robohome.views.settings.schedule.ScheduleSweepActivity
import com.dorrinia.android.robohome.views.settings.share_device.ShareDeviceActivity
import com.dorrinia.android.robohome.views.settings.sweep_history.SweepHistoryActivity
import com.dorrinia.android.robohome.views.settings.sweep_partition.SweepPartitionActivity
import account.ui.DividerDecoration
import app.logging.Logger
import com.tesla.android.vacuum.goog.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import app.api.ApiErrorCode
import app.model.DeviceState
import retrofit2.HttpException as ApiException
import java.lang.ref.WeakReference
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

/**
 * Implements CellListener so the adapter can forward row taps and switch toggles, and
 * TitleBarListener so the toolbar's back element can be handled here.
 */
class DeviceSettingActivity : BaseActivity(), GenericCell.CellListener,
    TitleBarListener {

    /**
     * Both views are taken from the binding in onCreate; no other method may use them before that.
     */
    private lateinit var toolbar: CenterToolbar
    private lateinit var recyclerSettings: RecyclerView

    /**
     * Holds the dialog for the rename or unbind request in flight. Each request dismisses and
     * replaces any dialog that is still showing, so at most one is tracked at a time.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Collects the rename, unbind, consumables and find-me timer subscriptions so that onDestroy
     * can cancel them together and no callback reaches a destroyed activity.
     */
    private val disposables = CompositeDisposable()

    /**
     * Shared source of device state: containerRef, deviceInfo, wearStatus and the firmware flags
     * that onCellClicked reads.
     */
    private lateinit var viewModel: WearStatusPresenter
    /**
     * Built in onCreate from the default-device flag and a weak reference to viewModel. It is
     * refreshed on resume and after a successful rename.
     */
    private lateinit var adapterSettings: SettingsAdapter

    override fun onBackPressed() {
        val data = Intent()
        // Hands the caller the presenter's isFinished flag under the clear_map key; the clear-map
        // confirmation is the only place here that calls viewModel.markFinished().
        data.putExtra("com.dorrinia.robohome.android.intent.clear_map", viewModel.isFinished)
        // The result has to be set before super.onBackPressed(), because the superclass call
        // finishes the activity and a later setResult would not reach the caller.
        setResult(1, data)
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = DeviceSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        toolbar = binding.toolbar
        recyclerSettings = binding.recyclerSettings

        toolbar.setDelegate(this)
        // Scoped to this activity, so the presenter outlives configuration changes and is released
        // in onDestroy.
        viewModel = ViewModelProvider(this)[WearStatusPresenter::class.java]
        val deviceId = intent?.getStringExtra("INTENT.INTENT_DEVICE_ID")
        // A missing or empty id skips the lookup, so no container is attached and every later
        // containerRef read gives null.
        if (!deviceId.isNullOrEmpty()) {
            // An unknown id also leaves the presenter without a container, because
            // findDeviceRefById returning null skips attachContainer.
            DeviceSessionManager.getInstance().findDeviceRefById(deviceId)?.let { viewModel.attachContainer(it) }
        }
        // When no container is attached, the list is built as for the default device (true).
        val defaultDevice = viewModel.containerRef?.get()?.isDefaultDevice ?: true
        // The presenter is passed weakly, so the adapter does not hold it strongly.
        adapterSettings = SettingsAdapter(defaultDevice, WeakReference(viewModel), this)
        adapterSettings.setContext(this)

        // Seeds the name row from the presenter. With no deviceInfo the row keeps the adapter's
        // own default.
        viewModel.deviceInfo?.deviceName?.let {
            adapterSettings.setDeviceName(it)
        }
        // Consumables are requested only when a device id is known; this request only logs success
        // and reports some failures.
        viewModel.deviceInfo?.deviceId?.let {
            loadConsumables(it)
        }
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerSettings.layoutManager = layoutManager
        recyclerSettings.adapter = adapterSettings
        // Draws the separators between rows.
        recyclerSettings.addItemDecoration(DividerDecoration())
    }

    override fun onDestroy() {
        // Disposed before super.onDestroy(), so pending rename, unbind, consumable or timer
        // callbacks cannot touch views that are being torn down.
        if (!disposables.isDisposed)
            disposables.dispose()
        super.onDestroy()
        viewModel.release()
    }

    override fun onResume() {
        super.onResume()
        // Rebinds every row whenever the screen comes back, so changes made on a sub-screen show
        // without a reload hook.
        adapterSettings.notifyDataSetChanged()
    }

    override fun onTitleBarAction(element: TitleBarPart) {
        // The back element takes the same path as the system back key, so the clear_map result is
        // also returned from here.
        if (element == TitleBarPart.BACK)
            onBackPressed()

    }

    /**
     * Most branches follow one pattern: run the row's checks, each of which may show an alert and
     * return, then launch the feature screen with the device id under INTENT.INTENT_DEVICE_ID.
     * When the containerRef to device to deviceId chain gives null, the elvis branch shows the
     * internal-error alert instead.
     */
    override fun onCellClicked(type: GenericCell.CellType) {
        Logger.log(type.toString())
        when (type) {
            GenericCell.CellType.DEVICE_NAME -> {
                // When isDeviceReady is true, renaming is refused with the no-permission alert,
                // and the same check guards schedule, partition, find-me and clear-map.
                if(viewModel.isDeviceReady) {
                    AppUtils.showAlertDialog(this, R.string.activity_random_try_warning_no_operate_permission)
                    return
                }
                showChangeNameDialog()
            }
            GenericCell.CellType.DEVICE_INFO -> {
                viewModel.containerRef?.get()?.device?.deviceId?.let {
                    val intent = Intent(this, DeviceInfoActivity::class.java).apply {
                        putExtra("INTENT.INTENT_DEVICE_ID", viewModel.containerRef?.get()?.device?.deviceId)
                    }
                    startActivity(intent)
                } ?: AppUtils.showAlertDialog(this, R.string.warning_internal_error)
            }
            GenericCell.CellType.FIRMWARE_UPDATE -> {
                // OFFLINE and CONNECTING both count as offline here and open the generic offline
                // screen rather than the firmware screen.
                if (viewModel.wearStatus == DeviceState.OFFLINE || viewModel.wearStatus == DeviceState.CONNECTING) {
                    openOfflinePage()
                } else {
                    viewModel.containerRef?.get()?.device?.deviceId?.let {
                        val intent = Intent(this, FirmwareUpdateActivity::class.java).apply {
                            putExtra("INTENT.INTENT_DEVICE_ID", viewModel.containerRef?.get()?.device?.deviceId)
                        }
                        startActivity(intent)
                    } ?: AppUtils.showAlertDialog(this, R.string.warning_internal_error)
                }
            }
            GenericCell.CellType.SWEEP_RESULT -> {
                viewModel.containerRef?.get()?.device?.deviceId?.let {
                    val intent = Intent(this, SweepHistoryActivity::class.java).apply {
                        putExtra("INTENT.INTENT_DEVICE_ID", viewModel.containerRef?.get()?.device?.deviceId)
                    }
                    startActivity(intent)
                } ?: AppUtils.showAlertDialog(this, R.string.warning_internal_error)
            }
            GenericCell.CellType.CONSUMABLE -> {
                viewModel.containerRef?.get()?.device?.deviceId?.let {
                    val intent = Intent(this, ConsumableItemActivity::class.java).apply {
                        putExtra("INTENT.INTENT_DEVICE_ID", viewModel.containerRef?.get()?.device?.deviceId)
                    }
                    startActivity(intent)
                } ?: AppUtils.showAlertDialog(this, R.string.warning_internal_error)
            }
            GenericCell.CellType.DEVICE_VOICE -> {
                if (viewModel.wearStatus == DeviceState.OFFLINE || viewModel.wearStatus == DeviceState.CONNECTING) {
                    openOfflinePage()
                } else {
                    // Firmware is checked only after the device is known to be online. The
                    // not-supported alert shows when isBelowMinimumFirmware is false.
                    if (!viewModel.isBelowMinimumFirmware) {
                        AppUtils.showAlertDialog(this, R.string.activity_device_setting_warning_not_support_device_voice_feature)
                        return
                    }
                    viewModel.containerRef?.get()?.device?.deviceId?.let {
                        val intent = Intent(this, DeviceVoiceActivity::class.java).apply {
                            putExtra("INTENT.INTENT_DEVICE_ID", viewModel.containerRef?.get()?.device?.deviceId)
                        }
                        startActivity(intent)
                    } ?: AppUtils.showAlertDialog(this, R.string.warning_internal_error)
                }
            }
            // Tapping this row does nothing.
            GenericCell.CellType.PERSONALISE -> {
            }
            GenericCell.CellType.SCHEDULE -> {
                // This row has only the permission check and is not gated on connection state.
                if(viewModel.isDeviceReady) {
                    AppUtils.showAlertDialog(this, R.string.activity_random_try_warning_no_operate_permission)
                    return
                }
                viewModel.containerRef?.get()?.device?.deviceId?.let {
                    val intent = Intent(this, ScheduleSweepActivity::class.java).apply {
                        putExtra("INTENT.INTENT_DEVICE_ID", viewModel.containerRef?.get()?.device?.deviceId)
                    }
                    startActivity(intent)
                } ?: AppUtils.showAlertDialog(this, R.string.warning_internal_error)
            }
            GenericCell.CellType.DO_NOT_DISTURB -> {
                // These rows return right after opening the offline page, where firmware and
                // device voice use an else branch; both forms end the handler.
                if (viewModel.wearStatus == DeviceState.OFFLINE || viewModel.wearStatus == DeviceState.CONNECTING) {
                    openOfflinePage()
                    return
                }
                viewModel.containerRef?.get()?.device?.deviceId?.let {
                    val intent = Intent(this, DoNotDisturbActivity::class.java).apply {
                        putExtra("INTENT.INTENT_DEVICE_ID", viewModel.containerRef?.get()?.device?.deviceId)
                    }
                    startActivity(intent)
                } ?: AppUtils.showAlertDialog(this, R.string.warning_internal_error)
            }
            GenericCell.CellType.CHILD_SAFETY_LOCK -> {
                if (viewModel.wearStatus == DeviceState.OFFLINE || viewModel.wearStatus == DeviceState.CONNECTING) {
                    openOfflinePage()
                    return
                }
                viewModel.containerRef?.get()?.device?.deviceId?.let {
                    val intent = Intent(this, KidsModeActivity::class.java).apply {
                        putExtra("INTENT.INTENT_DEVICE_ID", viewModel.containerRef?.get()?.device?.deviceId)
                    }
                    startActivity(intent)
                } ?: AppUtils.showAlertDialog(this, R.string.warning_internal_error)
            }
            GenericCell.CellType.SMART_PRESSURIZATION -> {
                if (viewModel.wearStatus == DeviceState.OFFLINE || viewModel.wearStatus == DeviceState.CONNECTING) {
                    openOfflinePage()
                    return
                }
                // The alert text depends on ownership: isDefaultDevice == true picks the owner
                // text, and false or a missing container both pick the user text.
                if (!viewModel.isBelowBetaFirmware) {
                    val msgResId = if (viewModel.containerRef?.get()?.isDefaultDevice == true) {
                        R.string.activity_device_warning_drawing_sweep_firmware_require_for_owner
                    } else {
                        R.string.activity_device_warning_drawing_sweep_firmware_require_for_user
                    }
                    AppUtils.showAlertDialog(this, msgResId)
                    return
                }
                viewModel.containerRef?.get()?.device?.deviceId?.let {
                    val intent = Intent(this, AdaptiveFloorDetectionActivity::class.java).apply {
                        putExtra("INTENT.INTENT_DEVICE_ID", viewModel.containerRef?.get()?.device?.deviceId)
                    }
                    startActivity(intent)
                } ?: AppUtils.showAlertDialog(this, R.string.warning_internal_error)
            }
            GenericCell.CellType.SWEEP_PARTITION -> {
                if(viewModel.isDeviceReady) {
                    AppUtils.showAlertDialog(this, R.string.activity_random_try_warning_no_operate_permission)
                    return
                }
                // The firmware check runs before the connection check here, so an offline device
                // on old firmware gets the firmware alert, not the offline page. Ownership is
                // tested the other way round from the row above: only isDefaultDevice == false
                // picks the user text, so a missing container gets the owner text.
                if (!viewModel.isBelowAlphaFirmware) {
                    val msgResId = if (viewModel.containerRef?.get()?.isDefaultDevice == false) {
                        R.string.warning_firmware_update_user
                    } else {
                        R.string.warning_firmware_update_owner
                    }
                    AppUtils.showAlertDialog(this, msgResId)
                    return
                }
                if (viewModel.wearStatus == DeviceState.OFFLINE || viewModel.wearStatus == DeviceState.CONNECTING) {
                    openOfflinePage()
                    return
                }
                viewModel.containerRef?.get()?.device?.deviceId?.let {
                    val intent = Intent(this, SweepPartitionActivity::class.java).apply {
                        putExtra("INTENT.INTENT_DEVICE_ID", viewModel.containerRef?.get()?.device?.deviceId)
                    }
                    startActivity(intent)
                } ?: AppUtils.showAlertDialog(this, R.string.warning_internal_error)
            }
            GenericCell.CellType.FIND_ME -> {
                if(viewModel.isDeviceReady) {
                    AppUtils.showAlertDialog(this, R.string.activity_random_try_warning_no_operate_permission)
                    return
                }
                // Unlike most rows, offline here shows an alert in place of the offline page,
                // because find-me needs the device to respond right away.
                if (viewModel.wearStatus == DeviceState.OFFLINE || viewModel.wearStatus == DeviceState.CONNECTING) {
                    AppUtils.showAlertDialog(this, R.string.warning_device_is_offline)
                    return
                }
                startFindMe()
            }
            GenericCell.CellType.HELP -> {
                // The help screen opens even with no device attached, because its extras do not
                // depend on the container.
                val intent = Intent(this, HelpActivity::class.java).apply {
                    putExtra(
                        "com.dorrinia.android.robohome.intent.help_type",
                        HelpActivity.HelpType.VACUUM_DEVICE_HELP.name
                    )
                    // Only under this app configuration does the screen also get a model name,
                    // chosen from the device's generation.
                    if (AppConfig.getInstance().isTesla) {
                        val deviceCategory = DeviceCatalog.instance.getGeneration(
                            viewModel.deviceInfo?.manufacturerId,
                            viewModel.deviceInfo?.modelId
                        )
                        // GEN_TWO maps to one model constant and every other generation, including
                        // any lookup from null manufacturer or model ids, maps to the other.
                        val modelType = when (deviceCategory) {
                            Generation.GEN_TWO -> {
                                HelpActivity.TeslaModel.TESLA_iQ600.name
                            }
                            else -> {
                                HelpActivity.TeslaModel.TESLA_iQ500.name
                            }
                        }
                        putExtra("com.dorrinia.android.robohome.intent.help.model_type", modelType)
                    }
                }
                startActivity(intent)
            }
            // This row checks the connection before the firmware version, the reverse of the
            // partition row.
            GenericCell.CellType.LOAD_MAP -> {
                if (viewModel.wearStatus == DeviceState.OFFLINE || viewModel.wearStatus == DeviceState.CONNECTING) {
                    openOfflinePage()
                    return
                }
                if (!viewModel.isBelowStableFirmware) {
                    val msgResId = if (viewModel.containerRef?.get()?.isDefaultDevice == false) {
                        R.string.warning_firmware_update_user
                    } else {
                        R.string.warning_firmware_update_owner
                    }
                    AppUtils.showAlertDialog(this, msgResId)
                    return
                }
                viewModel.containerRef?.get()?.device?.deviceId?.let {
                    val intent = Intent(this, LoadMapActivity::class.java).apply {
                        putExtra("INTENT.INTENT_DEVICE_ID", viewModel.containerRef?.get()?.device?.deviceId)
                    }
                    startActivity(intent)
                } ?: AppUtils.showAlertDialog(this, R.string.warning_internal_error)
            }
            GenericCell.CellType.SHARE_DEVICE -> {
                // Sharing has no connection or firmware check.
                viewModel.containerRef?.get()?.device?.deviceId?.let {
                    val intent = Intent(this, ShareDeviceActivity::class.java).apply {
                        putExtra("INTENT.INTENT_DEVICE_ID", viewModel.containerRef?.get()?.device?.deviceId)
                    }
                    startActivity(intent)
                } ?: AppUtils.showAlertDialog(this, R.string.warning_internal_error)
            }
            GenericCell.CellType.UNBIND -> {
                // The unbind dialog itself returns early when deviceInfo is null.
                showUnbindDialog()
            }
            GenericCell.CellType.REPORT_BUG -> {
                // Sends through any app that accepts ACTION_SEND; the type string is set as
                // written.
                val intent = Intent(Intent.ACTION_SEND).apply {
                    this.type = "plain/text"
                    putExtra(Intent.EXTRA_EMAIL, arrayOf("support@vendor.example"))
                    putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.activity_contact_us_text_technical_support))
                    val deviceId = viewModel.containerRef?.get()?.device?.deviceId
                    // Only a model id equal to IqModel.IQ500.id gets the first label; any other
                    // id, or a null one when no container is attached, gets the second.
                    val modelType = if (viewModel.containerRef?.get()?.device?.modelId == IqModel.IQ500.id) "iQ500" else "iQ600"
                    // The format string is filled in order with the device id and the model label.
                    // A null device id is formatted by String.format as the text null.
                    val emailText = String.format(
                        resources.getString(R.string.activity_device_setting_report_bug_text), deviceId, modelType)
                    putExtra(Intent.EXTRA_TEXT, emailText)
                }
                // The chooser is shown every time, so the user picks the sending app even when one
                // is set as default.
                startActivity(Intent.createChooser(intent, ""))
            }
            GenericCell.CellType.GOOGLE_HOME -> {
                viewModel.containerRef?.get()?.device?.deviceId?.let {
                    // Qualified with this@DeviceSettingActivity because the apply block changes
                    // the meaning of a bare this.
                    val intent = Intent(this@DeviceSettingActivity, GoogleHomeServiceActivity::class.java).apply {
                        putExtra("INTENT.INTENT_DEVICE_ID", viewModel.containerRef?.get()?.device?.deviceId)
                    }
                    startActivity(intent)
                } ?: AppUtils.showAlertDialog(this, R.string.warning_internal_error)
            }
            GenericCell.CellType.CLEAR_MAP -> {
                // Clearing the map has three checks in order: permission, connection (an alert,
                // not the offline page) and firmware, before the confirmation dialog.
                if(viewModel.isDeviceReady) {
                    AppUtils.showAlertDialog(this, R.string.activity_random_try_warning_no_operate_permission)
                    return
                }
                if (viewModel.wearStatus == DeviceState.OFFLINE || viewModel.wearStatus == DeviceState.CONNECTING) {
                    AppUtils.showAlertDialog(this, R.string.warning_device_is_offline)
                    return
                }
                if (!viewModel.isBelowRecommendedFirmware) {
                    val msgResId = if (viewModel.containerRef?.get()?.isDefaultDevice == false) {
                        R.string.warning_firmware_update_user
                    } else {
                        R.string.warning_firmware_update_owner
                    }
                    AppUtils.showAlertDialog(this, msgResId)
                    return
                }
                showClearMapDialog()
            }
            GenericCell.CellType.GOOGLE_ASSISTANT -> {
                val deviceId = viewModel.containerRef?.get()?.device?.deviceId
                // This row launches with no null check on the id or the container, so the extra
                // may be null.
                val intent = Intent(this, GoogleAssistantActivity::class.java).apply {
                    putExtra("INTENT.INTENT_DEVICE_ID", deviceId)
                }
                startActivity(intent)
            }
            // Divider rows are layout only and ignore taps.
            GenericCell.CellType.DIVIDER -> return
            // Rows of the account screen never appear here.
            else -> {}
        }
    }

    /**
     * Required by CellListener; switch toggles on this screen take no action.
     */
    override fun onSwitchToggled(type: GenericCell.CellType, isOn: Boolean) {

    }

    /**
     * The rename flow: this dialog collects a name, changeDeviceName checks it and either reopens
     * this dialog with an alert or sends the update.
     */
    private fun showChangeNameDialog() {
        // Without deviceInfo there is no current name to edit and nothing to update, so no dialog
        // is shown.
        if (viewModel.deviceInfo == null) return
        // Inflated with a null parent because AlertDialog.setView attaches the view itself.
        val dialogView = layoutInflater.inflate(R.layout.dialog_change_name, null)
        val inputName = dialogView.findViewById<EditText>(R.id.input_name)!!
        inputName.requestFocus()
        // display original device name.
        val deviceName = viewModel.deviceInfo?.deviceName ?: ""
        inputName.hint = deviceName
        inputName.setText(deviceName)
        // Places the cursor after the last character, so typing appends to the current name rather
        // than inserting before it.
        inputName.setSelection(deviceName.length)
        // Not cancelable, so the dialog closes only through OK or Cancel and the dismiss listener
        // always hides the keyboard.
        val dialog = AlertDialog.Builder(this)
            .setCancelable(false)
            .setTitle(R.string.activity_device_center_warning_title_change_device_name)
            .setView(dialogView)
            .setPositiveButton(android.R.string.ok) { _, _ -> changeDeviceName(inputName.text.toString()) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> }
            .create()
        // Delayed because the window must be showing before the keyboard can attach to the field.
        dialog.setOnShowListener { AppUtils.showKeyboardDelayed(this, inputName) }
        dialog.setOnDismissListener { AppUtils.hideKeyboard(this, inputName) }
        dialog.show()
    }

    /**
     * Clearing the map is refused while firmware or voice data is updating. In any other state,
     * including a missing container, the confirmation's OK calls markFinished, which is later
     * passed back through the clear_map result.
     */
    private fun showClearMapDialog() {
        when (viewModel.containerRef?.get()?.stateSubject?.value) {
            DeviceState.FIRMWARE_UPDATING -> {
                AppUtils.showAlertDialog(this, R.string.activity_device_warning_firmware_updating_forbid_operating)
            }
            DeviceState.SPEECH_UPDATING -> {
                AppUtils.showAlertDialog(this, R.string.activity_device_warning_voice_updating_forbid_operating)
            }
            else -> {
                AppUtils.showOkCancelDialog(
                    this, R.string.activity_device_setting_warning_confirm_clear_map,
                    { _, _ -> viewModel.markFinished() },
                    { _, _ -> })
            }
        }
    }

    private fun showUnbindDialog() {
        if (viewModel.deviceInfo == null) return
        // The dialog title is built from the device name. showUnbindDialog has already returned
        // when deviceInfo is null.
        val msg = String.format(getString(R.string.activity_device_center_warning_title_confirm_to_delete_device), viewModel.deviceInfo?.deviceName)
        AlertDialog.Builder(this)
            .setTitle(msg)
            .setMessage(R.string.activity_device_center_warning_delete_device)
            .setPositiveButton(R.string.activity_device_center_button_confirm_delete_device) { _, _ -> deleteDevice() }
            .setNegativeButton(android.R.string.cancel) { _, _ -> }
            .show()
    }

    /**
     * Dismisses any leftover progress dialog first, so a repeated rename never leaves an older
     * dialog behind.
     */
    private fun changeDeviceName(deviceName: String) {
        if (progressDialog?.isShowing == true) {
            progressDialog?.dismiss()
            progressDialog = null
        }
        progressDialog = ProgressDialog.Builder(this).create()
        // Only a non-blank name of at most 20 characters is sent. For example, three spaces is
        // blank and gets the empty-name alert, and 21 letters gets the length alert.
        if (deviceName.isEmpty() || deviceName.length > 20 || deviceName.isBlank()) {

            progressDialog?.dismiss()

            // isEmpty implies isBlank, so checking isBlank alone decides which of the two messages
            // is shown.
            val msgResId = if (deviceName.isEmpty() || deviceName.isBlank()) {
                R.string.activity_device_center_warning_device_name_empty
            } else {
                R.string.activity_device_center_warning_device_name_length_invalid
            }
            // OK on the alert reopens the rename dialog, which is filled again from
            // viewModel.deviceInfo, not from the rejected input.
            AppUtils.showAlertDialog(this, msgResId) { _, _ -> showChangeNameDialog() }
        } else {
            // Edits a copy, so the presenter's deviceInfo keeps the old name until the update
            // reports success. With null deviceInfo the update is called with null.
            val updatedDeviceInfo = viewModel.deviceInfo?.copy()?.also { it.deviceName = deviceName }
            // The result is observed on the main thread because both callbacks touch dialogs and
            // the adapter.
            val disposable = viewModel.updateDeviceInfo(updatedDeviceInfo)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
        onSuccess = {
            progressDialog!!.dismiss()
            if (it != null) {
                // The name the request returns, not the typed one, is what the row shows
                // afterwards.
                adapterSettings.setDeviceName(it)
                adapterSettings.notifyDataSetChanged()
            }
        },
        onError = {
            progressDialog!!.dismiss()
            if (it is ApiException) {
                // ErrorMapper turns the HTTP error into an error response, and a null result falls
                // through to the network-error branch.
                val errorResponse = ErrorMapper.map(it)

                when (errorResponse?.code) {
                    // Invalid user id, invalid refresh token and missing login info all count as
                    // an expired login.
                    ApiErrorCode.INVALID_USER_ID -> {
                        showLoginExpiredWarning()
                    }
                    ApiErrorCode.INVALID_REFRESH_TOKEN -> {
                        showLoginExpiredWarning()
                    }
                    ApiErrorCode.NO_LOGIN_INFO -> {
                        showLoginExpiredWarning()
                    }
                    ApiErrorCode.FORBIDDEN -> {
                        // The trial-expired text needs both isDeviceReady and an isExpired of
                        // exactly true; otherwise the owner-revoked text is shown. Either way, OK
                        // closes the device center.
                        val msgResId = if (viewModel.isDeviceReady && viewModel.deviceInfo!!.isExpired == true) {
                            R.string.activity_random_try_warning_trial_expired
                        } else {
                            R.string.warning_device_owner_revoked_access_permission
                        }
                        AppUtils.showAlertDialog(this, msgResId) { _, _ -> finishDeviceCenter() }
                    }
                    else -> {
                        // An unrecognised code uses the HTTP status to choose the message: for
                        // example, 503 gives the server-error alert, and 404 or a null mapping
                        // gives the network-error alert.
                        if (errorResponse != null && errorResponse.statusCode >= 500) {
                            AppUtils.showAlertDialog(this, R.string.warning_server_error)
                        } else {
                            AppUtils.showAlertDialog(this, R.string.warning_network_error)
                        }
                    }
                }
                }
                else if (it is SocketTimeoutException) {
                    // socket timeout
                    AppUtils.showAlertDialog(this, R.string.warning_network_timeout)
                } else if (it is UnknownHostException) {
                    // An unknown host is reported through the base activity's network error
                    // handler, not through an alert shown here.
                    showNetworkError()
                }
                else if (it is ConnectException) {
                    // could be refused connection
                    AppUtils.showAlertDialog(this, R.string.warning_network_timeout)
                } else {
                    // unknown error
                    AppUtils.showAlertDialog(this, R.string.warning_internal_error)
                }})
            // Added so onDestroy cancels the request if the activity closes before the server
            // answers.
            disposables.add(disposable)
        }
    }

    /**
     * The unbind request. On completion the device center is closed because the device no longer
     * belongs to this list.
     */
    private fun deleteDevice() {
        if (viewModel.deviceInfo == null) return
        // Same replacement of the progress dialog as in changeDeviceName, so only one dialog is
        // tracked.
        if (progressDialog?.isShowing == true) {
            progressDialog?.dismiss()
            progressDialog = null
        }
        progressDialog = ProgressDialog.Builder(this).create()
        // startResetFlow signals only completion or an error, so success has no value to show and
        // goes straight to closing the screen.
        val disposable = viewModel.startResetFlow()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
        onComplete = {
            progressDialog?.dismiss()
            finishDeviceCenter()

        },
        onError = {
            progressDialog?.dismiss()
            if (it is ApiException) {
                // Errors are mapped exactly as for renaming: expired-login codes, FORBIDDEN with
                // the trial check, then the status code threshold of 500.
                val errorResponse = ErrorMapper.map(it)
                when (errorResponse?.code) {
                    ApiErrorCode.INVALID_USER_ID -> {
                        showLoginExpiredWarning()
                    }
                    ApiErrorCode.INVALID_REFRESH_TOKEN -> {
                        showLoginExpiredWarning()
                    }
                    ApiErrorCode.NO_LOGIN_INFO -> {
                        showLoginExpiredWarning()
                    }
                    ApiErrorCode.FORBIDDEN -> {
                        val msgResId = if (viewModel.isDeviceReady && viewModel.deviceInfo!!.isExpired == true) {
                            R.string.activity_random_try_warning_trial_expired
                        } else {
                            R.string.warning_device_owner_revoked_access_permission
                        }
                        AppUtils.showAlertDialog(this, msgResId) { _, _ -> finishDeviceCenter() }
                    }
                    else -> {
                        if (errorResponse != null && errorResponse.statusCode >= 500) {
                            AppUtils.showAlertDialog(this, R.string.warning_server_error)
                        } else {
                            AppUtils.showAlertDialog(this, R.string.warning_network_error)
                        }
                    }
                }
            } else if (it is SocketTimeoutException) {
                // socket timeout
                AppUtils.showAlertDialog(this, R.string.warning_network_timeout)
            } else if (it is UnknownHostException) {
                // An unknown host is reported through showNetworkError, as in the rename flow.
                showNetworkError()
            } else if (it is ConnectException) {
                // could be refused connection
                AppUtils.showAlertDialog(this, R.string.warning_network_timeout)
            } else {
                // unknown error
                AppUtils.showAlertDialog(this, R.string.warning_internal_error)
            }
        })
        // Tracked so the reset callbacks cannot fire after the activity is gone.
        disposables.add(disposable)
    }

    /**
     * Loads supply data in the background when the screen opens. Success only logs, and only some
     * failures reach the user.
     */
    private fun loadConsumables(deviceId: String) {
        // The weak reference is read only in the FORBIDDEN branch; the other branches use the
        // activity directly.
        val weakSelf = WeakReference(this)
        // The emitted value is ignored here.
        val disposable = viewModel.getSupplyMoshis(deviceId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ _ ->
                Logger.log("get consumables success")
            }, { error ->
                if (error is ApiException) {
                    val errorResponse = ErrorMapper.map(error)
                    // Codes other than the expired-login group and FORBIDDEN are dropped without
                    // an alert, unlike the rename and unbind handlers.
                    when (errorResponse?.code) {
                        ApiErrorCode.INVALID_USER_ID -> {
                           showLoginExpiredWarning()
                        }
                        ApiErrorCode.INVALID_REFRESH_TOKEN -> {
                            showLoginExpiredWarning()
                        }
                        ApiErrorCode.NO_LOGIN_INFO -> {
                            showLoginExpiredWarning()
                        }
                        ApiErrorCode.FORBIDDEN -> {
                            // The trial-expired text needs both flags to be true through the weak
                            // reference; a cleared reference or a null flag picks the
                            // owner-revoked text.
                            val msgResId = if (weakSelf.get()?.viewModel?.isDeviceReady == true && weakSelf.get()?.viewModel?.deviceInfo?.isExpired == true) {
                                R.string.activity_random_try_warning_trial_expired
                            } else {
                                R.string.warning_device_owner_revoked_access_permission
                            }
                            AppUtils.showAlertDialog(this, msgResId) { _, _ -> finishDeviceCenter() }
                        }
                        else -> {
                        }
                    }
                } else if (error is ConnectException) {
                    // could be refused connection
                    AppUtils.showAlertDialog(this, R.string.warning_network_timeout)
                }
            })
        // Tracked so the request cannot call back into a destroyed activity.
        disposables.add(disposable)
    }

    /**
     * Tells the device to identify itself, then shows the find-me row's description for 5 seconds.
     */
    private fun startFindMe() {
        // Any progress indicator from the presenter is hidden first, since find-me gives no result
        // to wait for.
        viewModel.hideProgress()
        // With no attached container the safe call skips the command, but the description below is
        // still shown.
        viewModel.containerRef?.get()?.findMe()
        // children covers only the row views currently attached, so a find-me row that is scrolled
        // off screen is not marked.
        for (view in recyclerSettings.children.asIterable()) {
            if (view is GenericCell && view.cellType == GenericCell.CellType.FIND_ME) {
                view.setDescriptionVisible(true)
            }
        }
        // hide the find-me description again after 5 seconds
        val disposable = Observable.timer(
            5L,
            TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorResumeNext { throwable: Throwable? -> Observable.just(-1L) }
            .subscribeBy(onNext = { _: Long ->
                for (view in recyclerSettings.children.asIterable()) {
                    if (view is GenericCell && view.cellType == GenericCell.CellType.FIND_ME) {
                        view.setDescriptionVisible(false)
                    }
                }
            })
        // Tracked so the timer is cancelled in onDestroy and never walks the list of a destroyed
        // activity.
        disposables.add(disposable)
    }

    /**
     * Opens the generic offline screen with no extras, so it does not know which device is
     * offline.
     */
    private fun openOfflinePage() {
        val intent = Intent(this@DeviceSettingActivity, SettingOfflineActivity::class.java)
        startActivity(intent)
    }
}
