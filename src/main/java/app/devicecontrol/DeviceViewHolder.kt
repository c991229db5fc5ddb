/*
 * Renders one device card: it fills the name, image and status views from a DeviceMoshi and
 * forwards taps on the edit icon and the image to a DeviceActionListener. Each holder owns a
 * DeviceControlPresenter, and bindDevice feeds the device into it first. The holder then
 * subscribes on the main thread to the status-text stream and to the state subject reached through
 * getPresenterRef, turning each DeviceState into a label and a ConnectionState. Those
 * subscriptions live in disposables and are replaced on every bindDevice, so a recycled holder
 * stops listening to the previous device's streams. clearDevice serves the trailing empty slot.
 */
package app.devicecontrol

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.binding.DeviceStatusItemBinding
import app.device.DeviceCatalog
import app.device.DeviceColor
import app.model.CleaningMode2
import app.model.DeviceState
import app.ui.ConnectionState
import com.dorrinia.android.common_models.moshi.DeviceMoshi
import com.dorrinia.android.robohome.views.controls.DeviceStatusIndicator
import com.tesla.android.vacuum.goog.R
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * 设备列表中每个设备卡片项的ViewHolder
 */
class DeviceViewHolder(view: ViewGroup) : RecyclerView.ViewHolder(view) {

    /**
     * Created with the holder and kept across rebinds; every device this holder shows is passed to
     * this same instance through bindDevice and removed with unbindDevice.
     */
    public val viewModel = DeviceControlPresenter()

    private val layoutDeviceName: ConstraintLayout
    private val editNameIcon: ImageView
    private val deviceNameText: TextView
    private val shareFromText: TextView
    private val deviceImage: ImageView
    private val deviceStatusText: TextView
    private val statusIndicator: DeviceStatusIndicator
    /**
     * Null until setListener runs. The adapter sets it only for positions that hold a device, so
     * taps on a card that was never bound do nothing.
     */
    private var listener: DeviceActionListener? = null
    /**
     * Holds the subscriptions of the current binding; bindDevice clears it before subscribing
     * again.
     */
    private val disposables = CompositeDisposable()
    /**
     * Handle to the state-subject subscription of the current binding; it is also added to
     * disposables.
     */
    private var statusJob: Disposable? = null

    init {
        val binding = DeviceStatusItemBinding.bind(view)
        layoutDeviceName = binding.deviceNameLayout
        editNameIcon = binding.editNameImage
        deviceNameText = binding.deviceNameText
        shareFromText = binding.shareFromText
        deviceImage = binding.deviceImage
        deviceStatusText = binding.deviceStatusText
        statusIndicator = binding.statusIndicator
        // Listeners are attached once here, not on each bind. They read the device from viewModel
        // at click time, so they follow whichever device is bound at that moment.
        editNameIcon.setOnClickListener({ onEditNameClicked(); })
        deviceImage.setOnClickListener({ onDeviceClicked() })
        // Starts blank with the edit icon and indicator hidden, which matches the empty trailing
        // card until bindDevice fills it.
        deviceNameText.setText("")
        editNameIcon.setVisibility(View.INVISIBLE)
        shareFromText.setText("")
        deviceStatusText.setText("")
        statusIndicator.setVisibility(View.INVISIBLE)
    }

    private fun onEditNameClicked() {
        // If getDevice returns null or no listener is set, the click is dropped.
        val device = viewModel.getDevice();

        device?.let {
            listener?.onRenameRequested(it)
        }
    }

    private fun onDeviceClicked() {
        // Same null handling as the rename click.
        viewModel.getDevice()?.let {
            listener?.onDeviceSelected(it)
        }
    }

    fun setListener(listener: DeviceActionListener) {
        this.listener = listener
    }

    /**
     * 判断设备当前状态是否可用
     * 在设备脱机、连接中、固件升级中、语音更新中、找回定位中或状态未知的时候不可用
     * @return 当前状态下设备是否可用
     */
    fun isDeviceAvailable(): Boolean {
        // Any null along this chain, such as a missing presenter reference or no current value on
        // the subject, makes the method return false.
        val state = viewModel.getPresenterRef()?.get()?.getStateSubject()?.value ?: return false
        return state != DeviceState.OFFLINE
                && state != DeviceState.FIRMWARE_UPDATING
                && state != DeviceState.SPEECH_UPDATING
                && state != DeviceState.RECOVER_LOCALIZATION
                && state != DeviceState.UNKNOWN
                && state != DeviceState.CONNECTING
    }

    fun isDeviceReachable(): Boolean {
        val state = viewModel.getPresenterRef()?.get()?.getStateSubject()?.value
        // Only OFFLINE and CONNECTING make the device unreachable here. States such as
        // FIRMWARE_UPDATING still count as reachable, unlike in isDeviceAvailable.
        return state != DeviceState.OFFLINE
                && viewModel.getPresenterRef()?.get()?.getStateSubject()?.value != DeviceState.CONNECTING;
    }

    fun bindDevice(device: DeviceMoshi) {
        // Undoes the INVISIBLE set by init or clearDevice, since a recycled holder may last have
        // shown the empty card.
        editNameIcon.setVisibility(View.VISIBLE)
        statusIndicator.setVisibility(View.VISIBLE)
        deviceStatusText.setVisibility(View.VISIBLE)
        layoutDeviceName.setVisibility(View.VISIBLE)
        // The device is handed to viewModel before getStatusText and getPresenterRef are called
        // below, so those streams are fetched only after this call.
        viewModel.bindDevice(device)

        val context = deviceStatusText.getContext()
        val catalog = DeviceCatalog.instance
        // Both ids are force-unwrapped. A device without manufacturerId or modelId throws
        // NullPointerException here, after the views above were already made visible.
        val productLine = device.manufacturerId!!
        val generation = device.modelId!!
        // A missing properties map or a missing color entry passes null to DeviceColor.fromLabel.
        val deviceColor = DeviceColor.fromLabel(device.properties?.get("color"))
        val bm = catalog.getDeviceBitmap(productLine, generation, deviceColor)

        // When the catalog has no bitmap, deviceImage keeps whatever it last showed.
        bm?.let {
            deviceImage.setImageBitmap(it)
        }

        deviceNameText.setText(device.deviceName)

        // Disposes every subscription of the previous binding before the new ones are added.
        disposables.clear()
        // Each emitted status string is written into shareFromText. It is observed on the Android
        // main thread because the callback touches a view.
        disposables.add(viewModel.getStatusText()
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribeBy(
                onNext = { shareFromText.setText(it) }
            ))


        // The old handle is disposed before it is overwritten. If getPresenterRef or
        // getStateSubject yields null, statusJob becomes null and this binding shows no state
        // updates.
        statusJob?.dispose()
        statusJob = viewModel.getPresenterRef()?.get()?.getStateSubject()?.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            ?.subscribeBy(
                onNext = { state: DeviceState? ->
                    val indicatorState = when (state) {
                        // The indicator has three outcomes. OFFLINE and CONNECTING map straight
                        // across, and every other state, null included, shows ONLINE.
                        DeviceState.OFFLINE -> ConnectionState.OFFLINE
                        DeviceState.CONNECTING -> ConnectionState.CONNECTING
                        else -> ConnectionState.ONLINE
                    }
                    val sweepMopMode =
                        viewModel.getPresenterRef()?.get()?.getDeviceStore()?.sweepMopMode ?: CleaningMode2.SWEEP

                    val text = when (state) {
                        DeviceState.OFFLINE -> context.getString(R.string.device_status_offline)
                        DeviceState.CONNECTING -> context.getString(R.string.device_status_connecting)
                        // ONLINE and IDLE share the idle label.
                        DeviceState.ONLINE, DeviceState.IDLE -> context.getString(R.string.device_status_idle)
                        DeviceState.CHARGING -> context.getString(R.string.device_status_charging)
                        DeviceState.BATTERY_FULL -> context.getString(R.string.device_status_charging_finished)
                        DeviceState.CHARGING_FOR_SWEEP -> context.getString(R.string.device_status_low_battery_charging)
                        DeviceState.BACK_TO_CHARGE -> context.getString(R.string.device_status_low_battery_backing_to_charge)
                        DeviceState.BACK_HOME -> context.getString(R.string.device_status_back_home)
                        DeviceState.SWEEPING -> {
                            // sweepMopMode is read again on every emission and falls back to SWEEP
                            // when no device store is reachable. For example, SWEEPING with MOP
                            // shows device_status_mopping, and SWEEPING with any other mode shows
                            // device_status_cleaning.
                            val sweepingRes = if (sweepMopMode == CleaningMode2.MOP) {
                                R.string.device_status_mopping
                            } else {
                                R.string.device_status_cleaning
                            }
                            context.getString(sweepingRes)
                        }

                        DeviceState.SWEEPING_PAUSED -> {
                            // Same mop-or-sweep choice as SWEEPING, applied to the paused labels.
                            val sweepingRes = if (sweepMopMode == CleaningMode2.MOP) {
                                R.string.device_status_mopping_paused
                            } else {
                                R.string.device_status_cleaning_paused
                            }
                            context.getString(sweepingRes)
                        }

                        DeviceState.RECOVER_LOCALIZATION -> context.getString(R.string.device_status_relocalizing)
                        DeviceState.MANUAL_MOVE -> context.getString(R.string.device_status_move_to)
                        DeviceState.UNKNOWN -> context.getString(R.string.device_status_unknown)
                        DeviceState.SWEEP_SPOT -> context.getString(R.string.device_status_sweep_spot)
                        DeviceState.SWEEP_SPOT_PAUSED -> context.getString(R.string.device_status_sweep_spot_paused)
                        DeviceState.BACK_HOME_PAUSED -> context.getString(R.string.device_status_back_home_paused)
                        DeviceState.REGION_SWEEP -> context.getString(R.string.device_status_region_cleaning)
                        DeviceState.REGION_SWEEP_PAUSED -> context.getString(R.string.device_status_region_cleaning_paused)
                        DeviceState.SMART_SWEEP -> context.getString(R.string.device_status_smart_sweep_cleaning)
                        DeviceState.SMART_SWEEP_PAUSE -> context.getString(R.string.device_status_smart_sweep_paused)
                        DeviceState.DRAWING_SWEEP -> context.getString(R.string.device_status_drawing_cleaning)
                        DeviceState.DRAWING_SWEEP_PAUSED -> context.getString(R.string.device_status_drawing_cleaning_paused)
                        DeviceState.FIRMWARE_UPDATING -> context.getString(R.string.device_status_firmware_updating)
                        DeviceState.SPEECH_UPDATING -> context.getString(R.string.device_status_changing_voice)
                        DeviceState.AUTO_EXPLORING -> context.getString(R.string.device_status_auto_exploring)
                        DeviceState.AUTO_EXPLORING_PAUSED -> context.getString(R.string.device_status_auto_exploring_paused)
                        DeviceState.EDGE_SWEEPING -> context.getString(R.string.device_status_edge_sweeping)
                        // Any state not listed above, and a null state, falls through to the
                        // offline label.
                        DeviceState.EDGE_SWEEPING_PAUSED -> context.getString(R.string.device_status_edge_sweeping_paused)
                        else -> context.getString(R.string.device_status_offline)
                    }
                    deviceStatusText.setText(text)
                    statusIndicator.setDeviceStatus(indicatorState)
                }
            )?.also { disposables.add(it) }
    }

    fun clearDevice() {
        // INVISIBLE, unlike GONE, keeps each view's space in the layout, so the empty card keeps
        // the same dimensions as a filled one.
        editNameIcon.setVisibility(View.INVISIBLE)
        statusIndicator.setVisibility(View.INVISIBLE)
        deviceStatusText.setVisibility(View.INVISIBLE)
        layoutDeviceName.setVisibility(View.INVISIBLE)
        // Releases the device from viewModel. deviceNameText, shareFromText and deviceImage keep
        // whatever they last showed.
        viewModel.unbindDevice()
    }

    fun release() {
        // Delegates entirely to viewModel.refreshControlState; the holder's own subscriptions are
        // left as they are.
        viewModel.refreshControlState()
    }

    /**
     * Passed in to DeviceListAdapter and handed to each holder bound to a device. Both callbacks
     * receive the DeviceMoshi that viewModel currently returns from getDevice.
     */
    interface DeviceActionListener {
        // 触发了进入设备的控制界面
        fun onDeviceSelected(device: DeviceMoshi)

        // 触发了给设备重命名
        fun onRenameRequested(device: DeviceMoshi)
    }
}
