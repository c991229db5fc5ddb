/*
 * Exercises the load-map screen against a local broker and a robot, with OwnedRobot supplying the
 * cloud state, the controller, screen opening and waiting. JUnit builds a new instance for each
 * test, so every test gets its own broker, robot and session, and tearDown shuts them all down.
 * Each test first seeds a map in the cloud, connects the session, attaches it to the controller
 * and waits for CHARGING before it opens the screen. The first test saves a history map as a
 * preset and loads it on the robot; the second checks that a preset's page survives recreation.
 */
package com.dorrinia.android.robohome.views.settings.load_map

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.device.OwnedRobot
import app.loadmap.LoadMapFragment
import app.loadmap.MapLoadState
import app.loadmap.MapPresetPresenter
import app.loadmap.SweepHistoryFragment
import app.model.DeviceState
import app.mqtt.ConnectionListener
import app.mqtt.MqttClient
import app.mqtt.MqttClientImpl
import app.ui.GenericCell
import app.ui.TitleBarPart
import com.google.android.material.tabs.TabLayout
import com.dorrinia.android.robohome.views.AppDriver
import com.dorrinia.android.robohome.views.device.DeviceActivity
import com.tesla.android.vacuum.goog.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.cloud.recordCleaning
import standin.robot.LocalBroker
import standin.robot.RobotMap
import standin.robot.RobotStandIn
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class LoadMapActivityTest {
    private val robot = OwnedRobot()
    private val broker = LocalBroker().start()
    private val robotStandIn = RobotStandIn(robot.deviceId, broker.uri, tickMillis = 60_000).start()
    /**
     * UUID.fromString throws on a malformed string, so OwnedRobot's deviceId must be in UUID form.
     */
    private val session = MqttClientImpl(UUID.fromString(robot.deviceId))
    /**
     * Set from the session's connect callback and read by the waitFor polls.
     */
    private var connected = false
    // The session holds its listener weakly: the test keeps it.
    private val connection = object : ConnectionListener {
        override fun onConnected(client: MqttClient) { connected = true }
        override fun onConnectResult(bAuthFailed: Boolean, client: MqttClient) {}
    }

    @After
    fun tearDown() {
        session.disconnect()
        robotStandIn.stop()
        broker.stop()
        robot.stop()
    }

    private fun clickInLatestDialog(id: Int) {
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(id)!!.performClick()
        robot.waitFor { true }
    }

    private fun exactly(size: Int) = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)

    /**
     * Measures and lays out the decor view at 1080×1920 so that the RecyclerViews bind their rows;
     * the view is returned so that callers can search it.
     */
    private fun laidOut(screen: LoadMapActivity): View = screen.window.decorView.apply { measure(exactly(1080), exactly(1920)); layout(0, 0, 1080, 1920) }

    /** The bound row of a map list that shows this name. */
    private fun row(view: View, name: String): View? = when {
        // Depth-first search: a view matches only when its date text equals the name and its
        // parent is a RecyclerView, so a nested text view is never returned; otherwise the first
        // match among the children is returned, and null for leaves.
        view.findViewById<TextView>(R.id.item_sweep_history_date_text)?.text?.toString() == name && view.parent is RecyclerView -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { row(view.getChildAt(it), name) }
        else -> null
    }

    @Test
    fun mapSavedUnderANameCanBeLoaded() {
        val room = RobotMap()
        // The map's generated map_id is later matched against the presenter's items and the saved
        // preset.
        val mapId = robot.cloud.state.maps.add(robot.deviceId, "explore", room.origin, room.origin, room.resolution, room.size, room.size, room.explore)
            .meta["map_id"] as String
        val end = System.currentTimeMillis()
        // A finished cleaning that ends now and started 600 000 ms (ten minutes) earlier, tied to
        // mapId, gives the history its single entry, which the wait for one task below expects.
        robot.cloud.state.recordCleaning(robot.deviceId, "SweepAction", "Finished", end - 600_000, end, 8.0, mapId)
        session.connect(RuntimeEnvironment.getApplication(), "127.0.0.1", broker.port, "app", "", "", connection)
        robot.waitFor { connected }
        // The session is attached only after the connect callback, and the controller's state must
        // then read CHARGING before any screen opens.
        robot.controller.attachSession(session)
        robot.waitFor { robot.controller.stateSubject.value == DeviceState.CHARGING }

        val screen = robot.open(GenericCell.CellType.LOAD_MAP, LoadMapActivity::class.java).get()
        // This presenter comes from the activity's ViewModelStore, so its subjects and mapItems
        // can be polled.
        val presenter = ViewModelProvider(screen)[MapPresetPresenter::class.java]
        robot.waitFor { presenter.taskListSubject.value?.size == 1 }

        // The history entry's menu, on the map history tab: save the map as a preset named Kitchen.
        screen.findViewById<TabLayout>(R.id.activity_history_tab)!!.getTabAt(1)!!.view.performClick()
        // This is a lambda so that it is looked up again on each poll, because the history
        // fragment sits inside another fragment's child manager and its first row exists only
        // after layout.
        val history = {
            screen.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<SweepHistoryFragment>()
                .firstOrNull()?.view?.findViewById<RecyclerView>(R.id.recycler_view)?.findViewHolderForAdapterPosition(0)?.itemView
        }
        // Calling laidOut inside the condition lays the screen out again on each poll, so newly
        // added rows get bound.
        robot.waitFor { laidOut(screen); history()?.findViewById<TextView>(R.id.item_sweep_history_date_text)?.text?.isNotEmpty() == true }
        // The entry's map, which its row loads once shown, must be in before the menu opens.
        robot.waitFor { presenter.mapItems.any { it.mapId == mapId && it.loadState == MapLoadState.FINISHED } }
        history()!!.findViewById<View>(R.id.item_sweep_history_more_iv)!!.performClick()
        clickInLatestDialog(R.id.text_save_to_preset_map)
        val nameDialog = ShadowDialog.getLatestDialog() as AlertDialog
        nameDialog.findViewById<EditText>(R.id.input_name)!!.setText("Kitchen")
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Favourites are kept as numbered device properties in the cloud; this reads the device's
        // current property map each time it is called.
        val properties = { robot.cloud.state.devices.properties(robot.cloud.state.devices.find(robot.deviceId)!!) }
        // The cloud's first slot and the presenter's favourite list must both show the new preset
        // before the page is used.
        robot.waitFor { properties()["fav_map_1_name"] == "Kitchen" && presenter.favoriteMapsSubject.value?.size == 1 }
        assertEquals(mapId, properties()["fav_map_1_id"])

        // The preset's page, opened from its preview, and its menu from the title bar: load it on
        // the robot, which answers SET_MAP.
        screen.findViewById<TabLayout>(R.id.activity_history_tab)!!.getTabAt(0)!!.view.performClick()
        // Saving reloads every preset's map, and its preview opens the page only once that is in.
        robot.waitFor { row(laidOut(screen), "Kitchen") != null && presenter.mapItems.any { it.mapId == mapId && it.loadState == MapLoadState.FINISHED } }
        // Tapping the row's preview image opens the preset page, which must become the last
        // fragment.
        row(screen.window.decorView, "Kitchen")!!.findViewById<View>(R.id.item_sweep_history_iv)!!.performClick()
        robot.waitFor { screen.supportFragmentManager.fragments.lastOrNull() is LoadMapFragment }
        // The page's right title-bar button opens its menu, and the load entry then asks for a
        // confirmation.
        AppDriver.tapTitleBar(screen, TitleBarPart.RIGHT_BUTTON_ONE)
        clickInLatestDialog(R.id.text_load_map)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Loading ends by starting DeviceActivity with an extra whose key and value are the same
        // string.
        robot.waitFor { shadowOf(screen).peekNextStartedActivity() != null }
        val back = shadowOf(screen).nextStartedActivity
        assertEquals(DeviceActivity::class.java.name, back.component?.className)
        assertEquals("LOAD_MAP_SUCCESS_AND_CLEAR_MAP", back.getStringExtra("LOAD_MAP_SUCCESS_AND_CLEAR_MAP"))
    }

    /** A preset map's page, opened from its preview, still shows that map when the screen is recreated (a rotation). */
    @Test
    fun presetMapPageSurvivesRecreation() {
        val room = RobotMap()
        val mapId = robot.cloud.state.maps.add(robot.deviceId, "explore", room.origin, room.origin, room.resolution, room.size, room.size, room.explore)
            .meta["map_id"] as String
        // Seeds preset slot 1 straight into the device properties instead of saving it through the
        // UI.
        robot.cloud.state.devices.properties(robot.cloud.state.devices.find(robot.deviceId)!!)
            .putAll(mapOf("fav_map_1_id" to mapId, "fav_map_1_name" to "Kitchen"))
        session.connect(RuntimeEnvironment.getApplication(), "127.0.0.1", broker.port, "app", "", "", connection)
        robot.waitFor { connected }
        robot.controller.attachSession(session)
        robot.waitFor { robot.controller.stateSubject.value == DeviceState.CHARGING }

        val controller = robot.open(GenericCell.CellType.LOAD_MAP, LoadMapActivity::class.java)
        val screen = controller.get()
        val presenter = ViewModelProvider(screen)[MapPresetPresenter::class.java]
        robot.waitFor { row(laidOut(screen), "Kitchen") != null && presenter.mapItems.any { it.mapId == mapId && it.loadState == MapLoadState.FINISHED } }
        row(screen.window.decorView, "Kitchen")!!.findViewById<View>(R.id.item_sweep_history_iv)!!.performClick()
        robot.waitFor { screen.supportFragmentManager.fragments.lastOrNull() is LoadMapFragment }

        // recreate() destroys and rebuilds the activity, as a rotation does; the restored page
        // must still carry mapId and show its map view.
        val again = controller.recreate().get()
        robot.waitFor { true }
        val page = again.supportFragmentManager.fragments.lastOrNull() as? LoadMapFragment
        assertEquals(mapId, page?.mapId)
        assertTrue(page!!.requireView().findViewById<View>(R.id.map_view)!!.isShown)
    }
}
