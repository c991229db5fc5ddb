// Stand-in for a new robot waiting to be added: its Bluetooth LE provisioning service (the
// advertisement with service 0x1848, the identity, metadata and Wi-Fi scan reads, the credential
// write and the status notification), the Wi-Fi networks it can join, and, once it has joined,
// its presence on the LAN (the mDNS service the app browses) and its MQTT side (RobotStandIn on the
// broker it runs). Played through Robolectric's Bluetooth LE, GATT and NSD shadows; compiled with
// the tests.
package standin.robot

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.UUID

/**
 * One robot in pairing mode. networks are the Wi-Fi networks in its reach (SSID to password, null
 * for an open one); scanList, when given, is what the robot reports from its own Wi-Fi scan. The
 * robot answers the credential write with 0 (joined), 1 (cannot join: unknown SSID) or 2 (wrong
 * password); after 0 it connects its RobotStandIn to lanBroker and announces itself over mDNS with
 * lanBroker's port.
 */
class BleRobot(
    val deviceId: String,
    private val lanBroker: LocalBroker,
    private val networks: Map<String, String?>,
    val name: String = "SlamWare-vacuum",
    val address: String = "5C:F3:70:00:00:01",
    val manufacturerId: Int = 0x5445,
    val modelId: Int = 0x200,
    val softwareVersion: String = "4.1.0",
    private val scanList: List<String>? = null
) {
    /** The status byte the robot last notified. */
    var answer: Int? = null
        private set
    var standIn: RobotStandIn? = null
        private set
    /** The robot as the phone's Bluetooth sees it; set by advertise. */
    lateinit var device: BluetoothDevice
        private set

    private val handler = Handler(Looper.getMainLooper())
    private val announced = HashSet<Any>()
    private var joined = false

    private val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(readable(IDENTITY, ByteBuffer.allocate(16).apply {
            val uuid = UUID.fromString(deviceId)
            putLong(uuid.mostSignificantBits)
            putLong(uuid.leastSignificantBits)
        }.array()))
        addCharacteristic(readable(METADATA,
            "$manufacturerId,Tesla,$modelId,iQ600,1.0,$softwareVersion".toByteArray(Charsets.US_ASCII)))
        addCharacteristic(readable(SCAN_RESULTS, JSONArray(scanList ?: emptyList<String>()).toString().toByteArray()))
        addCharacteristic(BluetoothGattCharacteristic(WIFI_AUTH, BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE))
        addCharacteristic(BluetoothGattCharacteristic(WIFI_STATUS, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0))
    }

    private fun readable(uuid: UUID, value: ByteArray) =
        BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PERMISSION_READ).apply { setValue(value) }

    /**
     * Starts advertising: the phone's LE scanner finds the robot's advertisement (service 0x1848
     * and the robot's name) in every scan from now on, and a GATT connection to it reaches this
     * robot.
     */
    fun advertise(): BleRobot {
        val context = RuntimeEnvironment.getApplication()
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt -> accept(device, gatt) }
        val nameBytes = name.toByteArray(Charsets.US_ASCII)
        // Flags, the complete list of 16-bit services (0x1848, little-endian) and the complete name.
        val record = byteArrayOf(2, 0x01, 0x06, 3, 0x03, 0x48, 0x18, (nameBytes.size + 1).toByte(), 0x09) + nameBytes
        val result = ScanResult(device, ScanRecord.parseFromBytes(record), -50, System.nanoTime())
        shadowOf(adapter.bluetoothLeScanner).addScanResult(result)
        return this
    }

    /**
     * The robot advertises again under newName while the phone scans: each running scan reports
     * it once more, as a phone's scanner reports every advertisement it hears (Robolectric's
     * scanner reports only when a scan starts).
     */
    fun advertiseAgain(newName: String) {
        val adapter = (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(device).setName(newName)
        val nameBytes = newName.toByteArray(Charsets.US_ASCII)
        val record = byteArrayOf(2, 0x01, 0x06, 3, 0x03, 0x48, 0x18, (nameBytes.size + 1).toByte(), 0x09) + nameBytes
        val result = ScanResult(device, ScanRecord.parseFromBytes(record), -50, System.nanoTime())
        shadowOf(adapter.bluetoothLeScanner).activeScans
            .filter { scan -> scan.scanFilters().orEmpty().let { it.isEmpty() || it.any { f -> f.matches(result) } } }
            .forEach { it.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    /** A phone connected: the provisioning service becomes discoverable and the link comes up. */
    private fun accept(device: BluetoothDevice, gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt) as ShadowBluetoothGatt
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(service.getCharacteristic(WIFI_STATUS))
        shadow.setGattCallback(Link(gatt, shadow.gattCallback))
        handler.post { shadow.notifyConnection(device.address) }
    }

    /** Passes every event on to the app's callback and answers the credential write. */
    private inner class Link(private val gatt: BluetoothGatt, private val app: BluetoothGattCallback) :
        BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
            app.onConnectionStateChange(gatt, status, newState)

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic,
                                          value: ByteArray, status: Int) =
            app.onCharacteristicRead(gatt, characteristic, value, status)

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic?, status: Int) {
            app.onCharacteristicWrite(gatt, characteristic, status)
            if (characteristic?.uuid == WIFI_AUTH) {
                val written = characteristic.value
                handler.postDelayed({ answer(written) }, 500)
            }
        }

        /** Tries the written network and notifies the result on the status characteristic. */
        private fun answer(payload: ByteArray) {
            val fields = parseCredentials(payload)
            val ssid = fields[1]
            val code = when {
                ssid == null || !networks.containsKey(ssid) -> 1
                (networks[ssid] ?: "") != (fields[2] ?: "") -> 2
                else -> 0
            }
            answer = code
            val status = service.getCharacteristic(WIFI_STATUS)
            status.setValue(byteArrayOf(code.toByte()))
            app.onCharacteristicChanged(gatt, status, byteArrayOf(code.toByte()))
            if (code == 0) join()
        }
    }

    /** On the Wi-Fi: the robot's MQTT side connects to the broker it runs. */
    private fun join() {
        if (joined) return
        joined = true
        standIn = RobotStandIn(deviceId, lanBroker.uri).start()
    }

    /**
     * Answers the phone's mDNS browsing once the robot is on the Wi-Fi: every discovery of the
     * robots' service type finds this robot, and every resolve of it gives the broker's address.
     * Call it while the test waits (Robolectric's NsdManager only records the listeners).
     */
    fun answerDiscovery() {
        if (!joined) return
        val nsd = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE) as NsdManager)
        val info = NsdServiceInfo().apply {
            serviceName = "lambot_vacuum_${manufacturerId}_${modelId}_${deviceId.replace("-", "")}"
            serviceType = SERVICE_TYPE
        }
        val browsing = nsd.getDiscoveryListeners(SERVICE_TYPE).orEmpty()
        val resolving = nsd.getResolveListeners(info).orEmpty()
        // A listener that stopped and browses again finds the robot again.
        announced.retainAll((browsing + resolving).toSet())
        browsing.filter { announced.add(it) }.forEach { it.onServiceFound(info) }
        resolving.filter { announced.add(it) }.forEach {
            it.onServiceResolved(NsdServiceInfo().apply {
                serviceName = info.serviceName
                serviceType = SERVICE_TYPE
                host = InetAddress.getLoopbackAddress()
                port = lanBroker.port
            })
        }
    }

    fun stop() {
        standIn?.stop()
    }

    companion object {
        /** The mDNS service type of the robots on the LAN. */
        const val SERVICE_TYPE = "_lambot._tcp"
        val SERVICE: UUID = UUID.fromString("00001848-0000-1000-8000-00805f9b34fb")
        val WIFI_AUTH: UUID = UUID.fromString("00002aea-0000-1000-8000-00805f9b34fb")
        val WIFI_STATUS: UUID = UUID.fromString("00002aeb-0000-1000-8000-00805f9b34fb")
        val IDENTITY: UUID = UUID.fromString("00002aec-0000-1000-8000-00805f9b34fb")
        val METADATA: UUID = UUID.fromString("00002aed-0000-1000-8000-00805f9b34fb")
        val SCAN_RESULTS: UUID = UUID.fromString("00002aee-0000-1000-8000-00805f9b34fb")

        /**
         * The credential payload: a length byte counting the whole payload, then type, length and
         * value entries (1 SSID, 2 password, 4 UTC time, 5 country, 6 server, 7 time zone).
         */
        fun parseCredentials(payload: ByteArray): Map<Int, String> {
            require(payload.isNotEmpty() && (payload[0].toInt() and 0xFF) == payload.size) { "bad payload length" }
            val fields = HashMap<Int, String>()
            var i = 1
            while (i + 1 < payload.size) {
                val type = payload[i].toInt() and 0xFF
                val length = payload[i + 1].toInt() and 0xFF
                fields[type] = String(payload, i + 2, length, Charsets.UTF_8)
                i += 2 + length
            }
            return fields
        }
    }
}
