/*
 * Runs RobotMqttClient against a RobotStandIn on a LocalBroker through a real MqttClientImpl
 * session. Every DeviceData the client reports is collected into events. withRobot connects the
 * session and waits for onConnected, then subscribes to the device id and waits for
 * onStateChanged(true) before running the commands. It tears everything down in reverse order even
 * when an assertion fails. The last test skips the broker and feeds raw reports straight to
 * onMessage.
 */
package app.mqtt

import android.app.Application
import android.os.Looper
import app.map.MapPoint
import app.model.DeviceData
import app.model.DeviceState
import app.model.EventType
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import protocol.AddMode
import protocol.BatteryPercentage
import protocol.DrawingSweepTrack
import protocol.ReportType
import protocol.RobotStatus
import standin.robot.LocalBroker
import standin.robot.RobotStandIn
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RobotMqttClientTest {
    /**
     * Filled from onClientReady; JUnit creates a new instance for each test, so each test starts
     * with an empty list.
     */
    private val events = ArrayList<DeviceData>()
    /**
     * Set from onStateChanged; withRobot waits on it before it sends any command.
     */
    private var subscribed = false
    private var connected = false
    // The session holds its listener and the subscribed client weakly: the test keeps them.
    private val connection = object : ConnectionListener {
        // withRobot waits for this before it builds the client.
        override fun onConnected(client: MqttClient) { connected = true }
        override fun onConnectResult(bAuthFailed: Boolean, client: MqttClient) {}
    }
    private lateinit var client: RobotMqttClient
    private val listener = object : ServiceListener {
        override fun onClientReady(client: DeviceData) {
            events.add(client)
        }

        // Here connected is the subscription state, not the broker connection.
        override fun onStateChanged(connected: Boolean, caller: MqttCallback) {
            subscribed = connected
        }
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Idles the main looper so that callbacks posted to it run. The limit is 10 s of
        // wall-clock time, and the final assert fails the test on a timeout.
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    /** Runs [commands] with the client subscribed to a robot stand-in on a local broker. */
    private fun withRobot(commands: () -> Unit) {
        val deviceId = UUID.randomUUID()
        val broker = LocalBroker().start()
        // A one-minute tick is longer than any 10 s wait in these tests.
        val robot = RobotStandIn(deviceId.toString(), broker.uri, tickMillis = 60_000).start()
        val session = MqttClientImpl(deviceId)
        try {
            session.connect(RuntimeEnvironment.getApplication(), "127.0.0.1", broker.port, "app", "", "", connection)
            waitFor { connected }
            client = RobotMqttClient(WeakReference(session), WeakReference(listener))
            client.subscribe(deviceId.toString())
            waitFor { subscribed }
            commands()
        } finally {
            session.disconnect()
            robot.stop()
            broker.stop()
        }
    }

    @Test
    fun sweepCommandIsAnsweredWithTheSweepingStatus() = withRobot {
        client.sweep()

        waitFor { events.any { it is RobotStatus } }
        val status = events.filterIsInstance<RobotStatus>().first()
        assertEquals(EventType.ROBOT_STATUS, status.type)
        assertEquals(DeviceState.SWEEPING, status.state)
    }

    @Test
    fun drawnPathReachesTheRobotAsNumbersInACommaDecimalLocale() = withRobot {
        val locale = Locale.getDefault()
        // The German locale writes 1.5 as "1,5". The points come back unchanged only if the client
        // doesn't format them with that comma.
        Locale.setDefault(Locale.GERMANY)
        try {
            client.startDrawingSweep(UUID.randomUUID(), "0", 1, 0, AddMode.REPLACE, 1, listOf(listOf(MapPoint(1.5f, 2.25f))))

            waitFor { events.any { it is DrawingSweepTrack } }
            assertEquals(listOf(listOf(MapPoint(1.5f, 2.25f))), events.filterIsInstance<DrawingSweepTrack>().first().tracks)
        } finally {
            // Restores the default so that later tests don't run in this locale.
            Locale.setDefault(locale)
        }
    }

    @Test
    fun reportsWithAnUnknownOrNonIntegerCodeAreDropped() {
        // This session is never connected, and onMessage is called directly with hand-written
        // payloads.
        val client = RobotMqttClient(WeakReference(MqttClientImpl(UUID.randomUUID())), WeakReference(listener))
        val battery = ReportType.BATTERY_PERCENTAGE.value()
        // Only the last payload has an integer "f" naming a known report; the quoted number, the
        // fraction, the unknown code and the missing "f" are all dropped.
        listOf("""{"f":"$battery","p":40}""", """{"f":$battery.5,"p":40}""", """{"f":9999,"p":40}""", """{"p":40}""",
            """{"f":$battery,"p":41}""").forEach { client.onMessage(MqttMessage(it.toByteArray())) }

        // So exactly one BatteryPercentage arrives, with 41.
        assertEquals(listOf(41), events.map { (it as BatteryPercentage).percentage })
    }
}
