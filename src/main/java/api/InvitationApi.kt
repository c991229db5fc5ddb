/*
 * Declares Retrofit calls for device invitations, listing them by status either for one device or
 * across devices. Sending, declining and accepting share one device and user path and differ only
 * in HTTP method (POST, DELETE, PUT). Those three return the raw ResponseBody without decoding it.
 */
package api

import com.dorrinia.android.common_models.moshi.DeviceInvitationMoshi
import com.dorrinia.android.common_models.moshi.InvitationStatus

import io.reactivex.Single

import okhttp3.ResponseBody

import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface InvitationApi {


    /**
     * Status is a free string here, while getInvitations takes an InvitationStatus that Retrofit
     * turns into text with its registered string conversion.
     */
    @GET("/api/invitations/devices/{device_id}")
    fun getDeviceInvitations(
        @Path("device_id") deviceId: String,
        @Query("status") status: String
    ): Single<DeviceInvitationMoshi>

    /**
     * 用户邀请列表
     */
    @GET("/api/invitations")
    fun getInvitations(
        @Query("status") status: InvitationStatus
    ): Single<DeviceInvitationMoshi>

    /**
     * 添加用户之前，先发邀请信息
     */
    @POST("/api/invitations/devices/{device_id}/users/{user_id}")
    fun sendInvitation(
        @Path("device_id") mDeviceId: String,
        @Path("user_id") userId: String
    ): Single<ResponseBody>

    /**
     * 拒绝接受他人邀请信息
     */
    @DELETE("/api/invitations/devices/{device_id}/users/{user_id}")
    fun deleteDeviceInvitation(
        @Path("device_id") deviceId: String,
        @Path("user_id")
        userId: String
    ): Single<ResponseBody>

    /**
     * 接受他人邀请信息
     */
    @PUT("/api/invitations/devices/{device_id}/users/{user_id}")
    fun acceptInvitation(
        @Path("device_id") deviceId: String,
        @Path("user_id") userId: String
    ): Single<ResponseBody>


}
