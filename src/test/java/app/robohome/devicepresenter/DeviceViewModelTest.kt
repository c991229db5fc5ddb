package app.robohome.devicepresenter

import android.app.Application
import android.os.Looper
import app.device.DeviceController
import app.device.DeviceSessionManager
import app.model.CleaningMode2
import app.model.DeviceState
import app.model.FanMode
import app.model.MopMode
import app.model.SweepDirection
import app.mqtt.ConnectionListener
import app.mqtt.MqttClient
import app.mqtt.MqttClientImpl
import com.dorrinia.android.common_models.moshi.DeviceMoshi
import com.dorrinia.android.common_models.moshi.FirmwareMoshi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.robot.LocalBroker
import standin.robot.RobotStandIn
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * The device screen's view model against the robot stand-in on an in-process broker: each job's
 * command reaches the robot and the robot's answer reaches the screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceViewModelTest {
    private val id = UUID.randomUUID()
    private lateinit var broker: LocalBroker
    private lateinit var robot: RobotStandIn
    private lateinit var session: MqttClientImpl
    private lateinit var controller: DeviceController
    private val viewModel = DeviceViewModel()
    private val shown = ArrayList<Any>()
    private var connected = false
    // The session holds its listener weakly: the test keeps it.
    private val connection = object : ConnectionListener {
        override fun onConnected(client: MqttClient) { connected = true }
        override fun onConnectResult(bAuthFailed: Boolean, client: MqttClient) {}
    }
    private val screen = object : VacuumOperationListener {
        override fun onFanModeChanged(mode: FanMode) { shown.add(mode) }
        override fun onMopModeChanged(mopMode: MopMode) { shown.add(mopMode) }
        override fun onCleanModeChanged(mode: CleaningMode2) { shown.add(mode) }
        override fun onMopInstalledChanged(installed: Boolean) { shown.add(installed) }
        override fun showSweepDirection(direction: SweepDirection) { shown.add(direction) }
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    @Suppress("UNCHECKED_CAST")
    private fun lanSessions(): MutableMap<UUID, MqttClientImpl> = DeviceSessionManager::class.java.getDeclaredField("sessions")
        .apply { isAccessible = true }.get(DeviceSessionManager.shared) as MutableMap<UUID, MqttClientImpl>

    private fun waitForState(state: DeviceState) = waitFor { viewModel.deviceStateSubject.value == state }

    @Before
    fun setUp() {
        broker = LocalBroker().start()
        robot = RobotStandIn(id.toString(), broker.uri, tickMillis = 100).start()
        controller = DeviceController(DeviceMoshi(deviceId = id.toString(), deviceName = "robot"))
        DeviceSessionManager.shared.devices[id] = controller
        session = MqttClientImpl(id)
        session.connect(RuntimeEnvironment.getApplication(), "127.0.0.1", broker.port, "app", "", "", connection)
        waitFor { connected }
        // Kept as discovery keeps a robot found on the LAN, so the controller talks to it there and not through the cloud brokers.
        lanSessions()[id] = session
        controller.attachSession(session)
        viewModel.selectDevice(id.toString())
        viewModel.setStateDelegate(WeakReference(screen))
        waitForState(DeviceState.CHARGING)
    }

    @After
    fun tearDown() {
        viewModel.onDestroy()
        DeviceSessionManager.shared.devices.remove(id)
        lanSessions().remove(id)
        session.disconnect()
        robot.stop()
        broker.stop()
    }

    /** The clean button's start, pause and resume. */
    @Test
    fun cleaningStartsPausesAndResumes() {
        viewModel.goHome()
        waitForState(DeviceState.SWEEPING)
        viewModel.stopTask()
        waitForState(DeviceState.SWEEPING_PAUSED)
        viewModel.pauseTask()
        waitForState(DeviceState.SWEEPING)
    }

    /** Back to the dock, paused on the way and resumed. */
    @Test
    fun theRobotReturnsToItsDockAndTheReturnPausesAndResumes() {
        viewModel.goHome()
        waitForState(DeviceState.SWEEPING)
        // Far enough out that the way back outlasts the pause's trip to the robot.
        waitFor { robot.ticksFromDock >= 12 }
        viewModel.backHome()
        waitForState(DeviceState.BACK_HOME)
        viewModel.pauseBackHome()
        waitForState(DeviceState.BACK_HOME_PAUSED)
        viewModel.resumeBackHome()
        waitForState(DeviceState.BACK_HOME)
    }

    /** The fan mode the robot takes is shown. */
    @Test
    fun theFanModeComesBackFromTheRobot() {
        viewModel.setWorkMode(FanMode.HIGH)
        waitFor { shown.contains(FanMode.HIGH) }
    }

    /** The mop mode the robot takes is shown, and mopping with it. */
    @Test
    fun theMopModeComesBackFromTheRobot() {
        viewModel.setCleanMode(MopMode.FAST)
        waitFor { shown.containsAll(listOf(MopMode.FAST, CleaningMode2.MOP)) }
    }

    /** The sweep direction the robot takes is shown. */
    @Test
    fun theSweepDirectionComesBackFromTheRobot() {
        viewModel.setDirection(SweepDirection.NET)
        waitFor { shown.contains(SweepDirection.NET) }
    }

    /** A manual move puts the robot into manual movement. */
    @Test
    fun aManualMoveMovesTheRobot() {
        controller.turnLeft(0.5, 0.2, true)
        waitForState(DeviceState.MANUAL_MOVE)
    }

    /** The battery and the do-not-disturb state reach the information widgets' streams. */
    @Test
    fun batteryAndDoNotDisturbAreObserved() {
        viewModel.refreshAllState(false)
        waitFor { (viewModel.observeBattery()?.blockingFirst() ?: 0) > 0 }
        assertEquals(app.model.DndState.OFF, viewModel.observeDoNotDisturb()?.blockingFirst())
    }

    /** Newer firmware in the cloud than on the robot marks the update (the red dot). */
    @Test
    fun newerFirmwareThanTheRobotsMarksTheUpdate() {
        controller.deviceStore.latestFirmware = FirmwareMoshi("f", "m", 1, "m", 1, "9.0.0", "", "", "", true, "")
        controller.mqttClient?.requestFirmwareInfo()
        waitFor { controller.deviceStore.shouldUpdateFirmware }
    }
}
