/*
 * Runs the saved-map screen for one robot. It starts with a pager list fragment, then pushes a
 * LoadMapFragment detail page for a chosen preset or history map. The device id from the intent is
 * handed to MapPresetPresenter, which reports back through the MapStatusView and interaction
 * callbacks. Bottom-sheet menus send each action through a trial-device check to the rename, save
 * or delete dialogs, or to the load flow. Loading checks device state and firmware, asks for
 * confirmation and sends switchMap, then runs a 15 s timeout and a progress animation until
 * setLoading ends them. Every Rx subscription goes into one CompositeDisposable, which is cleared
 * in onDestroy.
 */
package com.dorrinia.android.robohome.views.settings.load_map

import activity.ActivityStack
import activity.BaseActivity
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.dorrinia.android.common_models.utils.ComparisonResult
import com.dorrinia.android.robohome.views.controls.CenterToolbar
import com.dorrinia.android.robohome.views.device.DeviceActivity
import com.dorrinia.android.robohome.views.settings.DeviceSettingActivity
import com.tesla.android.vacuum.goog.R
import app.alexa.ConfigRegistry
import app.binding.ActivityLoadMapBinding
import app.device.DeviceSessionManager
import app.loadmap.HistoryMapInteraction
import app.loadmap.LoadMapFragment
import app.loadmap.LoadMapInteraction
import app.loadmap.LoadMapPagerFragment
import app.loadmap.MapLoadState
import app.loadmap.MapPresetPresenter
import app.loadmap.MapStatusView
import app.loadmap.SweepListType
import app.logging.Logger
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.rxkotlin.subscribeBy
import app.model.DeviceState
import app.ui.LoadingMapDialog
import app.ui.TitleBarListener
import app.ui.TitleBarPart
import app.feedback.AppUtils
import app.feedback.DateUtils
import app.version.VersionComparator
import java.lang.ref.WeakReference
import java.text.DateFormat
import java.util.concurrent.TimeUnit

/**
 * Serves as the presenter's view and as the callback target for the list and detail fragments.
 * viewModel.presetType records which kind of map the detail page shows, so the toolbar's extra
 * button opens the matching menu.
 */
class LoadMapActivity : BaseActivity(),TitleBarListener, MapStatusView, LoadMapInteraction,
    HistoryMapInteraction {

    companion object {
        /**
         * Cap on preset maps, checked with >=. With favoriteMapCount at 5 a sixth save is allowed;
         * at 6 saving is refused.
         */
        const val ALLOTTED_NUMBER_OF_PRESETMAP=6
        /**
         * Checked with a strict >, so a 20-character name is accepted and a 21-character name is
         * rejected.
         */
        const val MAP_NAME_MAX_LENGTH=20
    }


    /**
     * Timer tick count, from 0 up to 33. The shown percentage is progress * 3, so the timer alone
     * reaches 99% and never 100%.
     */
    private var progress:Int=0
    /**
     * Assigned in onCreate, and onDestroy relies on it being set.
     */
    private lateinit var viewModel: MapPresetPresenter
    /**
     * Holds every subscription made here. Clearing it in onDestroy stops callbacks from reaching
     * the destroyed activity's views.
     */
    private val disposables = io.reactivex.disposables.CompositeDisposable()
    private lateinit var toolBar: CenterToolbar
    /**
     * The detail page currently pushed. Its mapId is what the toolbar's menu button acts on.
     */
    private var detailFragment:LoadMapFragment?=null
    /**
     * Kept apart from the composite so a new load or setLoading can cancel just this timer.
     */
    private var loadTimeoutSubscription: io.reactivex.disposables.Disposable?=null
    private var progressSubscription:  io.reactivex.disposables.Disposable?=null
    /**
     * Progress dialog for the current load. It is replaced on each confirmed load and dismissed by
     * setLoading, the timeout or onDestroy.
     */
    private var loadingDialog: LoadingMapDialog?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityLoadMapBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // ViewModelProvider keeps the presenter across configuration changes. The presenter holds
        // the activity only through a WeakReference.
        viewModel= ViewModelProvider(this).get(MapPresetPresenter::class.java)
        viewModel.view = WeakReference(this)
        viewModel.attachContext(this)
        toolBar=binding.toolbar
        toolBar.setDelegate(this)
        // If this extra is absent, no device is loaded. Later menu actions then see a null
        // viewModel.device.
        val deviceId = intent.getStringExtra("INTENT.INTENT_DEVICE_ID")
        deviceId?.let {
            val deviceRef = DeviceSessionManager.getInstance().findDeviceRefById(it)
            // The container is attached only when the session manager knows the device. Without
            // it, checkDeviceAndConfirmLoad reads a null state and shows the wrong-status message.
            if (deviceRef != null)
                viewModel.attachContainer(deviceRef)
            viewModel.loadDevice(it)
            viewModel.loadSweepHistory(it)
        }
        // Runs only on first creation. After recreation the fragment manager restores the
        // fragments and back stack itself, so adding the pager again would stack a second copy.
        if (savedInstanceState == null) {
            val fragmentManager = supportFragmentManager
            val transaction = fragmentManager.beginTransaction()
            transaction.replace(R.id.fragment_container_load_map,LoadMapPagerFragment())
            transaction.addToBackStack("sum")
            transaction.commit()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.clear()
        // Detaching drops the presenter's link to this activity. Dismissing the dialog keeps an
        // open dialog window from outliving the activity.
        viewModel.detach()
        loadingDialog?.dismiss()
    }

    /**
     * Shared by the system back key and the toolbar back button. If the detail page is on top, it
     * pops back to the pager and restores the list toolbar: list title, right button shown, "more"
     * icon hidden. Otherwise it finishes the activity rather than popping the pager's own "sum"
     * entry.
     */
    private fun backToList(){
        val fragments = supportFragmentManager.fragments
        // leave the activity unless the detail page is on top
        if (fragments.lastOrNull() is LoadMapFragment) {
            val fragmentManager = supportFragmentManager
            fragmentManager.popBackStack()
            toolBar.setTitle(resources.getString(R.string.fragment_load_map_title))
            toolBar.setRightButtonVisibility(true)
            toolBar.setRightImage1Visibility(false)
        } else {
            finish()
        }
    }

    /**
     * Presenter callback. It shows the revoked-access alert, and confirming it leaves through
     * finishDeviceCenter.
     */
    override fun hideLoading() {
        AppUtils.showAlertDialog(this, R.string.warning_device_owner_revoked_access_permission) { _, _ ->
            finishDeviceCenter()
        }
    }

    override fun showError() {
        showLoginExpiredWarning()
    }

    override fun showWarning(msgResId: Int) {
        AppUtils.showMessage(this, msgResId)
    }

    override fun onBackPressed() {
        backToList()
    }

    /**
     * Presenter callback. It pops the detail page the same way backToList does and forgets
     * detailFragment, but it never finishes the activity when the list is already on top.
     */
    override fun showEmpty() {
        val fragments = supportFragmentManager.fragments
        // if lastFragment is not the detail page then ignore
        if (fragments.lastOrNull() is LoadMapFragment)
        {
            val fragmentManager = supportFragmentManager
            fragmentManager.popBackStack()
            toolBar.setTitle(resources.getString(R.string.fragment_load_map_title));
            toolBar.setRightButtonVisibility(true);
             detailFragment=null
        }
    }

    /**
     * Menu opened from a preset list row. presetType is set first so that later toolbar taps route
     * to the preset menu.
     */
    override fun showMapMenu(mapId: String) {
        viewModel.presetType=SweepListType.PresetType
        showPresetMenu(mapId)
    }

    /**
     * Pushes the detail page for a preset map, using slide animations for both enter and pop. The
     * title comes from the cached favorites; if the map is not found there, the title is left
     * unchanged.
     */
    override fun openPresetMap(mapId: String) {
        viewModel.presetType=SweepListType.PresetType
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.setCustomAnimations(
            R.anim.fragment_from_right,
            R.anim.fragment_leave_to_right,
            R.anim.fragment_from_right,
            R.anim.fragment_leave_to_right
        )
         // A new fragment is created each time. It is stored so the toolbar's menu button can read
         // its mapId.
         detailFragment=LoadMapFragment(mapId)
        transaction.replace(R.id.fragment_container_load_map,detailFragment!!)
        transaction.addToBackStack("detail")
        val mapName=viewModel.favoriteMapsSubject.value?.find { it.mapId == mapId }?.mapName
        mapName?.let{
            toolBar.setTitle(it)
        }
        toolBar.setRightButtonVisibility(false)
        // Turns the toolbar's extra button into the "more" icon, which onTitleBarAction receives
        // as RIGHT_BUTTON_ONE.
        toolBar.setRightButton1Image(R.mipmap.fragment_load_history_map_more_icon)
        toolBar.setRightImage1Visibility(true)
        transaction.commit()
    }

    /**
     * Menu opened from a history row. presetType switches to the history kind so the toolbar
     * button opens the history menu.
     */
    override fun previewMap(mapId: String) {
        viewModel.presetType=SweepListType.HistoryType
        showHistoryMenu(mapId)
    }

    /**
     * History counterpart of openPresetMap. The title is the creation time of the task whose
     * decoded exploreMap has this mapId, formatted as a short date and time. If no task matches,
     * or decoding yields null, the title stays as it was.
     */
    override fun openMap(mapId: String) {
        viewModel.presetType=SweepListType.HistoryType
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.setCustomAnimations(
            R.anim.fragment_from_right,
            R.anim.fragment_leave_to_right,
            R.anim.fragment_from_right,
            R.anim.fragment_leave_to_right
        )
          detailFragment=LoadMapFragment(mapId)
        transaction.replace(R.id.fragment_container_load_map,detailFragment!!)
        transaction.addToBackStack("detail")
        transaction.commit()
        // Decodes each cached task in turn until one matches.
        val date=viewModel.taskListSubject.value?.find { it.decodeTaskResult()?.exploreMap?.mapId==mapId }?.created
        val dataString= date?.let { DateUtils.formatDateTime(it, DateFormat.SHORT, DateFormat.SHORT)}
        dataString?.let { toolBar.setTitle(it) }
        toolBar.setRightButtonVisibility(false)
        toolBar.setRightButton1Image(R.mipmap.fragment_load_history_map_more_icon)
        toolBar.setRightImage1Visibility(true)
    }

    /**
     * The two checks are independent, and any other title-bar part is ignored. The menu opens only
     * after a detail page has set detailFragment, and the branch is chosen by the presetType
     * stored when that page was opened.
     */
    override fun onTitleBarAction(element: TitleBarPart) {
        if (element == TitleBarPart.BACK) {
            backToList()
        }
        if(element==TitleBarPart.RIGHT_BUTTON_ONE)
        {
            if(viewModel.presetType==SweepListType.PresetType)   detailFragment?.mapId?.let {
                showPresetMenu(it)
            }
            else  if( viewModel.presetType==SweepListType.HistoryType ) detailFragment?.mapId?.let {
                showHistoryMenu(it)
            }
        }
    }
    /**
     * History bottom sheet with two actions: load this map, and save it to the presets. Each
     * action closes the sheet first, then blocks devices whose isTrial is true. A null device is
     * not treated as a trial device.
     */
    private fun showHistoryMenu(mapId:String){
        val view = layoutInflater.inflate(R.layout.history_bottom_dialog, null)
        val dialog = BottomSheetDialog(this)
        dialog.setCancelable(true)
        dialog.setContentView(view)
        val loadMap: TextView = view.findViewById(R.id.text_load_map)!!
        val saveMap: TextView = view.findViewById(R.id.text_save_to_preset_map)!!
        loadMap.setOnClickListener {
            dialog.dismiss()
            val device =viewModel.device
            if (device?.isTrial == true) {
                AppUtils.showMessage(
                    this,
                    R.string.activity_random_try_warning_no_operate_permission
                )
            } else {
                checkDeviceAndConfirmLoad(mapId)
            }
        }
        saveMap.setOnClickListener {
            dialog.dismiss()
            val device = viewModel.device
            if (device?.isTrial == true) {
                AppUtils.showMessage(
                    this,
                    R.string.activity_random_try_warning_no_operate_permission
                )
            } else {
                // The cap is checked before the duplicate check. A full preset list therefore
                // reports "full" even for a map that is already saved.
                if(viewModel.favoriteMapCount>= ALLOTTED_NUMBER_OF_PRESETMAP)  //超出上限提示用户
                {
                    AppUtils.showMessage(this, R.string.fragment_load_map_warning_save_map_full)
                    return@setOnClickListener
                }
                if(!viewModel.isFavoriteMap(mapId))
                    showSaveMapDialog(mapId) //保存地图到收藏夹
                else AppUtils.showMessage(this, R.string.fragment_load_map_warning_map_already_saved) //不允许重复保存地图到收藏夹
            }
        }
        dialog.show()
    }

    /**
     * Preset bottom sheet with rename, load and delete. Each action dismisses the sheet before
     * acting.
     */
    private fun showPresetMenu(mapId:String){
        val view = layoutInflater.inflate(R.layout.preset_bottom_dialog, null)
        val dialog = BottomSheetDialog(this)
        dialog.setCancelable(true)
        dialog.setContentView(view)
        val modifyMapName: TextView = view.findViewById(R.id.text_modify_map_name)!!
        val loadPresetMap: TextView = view.findViewById(R.id.text_load_map)!!
        val deletePresetMap: TextView = view.findViewById(R.id.text_delete_map)!!
        modifyMapName.setOnClickListener {
            dialog.dismiss()
            val device = viewModel.device
            if (device?.isTrial == true) {
                AppUtils.showMessage(
                    this,
                    R.string.activity_random_try_warning_no_operate_permission
                )
            } else {
                showRenameMapDialog(mapId)
            }
        }
        loadPresetMap.setOnClickListener {
            dialog.dismiss()
            val device =viewModel.device
            if (device?.isTrial == true) {
                AppUtils.showMessage(
                    this,
                    R.string.activity_random_try_warning_no_operate_permission
                )
            } else {
                checkDeviceAndConfirmLoad(mapId)
            }
        }
        deletePresetMap.setOnClickListener {
            dialog.dismiss()
            // Delete needs the device id. With no device it shows an internal error before the
            // trial check is reached.
            val deviceId = viewModel.device?.deviceId ?: run {
                AppUtils.showMessage(this, R.string.warning_internal_error)
                return@setOnClickListener
            }
            val device = viewModel.device
            if (device?.isTrial == true) {
                AppUtils.showMessage(
                    this,
                    R.string.activity_random_try_warning_no_operate_permission
                )
            } else {
                // The favorite is cleared only after the user confirms; cancelling does nothing.
                AppUtils.showOkCancelDialog(
                    this,
                    R.string.fragment_load_map_warning_confirm_delete_saved_map,
                    { dialog, which ->
                        viewModel.clearFavoriteMap(deviceId, mapId) //清除收藏中的保存的地图
                    },
                    { dialog, which -> },
                )
            }
        }
        dialog.show()
    }

    /**
     * Presenter report of the load outcome. In both cases it cancels the timeout, so the failure
     * message cannot appear later, and closes the dialog. On success it returns to DeviceActivity
     * with the clear-map extra, then finishes this activity and DeviceSettingActivity.
     */
    override fun setLoading(success: Boolean) {
        loadTimeoutSubscription?.takeIf { !it.isDisposed }?.dispose()
        loadingDialog?.dismiss()
        if (success) {
            val intent = Intent(this, DeviceActivity::class.java)
            // With CLEAR_TOP, an existing DeviceActivity in the task is brought forward and the
            // activities above it are removed.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("LOAD_MAP_SUCCESS_AND_CLEAR_MAP","LOAD_MAP_SUCCESS_AND_CLEAR_MAP")
            startActivity(intent)
            finish()
            ActivityStack.instance.finishActivity(DeviceSettingActivity::class.java)
        }
    }

    /**
     * Save dialog prefilled with the default preset name, with the cursor placed at its end. It
     * requires the device id and shows an internal error without one.
     */
    private fun showSaveMapDialog(mapId: String) {
        val deviceId = viewModel.device?.deviceId ?: run {
            AppUtils.showMessage(this, R.string.warning_internal_error)
            return
        }

        val view = layoutInflater.inflate(R.layout.dialog_change_name, null)
        val inputName = view.findViewById<EditText>(R.id.input_name)!!
        inputName.requestFocus()
        inputName.hint = resources.getString(R.string.fragment_load_map_text_default_saved_map_name)
        inputName.setText(resources.getString(R.string.fragment_load_map_text_default_saved_map_name))
        inputName.setSelection(resources.getString(R.string.fragment_load_map_text_default_saved_map_name).length)

        // Validates the entered name before saving. An empty or blank name such as "   " gets an
        // alert, and so does a name over 20 characters; otherwise assignFavoriteMap runs. The OK
        // button has already dismissed the name dialog, so after an alert the user must open the
        // menu again.
        val handleMapName = let@{ mapNameStr: String ->
            if (mapNameStr.isEmpty() || mapNameStr.isBlank()) {
                AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setMessage(R.string.fragment_load_map_warning_change_preset_map_name_not_empty)
                        .setPositiveButton(android.R.string.ok) { _, _ -> }
                        .show()
                return@let
            }
            if(mapNameStr.length> MAP_NAME_MAX_LENGTH) {  //超出上限提示进行修改
                AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(R.string.fragment_load_map_warning_preset_map_length_limit)
                    .setPositiveButton(android.R.string.ok) { _, _ -> }
                    .show()
                return@let
            }
            // The result is observed on the main thread because both callbacks touch the fragment
            // manager, the toolbar or a toast.
            viewModel.assignFavoriteMap(mapId,deviceId,mapNameStr)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({
                    Logger.info("save preset map success")
                    // go back to the list when the detail page is still showing
                    val fragmentManager = supportFragmentManager
                    val fragments = fragmentManager.fragments
                    // Only leaves the detail page if it is still on top; if the user is already on
                    // the list, a successful save changes nothing on screen.
                    if (fragments.lastOrNull() is LoadMapFragment) {
                        backToList()
                    }
                },  {
                    Logger.error("save preset map failed")
                    AppUtils.showMessage(this, R.string.warning_internal_error)
                })
                .also { disposables.add(it) }
            return@let
        }

        val dialog = AlertDialog.Builder(this)
            .setCancelable(false)
            .setTitle(R.string.fragment_load_map_button_save_map)
            .setView(view)
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
               handleMapName(inputName.text.toString())
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> }
            .create()
        // The keyboard is shown once the dialog is visible, and hidden on any dismiss, whether OK
        // or cancel.
        dialog.setOnShowListener {
            AppUtils.showKeyboardDelayed(this, inputName)
        }
        dialog.setOnDismissListener {
            AppUtils.hideKeyboard(this, inputName)
        }
        dialog.show()
    }
    /**
     * Rename needs the device id and the map's entry in the current favorites; either missing
     * gives an internal error. The field is prefilled with the current name, or empty text if the
     * name is null.
     */
    private fun showRenameMapDialog(mapId: String) {
        val device = viewModel.device
        val deviceId = device?.deviceId ?: run {
            AppUtils.showMessage(this, R.string.warning_internal_error)
            return
        }
        val rowItem = viewModel.favoriteMapsSubject.value?.find { it.mapId == mapId } ?: run {
            AppUtils.showMessage(this, R.string.warning_internal_error)
            return
        }

        val view = layoutInflater.inflate(R.layout.dialog_change_name, null)
        val inputName = view.findViewById<EditText>(R.id.input_name)!!
        inputName.requestFocus()
        val mapName=rowItem.mapName
        inputName.hint = mapName?:""
        inputName.setText(mapName?:"")
        mapName?.let {
        inputName.setSelection(mapName.length)}

        val handleMapName = let@{ mapNameStr: String ->
            if (mapNameStr.isEmpty() || mapNameStr.isBlank()) {
                AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setMessage(R.string.fragment_load_map_warning_change_preset_map_name_not_empty)
                        .setPositiveButton(android.R.string.ok) { _, _ -> }
                        .show()
                return@let
            }
            if(mapNameStr.length> MAP_NAME_MAX_LENGTH) {  //超出上限提示进行修改
                AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(R.string.fragment_load_map_warning_preset_map_length_limit)
                    .setPositiveButton(android.R.string.ok) { _, _ -> }
                    .show()
                return@let
            }
            // With positional arguments to subscribeBy, the first lambda handles errors and the
            // second handles completion, which is why the failure log comes first.
            viewModel.replaceFavoriteMap(rowItem.mapId, deviceId, mapNameStr)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeBy({
                    Logger.error("update device property failed")
                    AppUtils.showMessage(this, R.string.warning_internal_error)
                }, {
                    Logger.info("update device property success")
                    // refresh the title when the detail page is still showing
                    val fragmentManager = supportFragmentManager
                    val fragments = fragmentManager.fragments
                    // The toolbar title changes only while the detail page is on top.
                    if (fragments.lastOrNull() is LoadMapFragment) {
                        toolBar.setTitle(mapNameStr)
                    }
                })
                .also { disposables.add(it) }
            return@let
        }

        val dialog = AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.fragment_load_map_text_set_map_name)
                .setView(view)
                .setPositiveButton(android.R.string.ok) { dialog, which ->
                    handleMapName(inputName.text.toString())
                }
                .setNegativeButton(android.R.string.cancel) { _, _ -> }
                .create()
        dialog.setOnShowListener {
            AppUtils.showKeyboardDelayed(this, inputName)
        }
        dialog.setOnDismissListener {
            AppUtils.hideKeyboard(this, inputName)
        }
        dialog.show()
    }

    /**
     * Loading is allowed only in the listed idle, charging and paused states. Any other state,
     * including null when no container is attached, gets the wrong-status message.
     */
    private fun checkDeviceAndConfirmLoad(mapId: String) {
        when (viewModel.container?.get()?.stateSubject?.value) {
            DeviceState.IDLE,
            DeviceState.CHARGING,
            DeviceState.BATTERY_FULL,
            DeviceState.CHARGING_FOR_SWEEP,
            DeviceState.SWEEPING_PAUSED,
            DeviceState.SWEEP_SPOT_PAUSED,
            DeviceState.BACK_HOME_PAUSED,
            DeviceState.REGION_SWEEP_PAUSED,
            DeviceState.SMART_SWEEP_PAUSE,
            DeviceState.DRAWING_SWEEP_PAUSED -> {
                // A missing firmware or required version is compared as an empty string.
                val firmwareVersion = viewModel.container?.get()?.device?.softwareVersion ?: ""
                val requiredVersion = ConfigRegistry.getInstance().getRequiredFirmwareVersion() ?: ""
                val result = VersionComparator.compare(firmwareVersion, requiredVersion)
                // the device firmware must not be older than the required version
                if (result != ComparisonResult.SAME && result != ComparisonResult.DESCENDING) {
                    AppUtils.showMessage(this, R.string.fragment_load_map_warning_firmware_require)
                } else {
                    AppUtils.showOkCancelDialog(
                            this,
                            R.string.fragment_load_map_warning_load_map_confirm,
                            { dialog, which ->
                                loadingDialog?.dismiss()
                                // Any earlier dialog is dismissed first, so only the newest load
                                // has a progress dialog, starting at 0.
                                loadingDialog = LoadingMapDialog.Builder(this)
                                    .setMessage(resources.getString(R.string.activity_device_warning_loading_map))
                                    .setProgress(0)
                                    .create()
                                // After the switch command is sent, the timeout and the progress
                                // animation start together; setLoading or the timeout ends them.
                                viewModel.container?.get()?.switchMap(mapId)
                                startLoadTimeout(mapId)
                                resetProgress()
                                startProgressTimer()
                            },
                            { dialog, which -> },
                    )
                }
            }
            else -> AppUtils.showMessage(this, R.string.fragment_load_map_warning_wrong_device_status_unable_load_map)
        }
    }
    /**
     * Ticks every 90 ms on the computation scheduler until progress reaches 33, which takes about
     * 3 s. For example, tick 10 sets progress to 10 and shows "(30%)". On error the dialog is
     * closed.
     */
    private fun startProgressTimer() {
        // Cancels any running timer so two timers cannot both increment progress.
        progressSubscription?.takeIf { !it.isDisposed }?.dispose()
        val subscription = io.reactivex.Observable
            .interval(90L, TimeUnit.MILLISECONDS, io.reactivex.schedulers.Schedulers.computation())
            .takeWhile { progress < 33 }
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe({
                progress++
                loadingDialog?.setProgress(progress * 3)
                loadingDialog?.setDescription(resources.getString(R.string.activity_device_warning_loading_map) + "(" + (progress * 3) + "%)")
            }, {
                loadingDialog?.dismiss()
            })
        disposables.add(subscription)
        progressSubscription = subscription
    }
    /**
     * After 15 s it closes the dialog and looks the map up in the presenter's mapItems. Any state
     * other than FINISHED, including the map not being found, shows the load-failed message.
     * setLoading normally disposes this timer before it fires.
     */
    private fun startLoadTimeout(mapId:String) {
        loadTimeoutSubscription?.takeIf { !it.isDisposed }?.dispose()
        val subscription = io.reactivex.Observable
            .timer(15L, TimeUnit.SECONDS)
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe({
                loadingDialog?.dismiss()
                if(viewModel.mapItems.find{it.mapId==mapId}?.loadState!=MapLoadState.FINISHED) AppUtils.showMessage(this,
                    R.string.fragment_load_map_warning_failed_to_load_map
                )
            }, {
                loadingDialog?.dismiss()
            })
        disposables.add(subscription)
        loadTimeoutSubscription = subscription
    }

    /**
     * Posts the reset to the main thread, where the timer's ticks also change progress, so each
     * new load counts up from 0%.
     */
    private fun resetProgress() {
        io.reactivex.Observable
            .just(0)
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribeBy(onNext = {
                progress = 0
            })
            .also { disposables.add(it) }
    }
}
