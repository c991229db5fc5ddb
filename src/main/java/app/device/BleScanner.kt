/*
 * Runs one BLE scan at a time for devices advertising a single service UUID. It reports hits and
 * failures to a weakly held listener, so the scanner does not keep that listener alive. The
 * scanning flag turns repeated start or stop calls into no-ops. A delayed runnable on the main
 * looper ends the scan if stopScan is not called first.
 */
package app.device

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.ParcelUuid
import com.dorrinia.android.robohome.BaseApplication
import java.lang.ref.WeakReference

/**
 * Thin wrapper around [BluetoothLeScanner] that filters by
 * [serviceUuid] and auto-stops after 30 seconds.
 */
class BleScanner(private val listener: WeakReference<ScanListener>) {
    companion object {
        private val serviceUuid: ParcelUuid =
            ParcelUuid.fromString("00001848-0000-1000-8000-00805f9b34fb")
    }

    /**
     * Null when the Bluetooth service, adapter or LE scanner is unavailable; startScan tries again
     * to obtain it.
     */
    private var scanner: BluetoothLeScanner? =
        (BaseApplication.getInstance().getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
            ?.adapter
            ?.bluetoothLeScanner
    private val handler = Handler(BaseApplication.getInstance().mainLooper)
    private var scanning = false

    private val scanCallback =
        object : ScanCallback() {
            override fun onScanResult(
                callbackType: Int,
                result: ScanResult?,
            ) {
                if (result == null) return
                // Every matching advertisement is forwarded, so the same device can be reported
                // more than once.
                listener.get()?.onDeviceFound(result.device)
            }

            override fun onScanFailed(errorCode: Int) {
                listener.get()?.onScanFailed()
            }
        }

    /**
     * startScan posts this runnable, and stopScan or a failed start removes it, so the timeout
     * fires only for a scan still running.
     */
    private val stopScanRunnable = Runnable { stopScanSafely() }

    @SuppressLint("MissingPermission")
    private fun stopScanSafely() {
        if (scanning) {
            scanning = false
            try {
                scanner?.stopScan(scanCallback)
            } catch (_: IllegalStateException) {
            }
        }
    }

    /** Starts a BLE scan. The caller should hold the required BLE permissions ahead of time. */
    @SuppressLint("MissingPermission")
    fun startScan() {
        if (scanning) return

        scanner = scanner ?: (BaseApplication.getInstance().getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
            ?.adapter?.bluetoothLeScanner
        // The timeout is posted before the scan starts, so the catch below must cancel it if
        // starting throws.
        handler.postDelayed(stopScanRunnable, 30000)
        scanning = true
        val scanFilter = ScanFilter.Builder().setServiceUuid(serviceUuid).build()
        val scanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        try {
            scanner?.startScan(listOf(scanFilter), scanSettings, scanCallback)
        } catch (_: IllegalStateException) {
            scanning = false
            handler.removeCallbacks(stopScanRunnable)
            listener.get()?.onScanFailed()
        }
    }

    @SuppressLint("MissingPermission")
    fun stopScan() {
        // Returns early when idle, so a second stop or a stop after the timeout does nothing.
        if (!scanning) return

        scanning = false
        try {
            scanner?.stopScan(scanCallback)
        } catch (_: IllegalStateException) {
        }
        handler.removeCallbacks(stopScanRunnable)
    }

    val isScanning: Boolean get() = scanning
}
