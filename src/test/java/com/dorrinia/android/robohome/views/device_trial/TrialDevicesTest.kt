/*
 * Covers a trial from the guest's side against the local cloud server of a SharingRig. In most
 * tests the owner signs in to save a trial config on the robot, and the friend then signs in so
 * that every later call runs as the friend. The friend asks for the trial through the
 * AppContextHolder view model, or through the trial list screen, and the test checks how the
 * device is then listed and what the server refuses.
 */
package com.dorrinia.android.robohome.views.device_trial

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.alexa.ErrorMapper
import app.api.ApiErrorCode
import app.cloud.CloudClient
import com.dorrinia.android.common_models.moshi.DeviceMoshi
import com.dorrinia.android.common_models.moshi.TrialAuthority
import com.dorrinia.android.common_models.moshi.TrialDeviceConfigMoshi
import com.dorrinia.android.robohome.views.device_trial.SharingRig.Companion.FRIEND
import com.dorrinia.android.robohome.views.device_trial.SharingRig.Companion.OWNER
import com.tesla.android.vacuum.goog.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import retrofit2.HttpException
import viewmodel.AppContextHolder

/** The trial device list's view model: an offered device listed, a trial started, an expired trial. */
@RunWith(RobolectricTestRunner::class)
class TrialDevicesTest {
    /**
     * Every test gets its own rig and its own server, and tearDown stops it.
     */
    private val rig = SharingRig()

    @After
    fun tearDown() = rig.stop()

    /** The owner offers the robot for view-only trials of 15 minutes, all day (what random share saves). */
    private fun offer() {
        // Only the owner may save the config, so sign-in switches to the friend only after the
        // save has completed.
        rig.signIn(OWNER)
        CloudClient.getInstance().updateTrialConfig(rig.deviceId,
            TrialDeviceConfigMoshi(listOf(TrialAuthority.VIEW), 5, 0, 24 * 60, 15)).blockingGet()
        rig.signIn(FRIEND)
    }

    /**
     * Looks for the rig's robot in the first 20 of the friend's devices, or gives null if it is
     * not listed.
     */
    private fun friendsDevice(): DeviceMoshi? =
        CloudClient.getEuInstance().getDevices(FRIEND, null, 0, 20).blockingGet().content.firstOrNull { it.deviceId == rig.deviceId }

    @Test
    fun startedTrialComesWithTheAccountsDevices() {
        offer()
        val viewModel = AppContextHolder()
        val offered = viewModel.fetchTrialDevices().blockingGet()
        // Before the trial starts, the offered list is exactly the rig's robot, with view rights
        // only.
        assertEquals(listOf(rig.deviceId), offered.map { it.deviceId })
        assertEquals(listOf("VIEW"), offered[0].authorities)

        viewModel.tryDevice(rig.deviceId).blockingGet()

        val device = friendsDevice()!!
        assertEquals(true, device.isTrial)
        assertTrue(device.isTrialViewOnly())
        // Once the trial has started, the robot is no longer among the offered devices.
        assertTrue(viewModel.fetchTrialDevices().blockingGet().isEmpty())
    }

    @Test
    fun trialOutsideItsHoursIsRefusedWithItsOwnMessage() {
        // Offered from one to two hours ahead (minutes of the UTC day).
        val minute = ((System.currentTimeMillis() / 60_000) % (24 * 60)).toInt()
        rig.signIn(OWNER)
        CloudClient.getInstance().updateTrialConfig(rig.deviceId,
            TrialDeviceConfigMoshi(listOf(TrialAuthority.VIEW), 5, (minute + 60) % (24 * 60), (minute + 120) % (24 * 60), 15)).blockingGet()
        rig.signIn(FRIEND)
        val list = Robolectric.buildActivity(DeviceTrialListActivity::class.java).setup().get()
        val grid = list.findViewById<RecyclerView>(R.id.recyclerview_random_try)!!
        // The card has to be laid out before it can be clicked, which opens the confirm dialog.
        SharingRig.waitFor { grid.childCount == 1 }
        grid.getChildAt(0).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        SharingRig.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(list.getString(R.string.activity_random_try_warning_not_allowed_now), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun expiredTrialIsRefused() {
        offer()
        // The trial started 16 minutes ago, so its 15 minutes are over.
        synchronized(rig.cloud.state) { rig.cloud.state.trials.now = { System.currentTimeMillis() - 16 * 60_000 } }
        AppContextHolder().tryDevice(rig.deviceId).blockingGet()
        synchronized(rig.cloud.state) { rig.cloud.state.trials.now = System::currentTimeMillis }

        val device = friendsDevice()!!
        assertEquals(true, device.isExpired)
        assertTrue(device.hasExpired())
        // Asking for the device's info now fails. runCatching keeps the HTTP error so that it can
        // be mapped to FORBIDDEN.
        val refusal = runCatching { CloudClient.getEuInstance().getDeviceInfo(rig.deviceId).blockingGet() }.exceptionOrNull()
        assertEquals(ApiErrorCode.FORBIDDEN, ErrorMapper.map(refusal as HttpException)?.code)
    }
}
