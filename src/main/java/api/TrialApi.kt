package api

import com.dorrinia.android.common_models.moshi.TrialDeviceConfigMoshi
import com.dorrinia.android.common_models.moshi.TrialDeviceMoshi
import com.dorrinia.android.common_models.moshi.TrialDeviceStatusMoshi
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Trial sharing of devices. Retrofit keeps the colon after the path variable, so {device_id}:share
 * expands to a path such as /api/trials/devices/abc:share. GET, POST and DELETE on that one URL
 * read, set and remove the share config. startTrial uses the :trial suffix on the same device path
 * instead.
 */
interface TrialApi {
    /**
     * Get all trial devices for this user
     *
     * @see shareTrialConfig
     */
    @Headers("Accept: application/vnd.dorrinia.trialdevicelist-v1.0+json")
    @GET("/api/trials/devices")
    fun listTrialDevices(): Single<List<TrialDeviceMoshi>>

    /**
     * Get share config for a device
     *
     * @see shareTrialConfig
     */
    @Headers("Accept: application/vnd.dorrinia.devicetrialcfg-v1.0+json")
    @GET("/api/trials/devices/{device_id}:share")
    fun getTrialConfig(@Path("device_id") deviceId: String): Single<TrialDeviceConfigMoshi>

    /**
     * Share a device to trial users.
     *
     * @param trialDeviceConfig share config of the device.
     */
    @Headers("Content-Type: application/vnd.dorrinia.devicetrialcfg-v1.0+json")
    @POST("/api/trials/devices/{device_id}:share")
    fun shareTrialConfig(@Path("device_id") deviceId: String, @Body trialDeviceConfig: TrialDeviceConfigMoshi): Single<ResponseBody>

    /**
     * Revoke the share in trial.
     *
     * @see shareTrialConfig
     */
    @DELETE("/api/trials/devices/{device_id}:share")
    fun unshareTrial(@Path("device_id") deviceId: String): Single<ResponseBody>

    /**
     * Get trial status of a shared device.
     *
     * @see shareTrialConfig
     *
     * @param deviceId device ID.
     */
    @Headers("Accept: application/vnd.dorrinia.devicetrialstatus-v1.0+json")
    @GET("/api/trials/devices/{device_id}")
    fun getTrialStatus(@Path("device_id") deviceId: String): Single<TrialDeviceStatusMoshi>

    /**
     * Start a trial of the device for the account.
     *
     * @see shareTrialConfig
     *
     * @param deviceId device ID.
     */
    @POST("/api/trials/devices/{device_id}:trial")
    fun startTrial(@Path("device_id") deviceId: String): Single<ResponseBody>

}
