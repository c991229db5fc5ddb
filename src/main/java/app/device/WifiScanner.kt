/*
 * Registers a broadcast receiver on construction and forwards the SSIDs of each completed Wi-Fi
 * scan to a weakly held listener. startScan only requests a scan, and the results arrive later
 * through that receiver. The class also reads the current connection's SSID and maps its frequency
 * to a band. The receiver stays registered on the application context until unregister is called.
 */
package app.device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.os.Build
import com.dorrinia.android.robohome.BaseApplication
import java.lang.ref.WeakReference

/**
 * Thin wrapper around [WifiManager] that kicks off a scan and forwards the SSID
 * list to the provided [WeakReference] listener.
 */
class WifiScanner(private val listener: WeakReference<WifiScanListener>) {
    private val wifiManager =
        BaseApplication.getInstance().applicationContext
            .getSystemService(Context.WIFI_SERVICE) as WifiManager

    private val scanReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(
                context: Context,
                intent: Intent?,
            ) {
                // Before API 23 the broadcast carries no updated flag, so every delivery counts.
                // From API 23 on, a failed scan sends false, and the listener is not called.
                val results = if (Build.VERSION.SDK_INT >= 23) {
                    intent?.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false) ?: false
                } else {
                    true
                }
                if (results) {
                    val ssids = wifiManager.scanResults.map { it.SSID }
                    listener.get()?.onWifiScanResults(ssids)
                }
            }
        }

    init {
        val filter = IntentFilter()
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        BaseApplication.getInstance().applicationContext.registerReceiver(scanReceiver, filter)
    }

    /** Returns the currently-connected SSID with quotes stripped, or null if unavailable. */
    fun getSsid(): String? {
        val raw = wifiManager.connectionInfo.ssid
        // Strips one quote from each end, so a quoted "Home" becomes Home; the unknown-SSID
        // placeholder then yields null.
        var cleaned = if (raw.startsWith("\"")) raw.removePrefix("\"") else raw
        if (cleaned.endsWith("\"")) cleaned = cleaned.removeSuffix("\"")
        if (Build.VERSION.SDK_INT >= 30 && cleaned == "<unknown ssid>") return null
        if (cleaned == "<unknown ssid>") return null
        return cleaned
    }

    fun getBand(): WifiBand {
        // Frequency in MHz: 2437 maps to TYPE_2_4_G, 5180 maps to TYPE_5_G, and anything outside
        // both ranges maps to UNKNOWN.
        val freq = wifiManager.connectionInfo.frequency
        return when (freq) {
            in 2000..3000 -> WifiBand.TYPE_2_4_G
            in 5000..6000 -> WifiBand.TYPE_5_G
            else -> WifiBand.UNKNOWN
        }
    }

    /** Unregisters the scan receiver. */
    fun unregister() {
        BaseApplication.getInstance().applicationContext.unregisterReceiver(scanReceiver)
    }

    /** Kicks off an async Wi-Fi scan. Results are delivered via the registered listener. */
    @Suppress("DEPRECATION")
    fun startScan() {
        wifiManager.startScan()
    }
}
