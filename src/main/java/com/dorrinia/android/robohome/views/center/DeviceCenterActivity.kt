/*
 * Runs the home screen that pages horizontally through the user's devices. Each page shows one
 * device card, and its area, time and battery streams feed the sweep panel below the list. An
 * extra last page swaps that panel for an add-device button. `DeviceListPresenter` supplies the
 * device list, and `PageScrollTracker` reports each snapped page to `onOffsetChanged`, which
 * drives `showPage`. Subscriptions collect in one `CompositeDisposable` that `onDestroy` disposes.
 * Lifecycle callbacks refresh the device list and messages on each resume, and the area unit and
 * avatar on each start.
 */
package com.dorrinia.android.robohome.views.center

import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.doOnNextLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import activity.BaseActivity
import activity.TransientStore
import com.dorrinia.android.common_models.moshi.DeviceMoshi
import com.dorrinia.android.robohome.BaseApplication
import com.dorrinia.android.robohome.views.account.AccountActivity
import com.dorrinia.android.robohome.views.add_new_device.AddNewDeviceActivity
import com.dorrinia.android.robohome.views.controls.CenterToolbar
import com.dorrinia.android.robohome.views.device.DeviceActivity
import com.dorrinia.android.robohome.views.message_center.MessageCenterActivity
import com.tesla.android.vacuum.goog.R
import app.config.AppConfig
import app.config.LanguageManager as LocaleManager
import app.binding.ActivityDeviceCenterBinding
import app.devicecontrol.DeviceEventCallback
import app.devicecontrol.DeviceListAdapter
import app.devicecontrol.DeviceListPresenter
import app.devicecontrol.DeviceViewHolder
import app.devicecontrol.PageScrollTracker
import app.feedback.AppUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import app.logging.Logger
import app.broadcast.MessageRepository
import app.api.ApiErrorCode
import app.device.DeviceEvent
import app.state.UserManager
import app.ui.TitleBarListener
import app.ui.TitleBarPart
import app.alexa.ErrorMapper
import app.alexa.NetworkStatus
import app.alexa.UnitConverter
import app.alexa.getErrorHandler
import java.lang.ref.WeakReference
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Implements the callbacks of the toolbar, device cards, page tracker, message badges and device
 * events, so those components call back into this activity.
 */
class DeviceCenterActivity : BaseActivity(), DeviceEventCallback, TitleBarListener,
    DeviceViewHolder.DeviceActionListener, PageScrollTracker.OffsetListener, MessageRepository.UnreadBadgeListener
{

    // Views
    private lateinit var toolbar : CenterToolbar
    // Horizontal list with one device card per page; snapping is handled by `snapHelper`.
    private lateinit var recyclerDevices : RecyclerView
    // Panel under the list with a device's area, time and battery; hidden on the last page.
    private lateinit var layoutSweepInfo : ConstraintLayout
    private lateinit var textAreaData : TextView
    private lateinit var textTimeData : TextView
    private lateinit var textBatteryData : TextView
    private lateinit var textAreaUnit : TextView
    private lateinit var buttonSweep : Button
    // Shown in place of `layoutSweepInfo` when the last page is selected.
    private lateinit var layoutLastPage : LinearLayout
    private lateinit var buttonAdd : Button
    private lateinit var pagerIndicator: PagerIndicator

    // Business
    private lateinit var viewModel : DeviceListPresenter
    // Holds the selected card's area subscription so `showPage` can dispose it when another page
    // is chosen; the next three fields do the same for time, battery and button text.
    private var areaDisposable : Disposable? = null
    private var timeDisposable : Disposable? = null
    private var batteryDisposable : Disposable? = null
    private var buttonDisposable : Disposable? = null
    // Holds the current device-list subscription so `loadDevices` can replace it instead of
    // stacking a new one on each resume.
    private var listDisposable : Disposable? = null
    // Reports snapped page changes back to this activity through `onOffsetChanged`; it holds the
    // activity by weak reference.
    private var snapHelper = PageScrollTracker(WeakReference(this))
    // Receives this activity as the listener for card actions such as selection and rename.
    private var deviceAdapter = DeviceListAdapter(this)

    // Collects every subscription made here; disposed once in `onDestroy`.
    private val disposables: CompositeDisposable = CompositeDisposable()

    companion object {

        // Click handlers are static and take the activity as an argument, and they forward to its
        // private methods.
        @JvmStatic
        private fun onSweepClick(activity: DeviceCenterActivity, v: View) {
            activity.startSweep()
        }

        @JvmStatic
        private fun onAddClick(activity: DeviceCenterActivity, v: View) {
            activity.openAddNewDevice()
        }
    }

    // Checks the card on the current page before sweeping, and warns then returns at the first
    // failed check: robot connection, trial view-only access, reachability, availability.
    private fun startSweep() {
        val pageIndex = viewModel.pageIndex
        // Yields no card if no page is recorded, if the index is past the adapter's items, or if
        // that position has no `DeviceViewHolder` bound; in each of these cases the method returns
        // silently.
        val selectedDevice = if (pageIndex != null && pageIndex < deviceAdapter.getItemCount()) {
            (recyclerDevices.findViewHolderForAdapterPosition(pageIndex) as? DeviceViewHolder)
        } else {
            null
        } ?: return

        // A missing presenter reference counts as not connected, because `!= true` also catches
        // null.
        if (selectedDevice.viewModel.getPresenterRef()?.get()?.isRobotConnected() != true) {
            AppUtils.showWarning(this, R.string.warning_mqtt_connection_error)
            return
        }

        val moshi = selectedDevice.viewModel.getPresenterRef()
            ?.get()
            ?.getDevice()
        // `== true` lets a null device pass this check, so only devices flagged as trial view-only
        // are refused here.
        if (moshi?.isTrialViewOnly() == true) {
            AppUtils.showWarning(
                this,
                R.string.activity_random_try_warning_no_operate_permission
            )
            return
        }

        if (!selectedDevice.isDeviceReachable()) {
            AppUtils.showWarning(this, R.string.warning_device_is_offline)
            return
        }

        if (!selectedDevice.isDeviceAvailable()) {
            AppUtils.showWarning(this, R.string.activity_device_warning_sweep_disabled)
            return
        }

        // Reached only after every check above has passed.
        selectedDevice.release()
    }

    // Prefills the input with the current name, with the cursor at its end, and shows an OK/Cancel
    // dialog that cannot be cancelled by tapping outside.
    private fun showChangeNameDialog(nDevice: DeviceMoshi) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_change_name, null)
        val inputName = dialogView.findViewById<EditText>(R.id.input_name)!!
        inputName.requestFocus()
        // A null name becomes an empty string, so the hint and selection length are 0.
        val originalName = nDevice.deviceName ?: ""
        inputName.setText(originalName, TextView.BufferType.EDITABLE)
        inputName.hint = originalName
        inputName.setSelection(originalName.length)

        // The rename request is built from a copy with `status` cleared, and it is the copy's name
        // that gets changed on confirm.
        val snapshot = nDevice.copy(status = null)

        val dialog = AlertDialog.Builder(this)
            .setCancelable(false)
            .setView(dialogView)
            .setTitle(R.string.activity_device_center_warning_title_change_device_name)
            .setPositiveButton(android.R.string.ok) { d, w ->
                onChangeNameConfirmed(inputName, snapshot, this, d, w)
            }
            .setNegativeButton(android.R.string.cancel) { d, w ->
                onCancelClick(d, w)
            }
            .create()

        // The keyboard is raised when the dialog appears and hidden when it is dismissed.
        dialog.setOnShowListener { 
            onNameDialogShown(this, inputName, it) 
        }
        dialog.setOnDismissListener { 
            onNameDialogDismissed(this, inputName, it) 
        }
        dialog.show()
    }

    // Validates the typed name, then sends the rename through the presenter and maps any failure
    // to a warning; success is only logged.
    private fun onChangeNameConfirmed(
        inputName: EditText,
        nDevice: DeviceMoshi,
        activity: DeviceCenterActivity,
        d: DialogInterface,
        which: Int
    ) {
        val newName = inputName.text.toString()
        // Accepts 1 to 20 characters with at least one non-space. Example: a 25-character name
        // falls to the next branch. An empty name, or one of only spaces such as "   ", fails both
        // tests and gets the empty-name warning.
        if (newName.length in 1..20 && !newName.isBlank()) {
            nDevice.deviceName = newName
            val updateDisposable = activity.viewModel.renameDevice(nDevice)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = { error ->
                        if (error is retrofit2.HttpException) {
                            // For HTTP failures the three auth-related codes mean the session is
                            // gone, so the user gets the login-expired prompt instead of a network
                            // message.
                            val apiError = ErrorMapper.map(error)
                            if (apiError?.code != ApiErrorCode.INVALID_USER_ID
                                && apiError?.code != ApiErrorCode.NO_LOGIN_INFO
                                && apiError?.code != ApiErrorCode.INVALID_REFRESH_TOKEN
                            ) {
                                // Example: a mapped 503 shows the server-error warning, while a
                                // 404 shows the network-error one. When the mapper returns null,
                                // its code compares unequal to all three auth codes, so it also
                                // shows the network-error warning.
                                if (apiError != null && apiError.statusCode >= 500) {
                                    AppUtils.showWarning(activity, R.string.warning_server_error)
                                } else {
                                    AppUtils.showWarning(activity, R.string.warning_network_error)
                                }
                            } else {
                                activity.showLoginExpiredWarning()
                            }
                        } else if (error is SocketTimeoutException) {
                            AppUtils.showWarning(activity, R.string.warning_network_timeout)
                        } else if (error is UnknownHostException) {
                            // An unresolved host is treated as having no connection at all and
                            // gets its own prompt, while timeouts and refused connections share
                            // the timeout warning.
                            activity.showNetworkError()
                        } else if (error is ConnectException) {
                            AppUtils.showWarning(activity, R.string.warning_network_timeout)
                        } else {
                            AppUtils.showWarning(activity, R.string.warning_internal_error)
                        }
                    },
                    onSuccess = { Logger.debug("OK") }
                )
            // Tracked so the request is disposed when the activity is destroyed.
            activity.disposables.add(updateDisposable)
        } else if (newName.isNotEmpty() && !newName.isBlank()) {
            AppUtils.showWarning(activity, R.string.activity_device_center_warning_device_name_length_invalid)
        } else {
            AppUtils.showWarning(activity, R.string.activity_device_center_warning_device_name_empty)
        }
    }

    // Opens an email chooser addressed to support, with the same address in CC.
    private fun sendEmail() {
        val uri = Uri.parse("mailto:support@vendor.example")
        val ccAddresses = arrayOf("support@vendor.example")

        val emailIntent = Intent(Intent.ACTION_SENDTO, uri)
        emailIntent.putExtra(Intent.EXTRA_CC, ccAddresses)
        startActivity(Intent.createChooser(emailIntent, "Email"))
    }

    // Requests device messages, broadcasts and invitations in parallel, each with 0 and 20 as
    // paging arguments. Results arrive on the main thread.
    private fun loadMessages(){
        val messageRepository = MessageRepository.getInstance()

        // The current app language selects the language of the device messages.
        val langCode = LocaleManager.getInstance(BaseApplication.getInstance()).language.locale.toString()
        val devicesDisposable = messageRepository.getDeviceMessages(langCode,0,20)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { data -> onDeviceMessagesLoaded(data) },
                { error -> onDeviceMessagesError(error) }
            )
        disposables.add(devicesDisposable)


        // Broadcasts are requested with the configured app name as well as the paging arguments.
        val broadcastDisposable = messageRepository.getBroadcastMessages(0,20, AppConfig.getInstance().name)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { data -> onBroadcastLoaded(data) },
                { error -> onBroadcastError(error) }
            )
        disposables.add(broadcastDisposable)

        val invitationsDisposable = messageRepository.getInvitations()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { data -> onInvitationsLoaded(data) },
                { error -> onInvitationsError(error) }
            )
        disposables.add(invitationsDisposable)
    }

    // Asks the presenter to reload, then re-subscribes to its device stream so each emission
    // rebuilds the adapter and resets paging to the first page.
    private fun loadDevices(){
        viewModel.refreshDeviceList()

        // `CompositeDisposable.remove` also disposes, so the previous resume's subscription stops
        // before the new one starts.
        listDisposable?.let { disposables.remove(it) }
        // Every emission replaces the whole list and resets the indicator to page 0. The page
        // count is one more than the devices, for example 2 devices give 3 pages, indices 0 to 2.
        val subscription = viewModel.devicesSubject
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = getErrorHandler(),
                onNext = { devices ->
                    deviceAdapter.devices = devices.toMutableList()
                    deviceAdapter.notifyDataSetChanged()
                    pagerIndicator.setCheckedIndex(0)
                    pagerIndicator.setPageCount(devices.size + 1)
                    snapHelper.setExtent(devices.size + 1)
                })
        listDisposable = subscription
        disposables.add(subscription)
    }

    private fun loadToolbarImage(){
        // The avatar is decoded only when bytes are present; `decodeByteArray` returns null for
        // data it cannot decode, which leaves the toolbar image unchanged.
        val bytes = UserManager.secondaryUser.avatar
        if (bytes != null && !bytes.isEmpty()) {
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            if (bitmap != null) toolbar.setLeftImage(bitmap)
        }
    }


    private fun onInvitationsLoaded(invitations: List<Any>){
    }

    // Load failures are only logged; the screen keeps working without messages.
    private fun onInvitationsError(t: Throwable){
        Logger.error("get invitations failed" + t.message)
    }

    private fun onDeviceMessagesLoaded(invitations: List<Any>){
    }

    private fun onDeviceMessagesError(t: Throwable){
        Logger.error("get device messages failed" + t.message)
    }

    private fun onBroadcastLoaded(invitations: List<Any>){
    }

    private fun onBroadcastError(t: Throwable){
        Logger.error("get broadcast messages failed" + t.message)
    }

    // Opens the add-device screen once a screenshot of this screen is ready. The bitmap is stored
    // under a key for that screen to use as its background. If capture fails, the screen opens
    // without it.
    private fun openAddNewDevice() {
        disposables.add(AppUtils.captureScreenshot(this).subscribeBy(
            onError = { throwable -> startActivity(Intent(this, AddNewDeviceActivity::class.java)) },
            onSuccess = { bitmap ->
                TransientStore.put("activity.add_new_device.background", bitmap)
                startActivity(Intent(this, AddNewDeviceActivity::class.java))
            }
        ))
    }

    // Shown from `onCreate` only when the launching intent carries the after-sales extra; the
    // contact button opens the email chooser.
    private fun showAfterSalesPrompt(){
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.dialog_prompt_after_sales_title_tesla)
            .setMessage(R.string.dialog_prompt_after_sales_desc_tesla)
            .setPositiveButton(R.string.dialog_prompt_after_sales_btn_contact) { d, w -> 
                onContactClick(this, d, w) 
            }
            .setNegativeButton(R.string.dialog_prompt_after_sales_btn_close) { d, w -> 
                onCloseClick(d, w) 
            }
            .show()
    }

    // Records the page in the presenter, then shows either the last-page button or the sweep panel
    // bound to the card on that page.
    private fun showPage(pageIndex: Int){
        viewModel.pageIndex = pageIndex
        // The final adapter position is the last page, which has no device data to show.
        if (pageIndex == deviceAdapter.getItemCount() - 1) {
            layoutSweepInfo.setVisibility(View.INVISIBLE)
            layoutLastPage.setVisibility(View.VISIBLE)
        } else {
            layoutSweepInfo.setVisibility(View.VISIBLE)
            layoutLastPage.setVisibility(View.INVISIBLE)
            // A card not laid out yet (the list just arrived) is shown after the next layout,
            // unless another page was chosen meanwhile.
            val viewHolder = recyclerDevices.findViewHolderForAdapterPosition(pageIndex) as? DeviceViewHolder
                ?: return recyclerDevices.doOnNextLayout { if (viewModel.pageIndex == pageIndex) showPage(pageIndex) }

            // Earlier card subscriptions are disposed so that only the newly selected card's
            // streams write to the shared text views.
            if (areaDisposable != null) areaDisposable!!.dispose()
            if (timeDisposable != null) timeDisposable!!.dispose()
            if (batteryDisposable != null) batteryDisposable!!.dispose()
            if (buttonDisposable != null) buttonDisposable!!.dispose()

            val deviceViewModel = viewHolder.viewModel
            // The current values are written at once so the panel is filled before the streams
            // emit; a missing area counts as 0.
            textAreaData.setText(UnitConverter.convertArea(deviceViewModel.getArea().value ?: 0).toString())
            textTimeData.setText(deviceViewModel.getTime().value.toString())
            // A battery reading of 0 is shown as "--" both here and in the live stream below.
            if (deviceViewModel.getBattery().value == 0) {
                textBatteryData.setText("--")
            } else {
                textBatteryData.setText(deviceViewModel.getBattery().value.toString())
            }

            areaDisposable = deviceViewModel.getArea()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = { area ->
                    textAreaData.setText(
                        UnitConverter.convertArea(area).toString()
                    )
                })
            disposables.add(areaDisposable!!)
            
            timeDisposable = deviceViewModel.getTime()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = { time ->
                    textTimeData.setText(time.toString())
                })
            disposables.add(timeDisposable!!)
            
            batteryDisposable = deviceViewModel.getBattery()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = { battery ->
                    if (battery == 0) {
                        textBatteryData.setText("--")
                    } else {
                        textBatteryData.setText(battery.toString())
                    }
                })
            disposables.add(batteryDisposable!!)
            
            // The stream emits string resource ids, which are resolved to text before being set on
            // the button.
            buttonDisposable = deviceViewModel.getButtonText()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = { button ->
                    buttonSweep.setText(resources.getString(button))
                })
            disposables.add(buttonDisposable!!)
        }
    }

    // Called by the page tracker when the list settles on a page; the indicator, highlight and
    // panel follow that index.
    override fun onOffsetChanged(pageIndex: Int) {
        pagerIndicator.setCheckedIndex(pageIndex)
        pagerIndicator.highlightPage(pageIndex)
        showPage(pageIndex)
    }

    // Opens the device screen with the tapped device's id as an extra.
    override fun onDeviceSelected(device: DeviceMoshi) {
        val intent = Intent(this, DeviceActivity::class.java)
        intent.putExtra("INTENT.INTENT_DEVICE_ID", device.deviceId)
        startActivity(intent)
    }

    // The left toolbar button opens the account screen, and the first right button opens the
    // message center. Other parts are ignored.
    override fun onTitleBarAction(action: TitleBarPart) {
        if (action == TitleBarPart.LEFT_BUTTON) {
            startActivity(Intent(this, AccountActivity::class.java))
        }else if (action == TitleBarPart.RIGHT_BUTTON_ONE) {
            startActivity(Intent(this, MessageCenterActivity::class.java))
        }
    }

    // Binds the views, links the presenter back to this activity by weak reference, and sets up
    // the horizontal pager. The pager starts with one page and zero extent until `loadDevices`
    // supplies the real count.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = ActivityDeviceCenterBinding.inflate(layoutInflater)
        setContentView(binding.root)

        viewModel = ViewModelProvider(this).get(DeviceListPresenter::class.java)
        viewModel.view = WeakReference(this)

        toolbar = binding.toolbar
        recyclerDevices = binding.recyclerDevices
        layoutSweepInfo = binding.layoutSweepInfo
        textAreaData = binding.textAreaData
        textTimeData = binding.textTimeData
        textBatteryData = binding.textBatteryData
        buttonSweep = binding.buttonSweep
        layoutLastPage = binding.layoutLastPageButton
        buttonAdd = binding.buttonAdd
        pagerIndicator = binding.pagerIndicator
        textAreaUnit = binding.textAreaUnit

        buttonSweep.setOnClickListener { 
            onSweepClick(this, it) 
        }

        buttonAdd.setOnClickListener { 
            onAddClick(this, it) 
        }

        viewModel = ViewModelProvider(this).get(DeviceListPresenter::class.java)


        // Registers this activity to receive unread-badge changes.
        MessageRepository.getInstance().setMessageInterface(this)

        toolbar.setDelegate(this)

        // Orientation 0 is `RecyclerView.HORIZONTAL`, so the cards scroll sideways.
        recyclerDevices.layoutManager = LinearLayoutManager(this, 0, false)
        recyclerDevices.adapter = deviceAdapter
        
        snapHelper.attachToRecyclerView(recyclerDevices)
        snapHelper.setExtent(0)

        pagerIndicator.setPageCount(1)
        pagerIndicator.setCheckedIndex(0)
        if (intent.hasExtra("AFTER_SALES_PROMPT_TIP")) {
            showAfterSalesPrompt()
        }

        viewModel.subscribeUserUpdates()
    }

    // Disposing the composite cancels every tracked request and stream. The presenter is then
    // released.
    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
        viewModel.release()
    }

    // On each resume, messages are reloaded if the repository asks for it; otherwise only the
    // unread counts are refreshed. The device list is reloaded every time.
    override fun onResume() {
        super.onResume()

        val messageRepository = MessageRepository.getInstance()
        if (messageRepository.shouldRefresh()){
            loadMessages()
        } else {
            messageRepository.updateUnreadCounts()
        }

        loadDevices()

        // The offline warning only informs the user; the loads above are still started.
        if (!NetworkStatus.isOnline()) {
            AppUtils.showWarning(this, R.string.warning_no_internet_connection)
        }
    }

    // The area unit label and avatar are read again on every start, so changes made on other
    // screens show when the user returns.
    override fun onStart() {
        super.onStart()
        textAreaUnit.setText(UnitConverter.getAreaUnitLabel(this))
        loadToolbarImage()
    }

    override fun onStop() {
        super.onStop()
        // Clears the presenter's load subscriptions while the screen is not visible; `loadDevices`
        // on the next resume subscribes again.
        viewModel.clearLoadDisposables()
    }

    // If any of the three flags is set, the message button shows the new-message icon; otherwise
    // it shows the normal one.
    override fun onBadgeChanged(b1: Boolean, b2: Boolean, b3: Boolean) {
        if (b1 || b2 || b3) {
            toolbar.setRightButton1Image(R.mipmap.activity_message_notification_new)
        } else {
            toolbar.setRightButton1Image(R.mipmap.activity_message_notification_normal)
        }
    }

    // The dialog is built through `runOnUiThread`, so this callback may be delivered on any
    // thread.
    override fun onEventReceived(event: DeviceEvent) {
        runOnUiThread { showMessageDialog(this, event) }
    }

    override fun onRenameRequested(nDevice: DeviceMoshi) {
        showChangeNameDialog(nDevice)
    }

    // Shows the event's title and message with a single OK button that simply closes it.
    private fun showMessageDialog(activity: DeviceCenterActivity, event: DeviceEvent) {
        AlertDialog.Builder(activity)
            .setTitle(event.title)
            .setMessage(event.message)
            .setPositiveButton(android.R.string.ok) { d, w ->
                onMessageOkClick(d, w)
            }
            .show()
    }

    private fun onMessageOkClick(d: DialogInterface, i: Int) {
    }

    private fun onContactClick(activity: DeviceCenterActivity, d: DialogInterface, i: Int) {
        activity.sendEmail()
    }

    private fun onCloseClick(d: DialogInterface, i: Int) {
    }

    private fun onCancelClick(d: DialogInterface, i: Int) {
    }
    
    // Shows the keyboard after a delay rather than immediately.
    private fun onNameDialogShown(activity: DeviceCenterActivity, inputName: EditText, d: DialogInterface) {
        AppUtils.showKeyboardDelayed(activity, inputName)
    }

    private fun onNameDialogDismissed(activity: DeviceCenterActivity, inputName: EditText, d: DialogInterface) {
        AppUtils.hideKeyboard(activity, inputName)
    }
}
