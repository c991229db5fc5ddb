/*
 * Fills five "label: value" rows for the device whose id comes in the intent. onCreate looks up
 * its controller and writes the model and firmware at once, with "-" placeholders for the network
 * rows. It then subscribes the Wi-Fi, IP and MAC rows to the controller's store streams, registers
 * itself as the controller's listener and sends the request. Later store emissions rewrite their
 * rows on the main thread, while a FirmwareInfo event through onDataReceived only re-reads the
 * firmware row; onDestroy ends the subscriptions.
 */
package com.dorrinia.android.robohome.views.settings.device_info

import android.os.Bundle
import android.widget.TextView
import activity.BaseActivity
import app.binding.ActivityDeviceInfoBinding
import app.device.DeviceController
import app.device.DeviceEventListener
import app.device.DeviceSessionManager
import app.model.DeviceData
import app.ui.TitleBarListener
import app.ui.TitleBarPart
import com.tesla.android.vacuum.goog.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import protocol.FirmwareInfo
import java.lang.ref.WeakReference

/**
 * The device's model and firmware, and the robot's network (Wi-Fi, IP and MAC address). The robot
 * is asked for NETWORK_INFO and FIRMWARE_INFO on opening; each row shows the last value known.
 */
class DeviceInfoActivity : BaseActivity(), TitleBarListener, DeviceEventListener {
    private lateinit var binding: ActivityDeviceInfoBinding
    /**
     * Null when the extra is missing or empty or no device matches; the controller may also be
     * gone, so each use goes through get().
     */
    private var deviceRef: WeakReference<DeviceController>? = null
    /**
     * Holds the row subscriptions from observeRow; disposed in onDestroy so no emission writes to
     * the views afterwards.
     */
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDeviceInfoBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setDelegate(this)
        binding.toolbar.setTitle(R.string.activity_device_setting_item_device_info)

        val deviceId = intent.getStringExtra("INTENT.INTENT_DEVICE_ID")
        if (!deviceId.isNullOrEmpty()) {
            deviceRef = DeviceSessionManager.getInstance().findDeviceRefById(deviceId)
        }
        val controller = deviceRef?.get()
        showRow(binding.textModel, R.string.activity_device_info_text_model, controller?.device?.model)
        showFirmware()
        showRow(binding.textWifi, R.string.activity_device_info_text_wifi, null)
        showRow(binding.textIp, R.string.activity_device_info_text_ip, null)
        showRow(binding.textMac, R.string.activity_device_info_text_mac, null)
        // Without a controller all five rows stay "-": nothing is subscribed and nothing is
        // requested.
        if (controller == null) return

        val store = controller.deviceStore
        observeRow(store.ssid, binding.textWifi, R.string.activity_device_info_text_wifi)
        observeRow(store.ip, binding.textIp, R.string.activity_device_info_text_ip)
        observeRow(store.mac, binding.textMac, R.string.activity_device_info_text_mac)
        // Registers this activity through a weak reference, so onDataReceived gets the
        // controller's events without the controller keeping the activity alive.
        controller.setView(WeakReference(this))
        controller.requestDeviceInfo()
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
    }

    override fun onTitleBarAction(element: TitleBarPart) {
        if (element == TitleBarPart.BACK) {
            finish()
        }
    }

    override fun onStateChanged(connected: Boolean) {
    }

    override fun onDataReceived(data: DeviceData) {
        if (data is FirmwareInfo) showFirmware()
    }

    private fun showFirmware() {
        val controller = deviceRef?.get()
        // The store's current firmware version wins, with the device record's software version as
        // the fallback; with neither, the row shows "-".
        val version = controller?.deviceStore?.currentFirmwareVersion ?: controller?.device?.softwareVersion
        showRow(binding.textFirmware, R.string.activity_device_info_text_firmware, version)
    }

    private fun observeRow(values: Observable<String>, view: TextView, label: Int) {
        // observeOn moves each emission to the main thread before the view is written.
        disposables.add(values.observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onNext = { showRow(view, label, it) }))
    }

    /** "Label: value"; an unknown value shows as "-". */
    private fun showRow(view: TextView, label: Int, value: String?) {
        view.text = "${getString(label)}: ${value ?: "-"}"
    }
}
