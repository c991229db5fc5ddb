/*
 * The test class itself is the ProvisionListener, and each callback appends a marker to events, so
 * the tests can assert the order of callbacks. The BleRobot knows only the network HomeNet with
 * the password correct-horse. provision connects over GATT, waits for the scan results, sends the
 * credentials and waits for the outcome.
 */
package app.device

import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.robot.BleRobot
import standin.robot.LocalBroker
import java.lang.ref.WeakReference
import java.time.Duration
import java.util.UUID

/** Provisioning a robot over Bluetooth LE (BleRobot on Robolectric's GATT shadows). */
@RunWith(RobolectricTestRunner::class)
class WifiProvisionerTest : ProvisionListener {
    /**
     * Strings mark scan results and success; an error is stored as its ConnectErrorCode.
     */
    private val events = ArrayList<Any>()
    private lateinit var lanBroker: LocalBroker
    private lateinit var robot: BleRobot

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        lanBroker = LocalBroker().start()
        robot = BleRobot(UUID.randomUUID().toString(), lanBroker, mapOf("HomeNet" to "correct-horse")).advertise()
    }

    @After
    fun tearDown() {
        // The robot stops before the broker it was given, the reverse of setUp.
        robot.stop()
        lanBroker.stop()
    }

    @Test
    fun credentialsAreWrittenAsLengthTypeValueAndTheRobotJoins() {
        provision("correct-horse")
        assertEquals(listOf<Any>("scan results", "success"), events)
        val gatt = shadowOf(robot.device).bluetoothGatts.first()
        // Type 1 with length 7 carries "HomeNet" and type 2 with length 13 carries the password;
        // the leading 25 equals the length of the whole write, 3 + 7 + 2 + 13.
        val expected = byteArrayOf(25, 1, 7) + "HomeNet".toByteArray() + byteArrayOf(2, 13) + "correct-horse".toByteArray()
        // latestWrittenBytes holds only the last write, so the credentials have to be the final
        // write.
        assertArrayEquals(expected, shadowOf(gatt).latestWrittenBytes)
    }

    @Test
    fun wrongPasswordIsReportedAsInvalidWifiAuthInfo() {
        provision("wrong-horse")
        // The scan still succeeds; only the join fails.
        assertEquals(listOf<Any>("scan results", ConnectErrorCode.INVALID_WIFI_AUTH_INFO), events)
    }

    /** Reads the robot, sends HomeNet with the password and waits for the robot's answer. */
    private fun provision(password: String) {
        // A weak reference is enough because the running test holds itself.
        val provisioner = WifiProvisioner(WeakReference(this))
        provisioner.connect(robot.device)
        idleUntil { events.isNotEmpty() }
        provisioner.connectToWifi("HomeNet", password)
        idleUntil { events.size > 1 }
    }

    private fun idleUntil(done: () -> Boolean) {
        // This allows at most 10 s of looper time in 100 ms steps. It never fails by itself, so a
        // missing callback shows up in the assertions on events.
        repeat(100) { if (!done()) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
    }

    override fun onScanResults(ssids: List<String>) {
        events.add("scan results")
    }

    override fun onError(errorCode: ConnectErrorCode) {
        events.add(errorCode)
    }

    override fun onSuccess() {
        events.add("success")
    }
}
