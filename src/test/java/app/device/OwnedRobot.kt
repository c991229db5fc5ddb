package app.device

import android.app.Activity
import android.os.Looper
import android.view.View
import app.config.DefaultAppInitializer
import app.ui.GenericCell
import com.dorrinia.android.common_models.moshi.DeviceMoshi
import com.dorrinia.android.robohome.views.settings.SettingsRig
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import standin.cloud.CloudServer
import java.util.UUID

/**
 * For the screens of one robot's settings: the cloud stand-in with an owner and the owner's robot,
 * the app signed in as the owner, and the robot's controller in the session (as the device list
 * leaves it). The screens open from the robot's settings hub, whose rows the tests tap.
 */
class OwnedRobot {
    val cloud = CloudServer().start(0)
    val owner = cloud.state.users.create(mapOf("account" to ACCOUNT, "password" to PASSWORD), true)
    val deviceId: String = UUID.randomUUID().toString()
    val device = DeviceMoshi(deviceId = deviceId, deviceName = "Robot", softwareVersion = "4.1.0", ownerId = owner["user_id"] as String)
    val controller = DeviceController(device)

    init {
        System.setProperty("robohome.cloud", cloud.baseUrl)
        DefaultAppInitializer.initialize()
        cloud.state.devices.add(deviceId, owner["user_id"] as String, mapOf("device_name" to "Robot", "software_version" to "4.1.0"))
        DeviceSessionManager.instance.registerDevice(device, controller)
        controller.getConnectionType().login(ACCOUNT, PASSWORD).blockingGet()
    }

    /** The robot's settings hub, as the device screen's settings button opens it; it stays open under the screens. */
    val hub: Activity by lazy { SettingsRig.openHub(deviceId).get() }

    /** The screen the hub's row of [cell] opens, which must be [screen], reached by tapping the row. */
    fun <T : Activity> open(cell: GenericCell.CellType, screen: Class<T>) = SettingsRig.fromHub(hub, cell, screen)

    /** Runs the main looper until condition holds (the requests run on other threads); fails after 10 s. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    /** Clicks the view under root that shows text, as a user taps a label. */
    fun clickText(root: View, text: String) {
        val found = ArrayList<View>()
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        assertTrue("no view shows \"$text\"", found.isNotEmpty())
        found.first().performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun stop() {
        DeviceSessionManager.instance.removeDevice(deviceId)
        cloud.stop()
    }

    companion object {
        const val ACCOUNT = "owner@example.com"
        const val PASSWORD = "secret-1"
    }
}
