package com.dorrinia.android.robohome.views.add_new_device

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.cloud.CloudClient
import com.tesla.android.vacuum.goog.R
import com.dorrinia.android.robohome.views.AppDriver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowScanResult
import standin.robot.BleRobot
import standin.robot.LocalBroker
import java.time.Duration
import java.util.UUID

/**
 * Adding a robot from the device center's add entry: the walk through AddNewDeviceActivity with
 * Robolectric's Bluetooth LE, GATT, Wi-Fi and NSD shadows playing the robot (BleRobot), the cloud
 * stand-in binding it to the account and the robot's MQTT side on its LAN broker.
 */
@RunWith(RobolectricTestRunner::class)
class AddNewDeviceTest {
    private val account = "owner-${UUID.randomUUID()}@example.com"
    private val password = "secret-1"
    private val deviceId = UUID.randomUUID().toString()
    private lateinit var lanBroker: LocalBroker
    private var robot: BleRobot? = null

    @Before
    fun setUp() {
        AppDriver.freshInstall(AppDriver.DEVICE_CENTER, ACTIVITY)
        lanBroker = LocalBroker().start()
        AppDriver.account(account, password)

        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setScanResults(listOf(
            ShadowScanResult.newInstance("HomeNet", "00:11:22:33:44:55", "[WPA2-PSK-CCMP]", -40, 2437)))
    }

    @After
    fun tearDown() {
        robot?.stop()
        if (::lanBroker.isInitialized) lanBroker.stop()
    }

    @Test
    fun robotJoinsTheWifiAndIsBoundToTheAccount() {
        val screen = walk("correct-horse")
        waitFor(screen, "BindSuccessFragment")
        assertEquals(0, robot!!.answer)
        val listed = CloudClient.getInstance().getDevices(account, null, 0, 20).blockingGet().content
        // Listed with the model the robot told the app, as the device center needs it.
        assertTrue(listed.any { it.deviceId == deviceId && it.manufacturerId == robot!!.manufacturerId && it.modelId == robot!!.modelId })
    }

    @Test
    fun wrongPasswordEndsOnTheFailureScreenWithItsReason() {
        val screen = walk("wrong-password")
        waitFor(screen, "BindFailFragment")
        assertEquals(screen.getString(R.string.activity_add_new_device_text_fail_reason_five),
            screen.findViewById<TextView>(R.id.reason_text)!!.text.toString())
    }

    /** A robot the scan reports again, under a new name, stays one row that shows the new name and leads on. */
    @Test
    fun robotSeenAgainInTheScanIsOneRowWithItsNewNameAndLeadsOn() {
        val screen = toTheRobotList()
        row(screen, R.id.recycler_devices, "vacuum")
        robot!!.advertiseAgain("SlamWare-mopper")
        val mopper = row(screen, R.id.recycler_devices, "mopper")
        val list = screen.findViewById<ViewGroup>(R.id.recycler_devices)!!
        assertEquals(listOf(mopper), (0 until list.childCount).map { list.getChildAt(it) })
        mopper.performClick()
        waitFor(screen, "WifiListFragment")
    }

    /** From the first tip to the list of robots the scan found; returns the screen. */
    private fun toTheRobotList(): FragmentActivity {
        robot = BleRobot(deviceId, lanBroker, mapOf("HomeNet" to "correct-horse")).advertise()
        // The add button on the device list's last page, the only page of an account without robots.
        val center = AppDriver.signIn(account, password)
        AppDriver.waitUntil("the add button") { center.findViewById<View>(R.id.button_add)!!.isShown }
        click(center, R.id.button_add)
        val screen = AppDriver.next(center, ACTIVITY) as FragmentActivity
        waitFor(screen, "BluetoothGpsTipFragment")
        click(screen, R.id.button_next)
        waitFor(screen, "BindTipFragment")
        click(screen, R.id.confirm_button)
        waitFor(screen, "CheckDeviceStateFragment")
        click(screen, R.id.button_next)
        waitFor(screen, "ChooseDeviceFragment")
        return screen
    }

    /** From the first tip to the Wi-Fi password sent; returns the screen. */
    private fun walk(wifiPassword: String): FragmentActivity {
        val screen = toTheRobotList()
        row(screen, R.id.recycler_devices, "vacuum").performClick()
        waitFor(screen, "WifiListFragment")
        // The phone's Wi-Fi scan ends; Robolectric's WifiManager announces it without "updated".
        screen.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true))
        row(screen, R.id.wifi_recycler, "HomeNet").performClick()
        waitFor(screen, "SetWifiFragment")
        screen.findViewById<EditText>(R.id.input_wifi_pwd)!!.setText(wifiPassword)
        click(screen, R.id.button_next)
        return screen
    }

    private fun click(screen: Activity, id: Int) {
        assertTrue(screen.findViewById<View>(id)!!.performClick())
    }

    /** The list row whose text contains the given text, once the list shows it. */
    private fun row(screen: Activity, listId: Int, text: String): View {
        var found: View? = null
        pump { found = (screen.findViewById<ViewGroup?>(listId))?.let { list ->
            (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { texts(it).any { t -> t.contains(text) } }
        }; found != null }
        return found!!
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Waits for the step (the fragment shown in the container) of the given class name. */
    private fun waitFor(screen: FragmentActivity, step: String) {
        pump { screen.supportFragmentManager.findFragmentById(R.id.fragment_container)?.let { it.isResumed && it.javaClass.simpleName == step } == true }
    }

    /** Runs the main looper (its clock 50 ms a round) and the robot until done, for up to 60 s. */
    private fun pump(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            robot?.answerDiscovery()
            Thread.sleep(10)
        }
    }

    companion object {
        const val ACTIVITY = "com.dorrinia.android.robohome.views.add_new_device.AddNewDeviceActivity"
    }
}
