/*
 * Provisions a device's Wi-Fi over Bluetooth GATT. connect opens the link and reads an identity
 * characteristic, which holds a UUID stored as two longs, and then a comma-separated metadata
 * record. The record's software version decides which optional features apply. Where scanning is
 * supported, a JSON list of network names is read next, and that list, or an empty one, goes to
 * onScanResults. The caller must then call connectToWifi, which subscribes to a status
 * characteristic and writes a length-prefixed type/length/value credentials payload. One status
 * byte ends the session. The shared state field orders these steps and is checked by each GATT
 * callback. Every GATT operation is posted 300 ms later on a main-looper handler.
 */
package app.device

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.res.Resources
import android.os.Build
import android.os.Handler
import app.alexa.ConfigRegistry
import app.logging.Logger
import app.state.UserManager
import app.version.VersionComparator
import com.dorrinia.android.common_models.utils.ComparisonResult
import com.dorrinia.android.robohome.BaseApplication
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException

/**
 * Runs one provisioning session at a time. The listener is held weakly, so if it has been
 * collected, results are dropped while the session still advances or resets.
 */
class WifiProvisioner(private val listener: WeakReference<ProvisionListener>) {

    /**
     * Set only when a connection reaches STATE_CONNECTED and cleared by reset. connectToWifi fails
     * with DEVICE_DATA_LOSS while it is null.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * Created by connect and filled in by the identity and metadata reads. Each read handler
     * treats null here as DEVICE_DATA_LOSS, which happens if reset ran in between.
     */
    var deviceInfo: PendingConfigDevice? = null
        private set
    /**
     * Delayed GATT calls are all posted here, 300 ms apart, so only one Bluetooth operation is
     * started at a time.
     */
    private val handler = Handler(BaseApplication.instance.mainLooper)
    private val gattCallback = GattCallback()

    /**
     * These five flags are set from the metadata's software version. scanSupported decides whether
     * scan results are read. The others each add one optional entry to the credentials payload.
     */
    private var scanSupported = false
    private var sendTimestamp = false
    private var sendLocale = false
    private var sendDeviceType = false
    private var sendTimezone = false

    /**
     * NONE means no session. Callbacks then ignore connection, discovery and read events, and
     * credential writes are acted on only in WRITING_WIFI_AUTH_INFO.
     */
    private var state = SetupStep.NONE
    /**
     * Kept so that writeWifiAuthInfo can rebuild the payload on a retry or after a reconnect,
     * without the caller supplying it again.
     */
    private var ssid: String? = null
    private var password: String? = null

    private inner class GattCallback : BluetoothGattCallback() {

        override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
            // Notifications matter only once the credentials write has succeeded. parseStatus
            // additionally filters by characteristic UUID.
            if (state == SetupStep.WAITING_CONNECT_RESULT && gatt != null && characteristic != null) {
                parseStatus(gatt, characteristic)
            }
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            if (state == SetupStep.NONE || characteristic == null || gatt == null) {
                return
            }
            // Reads are routed by UUID. Scan results are accepted only when the metadata enabled
            // scanning. Any failed read aborts with INVALID_DEVICE.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.uuid == IDENTITY_CHARACTERISTIC_UUID) {
                    parseIdentityRead(gatt, characteristic)
                } else if (characteristic.uuid == METADATA_CHARACTERISTIC_UUID) {
                    parseMetadataRead(gatt, characteristic)
                } else if (scanSupported && characteristic.uuid == SCAN_RESULTS_CHARACTERISTIC_UUID) {
                    parseScanResults(gatt, characteristic)
                }
            } else {
                listener.get()?.onError(ConnectErrorCode.INVALID_DEVICE)
                reset()
            }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            if (gatt == null || characteristic == null) {
                return
            }
            // A successful write moves to WAITING_CONNECT_RESULT so the next status notification
            // is parsed. A failed write is retried after 300 ms with a freshly built payload, so
            // the timestamp is recomputed.
            if (state == SetupStep.WRITING_WIFI_AUTH_INFO) {
                if (characteristic.uuid == WIFI_AUTH_CHARACTERISTIC_UUID) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        state = SetupStep.WAITING_CONNECT_RESULT
                    } else {
                        handler.postDelayed({
                            writeWifiAuthInfo(gatt)
                        }, 300)
                    }
                }
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
            if (gatt == null || descriptor == null) {
                return
            }
            // Once the notification descriptor has been written, the credentials follow.
            // Subscribing first lets the status result arrive as a notification.
            if (state == SetupStep.WRITING_WIFI_AUTH_INFO && descriptor.uuid == CLIENT_CONFIG_DESCRIPTOR_UUID) {
                writeWifiAuthInfo(gatt)
            }
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            if (gatt == null || state == SetupStep.NONE) {
                return
            }
            // Drops cached services before any rediscovery, so a reconnect reads the device's
            // current service table.
            refreshGattCache(gatt)
            // While a session is active, a disconnect closes this client and reconnects to the
            // same device after 300 ms, using the same callback. reset sets NONE, so a disconnect
            // it causes returns early and is not reconnected.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt.close()
                handler.postDelayed({
                    deviceInfo?.bluetooth?.connectGatt(BaseApplication.instance, false, gattCallback)
                }, 300)
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Whatever step is active, the newest connection replaces the stored one.
                this@WifiProvisioner.gatt = gatt
                handler.postDelayed({
                    // In WAITING_SET_WIFI no discovery is started, so the link stays idle until
                    // connectToWifi.
                    if (state == SetupStep.FETCHING_BASIC_DATA) {
                        gatt.discoverServices()
                    } else if (state == SetupStep.WRITING_WIFI_AUTH_INFO || state == SetupStep.WAITING_CONNECT_RESULT) {
                        // A reconnect during the credentials phase rediscovers services, then
                        // re-subscribes and writes the credentials again.
                        gatt.discoverServices()
                    }
                }, 300)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            if (state == SetupStep.NONE || gatt == null) {
                return
            }
            val service = gatt.getService(PROVISIONING_SERVICE_UUID)
            if (service != null && status == BluetoothGatt.GATT_SUCCESS) {
                // A rediscovery during the credentials phase forces the state back to
                // WRITING_WIFI_AUTH_INFO, so the following write callback is handled and the
                // status is awaited again.
                if (state == SetupStep.WRITING_WIFI_AUTH_INFO || state == SetupStep.WAITING_CONNECT_RESULT) {
                    state = SetupStep.WRITING_WIFI_AUTH_INFO
                    subscribeToStatus(gatt)
                    return
                }
                // In the basic-data phase, discovery starts the read chain: identity, then
                // metadata, then optionally scan results.
                val identityChar = service.getCharacteristic(IDENTITY_CHARACTERISTIC_UUID)
                if (identityChar != null) {
                    handler.postDelayed({
                        gatt.readCharacteristic(identityChar)
                    }, 300)
                } else {
                    listener.get()?.onError(ConnectErrorCode.INVALID_DEVICE)
                    reset()
                }
            } else {
                listener.get()?.onError(ConnectErrorCode.INVALID_DEVICE)
                reset()
            }
        }
    }

    /**
     * Turns on local notifications and writes the notification descriptor. The credentials are
     * sent when that write completes, or straight away if the characteristic has no such
     * descriptor. A missing service or status characteristic aborts with INVALID_DEVICE. The early
     * return keeps the success path out of that error branch.
     */
    private fun subscribeToStatus(gatt: BluetoothGatt) {
        val service = gatt.getService(PROVISIONING_SERVICE_UUID)
        if (service != null) {
            val characteristic = service.getCharacteristic(WIFI_STATUS_CHARACTERISTIC_UUID)
            if (characteristic != null) {
                handler.postDelayed({
                    gatt.setCharacteristicNotification(characteristic, true)
                    val descriptor = characteristic.getDescriptor(CLIENT_CONFIG_DESCRIPTOR_UUID)
                    if (descriptor != null) {
                        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        gatt.writeDescriptor(descriptor)
                    } else {
                        writeWifiAuthInfo(gatt)
                    }
                }, 300)
                return
            }
        }
        listener.get()?.onError(ConnectErrorCode.INVALID_DEVICE)
        reset()
    }

    /**
     * The first status byte decides the result: 0 is success, 1 is UNABLE_TO_CONNECT_WIFI, 2 is
     * INVALID_WIFI_AUTH_INFO. An empty value or any other byte ends the session with no listener
     * call.
     */
    private fun parseStatus(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        if (characteristic.uuid != WIFI_STATUS_CHARACTERISTIC_UUID) {
            return
        }
        val value = characteristic.value
        if (value.isNotEmpty()) {
            when (value[0].toInt()) {
                0 -> listener.get()?.onSuccess()
                1 -> listener.get()?.onError(ConnectErrorCode.UNABLE_TO_CONNECT_WIFI)
                2 -> listener.get()?.onError(ConnectErrorCode.INVALID_WIFI_AUTH_INFO)
            }
        }
        // Every status notification on this characteristic ends the session, whatever its outcome.
        reset()
    }

    private fun parseIdentityRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        if (deviceInfo == null) {
            listener.get()?.onError(ConnectErrorCode.DEVICE_DATA_LOSS)
            reset()
            return
        }
        try {
            // ByteBuffer reads big-endian by default. The first 8 bytes become the most
            // significant bits and the next 8 the least. Fewer than 16 bytes throws, which ends in
            // INVALID_DEVICE_METADATA.
            val buffer = ByteBuffer.wrap(characteristic.value)
            val uuid = UUID(buffer.long, buffer.long)
            deviceInfo?.deviceId = uuid
            // The name comes from the Bluetooth device, not from the characteristic.
            deviceInfo?.deviceName = gatt.device.name
            val service = gatt.getService(PROVISIONING_SERVICE_UUID)
            val metadataChar = service?.getCharacteristic(METADATA_CHARACTERISTIC_UUID)
            if (metadataChar != null) {
                handler.postDelayed({
                    gatt.readCharacteristic(metadataChar)
                }, 300)
            } else {
                listener.get()?.onError(ConnectErrorCode.INVALID_DEVICE)
                reset()
            }
        } catch (e: Exception) {
            listener.get()?.onError(ConnectErrorCode.INVALID_DEVICE_METADATA)
            reset()
        }
    }

    private fun parseMetadataRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        if (deviceInfo == null) {
            listener.get()?.onError(ConnectErrorCode.DEVICE_DATA_LOSS)
            reset()
            return
        }
        try {
            // The value is decoded with the platform default charset and split on commas into
            // manufacturer id, manufacturer name, model id, model name, hardware version and
            // software version. Fields beyond six are ignored. A non-numeric id throws and is
            // caught below. Example: "3,M,7,X,1.0,2.4.1" gives ids 3 and 7 and software version
            // 2.4.1.
            val metadata = String(characteristic.value)
                .split(",")
            if (metadata.size >= 6) {
                deviceInfo?.manufacturerId = metadata[0].toInt()
                deviceInfo?.manufacturerName = metadata[1]
                deviceInfo?.modelId = metadata[2].toInt()
                deviceInfo?.modelName = metadata[3]
                deviceInfo?.hardwareVersion = metadata[4]
                deviceInfo?.softwareVersion = metadata[5]
                val config = ConfigRegistry
                // Each flag is on when the device's software version is not older than the
                // configured minimum. For example, a minimum of 2.3 with version 2.4.1 enables it.
                // A null minimum leaves the flag at its current value.
                config.instance.requiredWifiVersion?.let {
                    sendTimestamp = VersionComparator.compare(metadata[5], it) != ComparisonResult.ASCENDING
                }
                config.instance.requiredWifiVersionAllowWifiScan?.let {
                    scanSupported = VersionComparator.compare(metadata[5], it) != ComparisonResult.ASCENDING
                }
                config.instance.requiredWifiVersionSendUserLocale?.let {
                    sendLocale = VersionComparator.compare(metadata[5], it) != ComparisonResult.ASCENDING
                }
                config.instance.requiredWifiVersionSendDeviceType?.let {
                    sendDeviceType = VersionComparator.compare(metadata[5], it) != ComparisonResult.ASCENDING
                }
                config.instance.requiredWifiVersionSendTimeZone?.let {
                    sendTimezone = VersionComparator.compare(metadata[5], it) != ComparisonResult.ASCENDING
                }
                // Without scan support or the scan characteristic, the flow moves straight to
                // waiting for credentials with an empty list, so the caller can still ask for a
                // network name.
                if (scanSupported) {
                    val service = gatt.getService(PROVISIONING_SERVICE_UUID)
                    val scanResultsChar = service?.getCharacteristic(SCAN_RESULTS_CHARACTERISTIC_UUID)
                    if (scanResultsChar != null) {
                        handler.postDelayed({
                            gatt.readCharacteristic(scanResultsChar)
                        }, 300)
                    } else {
                        state = SetupStep.WAITING_SET_WIFI
                        listener.get()?.onScanResults(ArrayList())
                    }
                } else {
                    state = SetupStep.WAITING_SET_WIFI
                    listener.get()?.onScanResults(ArrayList())
                }
            } else {
                listener.get()?.onError(ConnectErrorCode.INVALID_DEVICE_METADATA)
                reset()
            }
        } catch (e: Exception) {
            listener.get()?.onError(ConnectErrorCode.INVALID_DEVICE_METADATA)
            reset()
        }
    }

    private fun parseScanResults(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        if (deviceInfo == null) {
            listener.get()?.onError(ConnectErrorCode.DEVICE_DATA_LOSS)
            reset()
            return
        }
        // Expects a UTF-8 JSON array, for example ["Home","Office"], which gives two names.
        // Malformed JSON is only logged and reported as an empty list. Both paths wait for
        // credentials next.
        var ssids: ArrayList<String>
        try {
            val scanResults = String(characteristic.value, StandardCharsets.UTF_8)
            val scanResultsArray = JSONArray(scanResults)
            ssids = ArrayList()
            for (i in 0 until scanResultsArray.length()) {
                ssids.add(scanResultsArray.getString(i))
            }
            listener.get()?.onScanResults(ssids)
            state = SetupStep.WAITING_SET_WIFI
        } catch (e: JSONException) {
            Logger.d(e)
            listener.get()?.onScanResults(ArrayList())
            state = SetupStep.WAITING_SET_WIFI
        }
    }

    // Payload: total length byte followed by type/length/value entries
    private fun writeWifiAuthInfo(gatt: BluetoothGatt) {
        // ssid is set only by connectToWifi and cleared by reset, so a retry posted before a reset
        // lands here.
        if (ssid == null) {
            listener.get()?.onError(ConnectErrorCode.INVALID_WIFI_AUTH_INFO)
            reset()
            return
        }
        val service = gatt.getService(PROVISIONING_SERVICE_UUID)
        val characteristic = service?.getCharacteristic(WIFI_AUTH_CHARACTERISTIC_UUID)
        if (characteristic == null) {
            listener.get()?.onError(ConnectErrorCode.INVALID_DEVICE)
            reset()
            return
        }

        // Entry types are 1 for the SSID, 2 for the password (only when non-empty), 4 for the UTC
        // time, 5 for the country, 6 for the device type and 7 for the time zone. Each length byte
        // is the UTF-8 byte count of its value. Example: "Home" plus "pw1234" gives 01 04 Home 02
        // 06 pw1234, which is 14 bytes.
        val valueBytes = mutableListOf<Byte>()

        val ssidBytes = ssid!!.toByteArray()
        valueBytes.addAll(listOf(0x01
            .toByte(), ssidBytes.size
            .toByte()))
        valueBytes.addAll(ssidBytes.asList())

        if (password != null && password!!.isNotEmpty()) {
            val passwordBytes = password!!.toByteArray()
            valueBytes.addAll(listOf(0x02
                .toByte(), passwordBytes.size
                .toByte()))
            valueBytes.addAll(passwordBytes.toList())
        }
        if (sendTimestamp) {
            val currentTime = Calendar.getInstance().time
            // A fixed pattern with Locale.UK and UTC keeps the text independent of the phone's
            // settings. It is always 19 bytes, for example 2023-... form.
            val isoFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.UK)
            isoFormat.timeZone = TimeZone.getTimeZone("UTC")
            val currentTimeString = isoFormat.format(currentTime)
            val currentTimeBytes = currentTimeString.toByteArray()
            valueBytes.addAll(listOf(0x04
                .toByte(), currentTimeBytes.size
                .toByte()))
            valueBytes.addAll(currentTimeBytes.toList())
        }
        if (sendLocale) {
            var countryString: String? = null
            // The country is taken from the first system locale on API 24 and later, otherwise
            // from the older single locale. An empty country leaves out entry 5.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val systemLocales = Resources.getSystem().configuration.locales
                if (!systemLocales.isEmpty) {
                    countryString = systemLocales[0].country
                }
            }
            if (countryString == null) {
                countryString = Resources.getSystem().configuration.locale.country
            }
            if (countryString != null && countryString.isNotEmpty()) {
                val countryStringBytes = countryString.toByteArray()
                valueBytes.addAll(listOf(0x05
                    .toByte(), countryStringBytes.size
                    .toByte()))
                valueBytes.addAll(countryStringBytes.toList())
            }
        }
        if (sendDeviceType) {
            // The choice depends only on the secondary user's email validity and migrated flag.
            val deviceType = if (!UserManager.secondaryUser.hasValidEmail() && UserManager.secondaryUser.migrated) {
                "frankfurt"
            } else {
                "legacy"
            }
            val deviceTypeBytes = deviceType.toByteArray()
            valueBytes.addAll(listOf(0x06
                .toByte(), deviceTypeBytes.size
                .toByte()))
            valueBytes.addAll(deviceTypeBytes.toList())
        }
        if (sendTimezone) {
            // Sends the phone's default time zone ID as text.
            val timezone = TimeZone.getDefault().id
            val timezoneBytes = timezone.toByteArray()
            valueBytes.addAll(listOf(0x07
                .toByte(), timezoneBytes.size
                .toByte()))
            valueBytes.addAll(timezoneBytes.toList())
        }

        // The leading byte counts itself as well as the entries, so 14 entry bytes give 15.
        val sendData = ByteArray(1 + valueBytes.size)
        sendData[0] = (1 + valueBytes.size).toByte()
        var index = 1
        for (byte in valueBytes) {
            sendData[index] = byte
            index++
        }
        // The value is stored now and written 300 ms later. The outcome arrives in
        // onCharacteristicWrite.
        characteristic.value = sendData
        handler.postDelayed({
            gatt.writeCharacteristic(characteristic)
        }, 300)
    }

    // Clears the cached GATT services through the hidden refresh() method
    private fun refreshGattCache(gatt: BluetoothGatt) {
        // Refresh goes through reflection. If the method is absent or fails, the error is only
        // logged and connection handling carries on.
        try {
            val refresh = gatt.javaClass.getMethod("refresh")
            refresh.isAccessible = true
            refresh.invoke(gatt)
        } catch (e: Exception) {
            Logger.d(e)
        }
    }

    /**
     * Sets FETCHING_BASIC_DATA before connectGatt so the first connection callback is not
     * discarded as idle. A direct connection is requested, without autoConnect.
     */
    fun connect(device: BluetoothDevice) {
        deviceInfo = PendingConfigDevice(device)
        state = SetupStep.FETCHING_BASIC_DATA
        device.connectGatt(BaseApplication.instance, false, gattCallback)
    }

    /**
     * Call this after onScanResults, because it needs the stored connection. The credentials are
     * saved before subscribing, since the write happens later in a callback.
     */
    fun connectToWifi(ssid: String, password: String?) {
        val gatt = gatt
        if (gatt == null) {
            listener.get()?.onError(ConnectErrorCode.DEVICE_DATA_LOSS)
            reset()
            return
        }
        state = SetupStep.WRITING_WIFI_AUTH_INFO
        this.ssid = ssid
        this.password = password
        subscribeToStatus(gatt)
    }

    /**
     * Ends the session from any step. Setting NONE makes late callbacks return early, including
     * the disconnect this triggers, which would otherwise reconnect.
     */
    fun reset() {
        gatt?.disconnect()
        gatt?.close()
        state = SetupStep.NONE
        gatt = null
        ssid = null
        password = null
        deviceInfo = null
    }

    companion object {

        /**
         * Characteristic lookups in the provisioning service use these IDs. The descriptor ID is
         * the one written to enable status notifications.
         */
        private val PROVISIONING_SERVICE_UUID = UUID
            .fromString("00001848-0000-1000-8000-00805f9b34fb")
        private val WIFI_AUTH_CHARACTERISTIC_UUID = UUID
            .fromString("00002aea-0000-1000-8000-00805f9b34fb")
        private val WIFI_STATUS_CHARACTERISTIC_UUID = UUID
            .fromString("00002aeb-0000-1000-8000-00805f9b34fb")
        private val IDENTITY_CHARACTERISTIC_UUID = UUID
            .fromString("00002aec-0000-1000-8000-00805f9b34fb")
        private val METADATA_CHARACTERISTIC_UUID = UUID
            .fromString("00002aed-0000-1000-8000-00805f9b34fb")
        private val SCAN_RESULTS_CHARACTERISTIC_UUID = UUID
            .fromString("00002aee-0000-1000-8000-00805f9b34fb")
        private val CLIENT_CONFIG_DESCRIPTOR_UUID = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
