package viewmodel

import activity.BaseViewModel
import app.cloud.CloudClient
import app.state.UserManager
import com.dorrinia.android.common_models.moshi.TrialDeviceMoshi
import io.reactivex.Single
import okhttp3.ResponseBody

/**
 * View model of the trial device list (DeviceTrialListActivity): the devices other owners offer
 * for a trial, and the start of a trial of one of them.
 */
class AppContextHolder : BaseViewModel() {
    /**
     * Automatic reloads after an empty list. The screen counts it up to 3 and resets it on a tap
     * of the retry area.
     */
    var tryCount = 0

    fun fetchTrialDevices(): Single<List<TrialDeviceMoshi>> {
        return getNetworkService().getTrialDevices()
    }

    /**
     * Starts a trial of the device for the current account; the device then comes with the
     * account's devices, as a trial device.
     */
    fun tryDevice(deviceId: String): Single<ResponseBody> {
        return getNetworkService().resetTrialDevice(deviceId)
    }

    private fun getNetworkService(): CloudClient {
        val user = UserManager.secondaryUser
        // Only a migrated user without a valid email uses the default instance, as elsewhere.
        return if (!user.hasValidEmail() && user.migrated) CloudClient.getInstance() else CloudClient.getEuInstance()
    }
}
