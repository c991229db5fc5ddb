package com.dorrinia.android.robohome.views.settings

import android.content.Intent
import android.os.Looper
import app.cloud.CloudClient
import app.config.DefaultAppInitializer
import app.device.DeviceController
import app.device.DeviceSessionManager
import app.model.DeviceState
import app.mqtt.ConnectionListener
import app.mqtt.MqttClient
import app.mqtt.MqttClientImpl
import app.state.UserManager
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.cloud.CloudServer
import standin.robot.LocalBroker
import standin.robot.RobotStandIn
import java.time.Duration
import java.util.UUID

/**
 * The settings screens' surroundings: the cloud stand-in with one signed-in owner and their
 * robot, the robot stand-in on a local broker, and the robot's controller connected to it over
 * the LAN session, as DeviceSessionManager joins them after discovery.
 */
class SettingsRig(firmware: String = "4.1.0") {
    val cloud: CloudServer = CloudServer().start(0)
    val broker: LocalBroker = LocalBroker().start()
    val deviceId: String = UUID.randomUUID().toString()
    val robot: RobotStandIn = RobotStandIn(deviceId, broker.uri, tickMillis = 100, firmware = firmware).start()
    val userId: String
    val controller: DeviceController
    private val session = MqttClientImpl(UUID.fromString(deviceId))

    init {
        System.setProperty("robohome.cloud", cloud.baseUrl)
        DefaultAppInitializer.initialize()
        val user = cloud.state.users.create(mapOf("account" to ACCOUNT, "email" to ACCOUNT, "password" to PASSWORD), true)
        userId = user["user_id"] as String
        cloud.state.devices.add(mapOf("device_id" to deviceId, "device_name" to "Robo", "manufacturer_id" to 1,
            "model_id" to 1, "model" to "R1", "software_version" to robot.firmware), user)
        // Signed in as the login screen leaves it: the session of the secondary user.
        UserManager.secondaryUser.reset()
        UserManager.primaryUser.reset()
        val tokens = CloudClient.getEuInstance().login(ACCOUNT, PASSWORD).blockingGet()
        CloudClient.getInstance().login(ACCOUNT, PASSWORD).blockingGet()
        UserManager.secondaryUser.updateRefreshToken(tokens.refreshToken!!)
        UserManager.secondaryUser.updateRetainedAccount(ACCOUNT)
        UserManager.secondaryUser.saveUser(CloudClient.getEuInstance().getCurrentUser().blockingGet())

        DeviceSessionManager.instance.updateDevice(CloudClient.getEuInstance().getDeviceInfo(deviceId).blockingGet())
        controller = DeviceSessionManager.instance.findDeviceRefById(deviceId)!!.get()!!
        session.connect(RuntimeEnvironment.getApplication(), "127.0.0.1", broker.port, "app-$deviceId", "", "",
            object : ConnectionListener {
                override fun onConnected(client: MqttClient) = controller.attachSession(session)
                override fun onConnectResult(bAuthFailed: Boolean, client: MqttClient) {}
            })
        waitFor { controller.stateSubject.value == DeviceState.CHARGING }
    }

    /** The intent a settings cell opens its screen with. */
    fun <T> intent(screen: Class<T>): Intent =
        Intent(RuntimeEnvironment.getApplication(), screen).putExtra("INTENT.INTENT_DEVICE_ID", deviceId)

    /** Reads the robot's state as its command thread leaves it. */
    fun <T> robot(read: RobotStandIn.() -> T): T = synchronized(robot) { robot.read() }

    fun stop() {
        DeviceSessionManager.instance.removeDevice(deviceId)
        session.disconnect()
        robot.stop()
        broker.stop()
        cloud.stop()
    }

    companion object {
        const val ACCOUNT = "owner@example.com"
        const val PASSWORD = "secret-1"

        /** Runs the main looper, its clock with it, until the condition holds (10 s at most). */
        fun waitFor(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (!condition() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                Thread.sleep(20)
            }
            assertTrue(condition())
        }
    }
}
